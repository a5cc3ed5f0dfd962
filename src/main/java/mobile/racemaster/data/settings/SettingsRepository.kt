package mobile.racemaster.data.settings

internal val DEFAULT_COURSES =
    listOf("Seniors", "Juniors", "Pairs")

/**
 * Eleven entries: Finish, Start, then CP1 through CP9.
 */
internal val DEFAULT_LOCATIONS =
    listOf("Finish", "Start") + (1..9).map { "CP$it" }

/** Maximum number of entries kept in a history list. */
private const val MAX_HISTORY_ENTRIES = 20

/** Default maximum age, in days, for server sync. */
const val DEFAULT_SERVER_SYNC_MAX_AGE_DAYS = 2
