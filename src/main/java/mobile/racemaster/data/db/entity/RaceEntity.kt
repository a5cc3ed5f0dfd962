package mobile.racemaster.data.db.entity

/**
 * One row of `races`. The constructor order is the column order of the table, which
 * RaceDao_Impl relies on positionally. Each timing mode keeps its own split counter (starting
 * at 1) and started/stopped times; nextLineNumber numbers the race's history lines across modes.
 */
data class RaceEntity(
    val id: Long = 0,
    val name: String,
    val course: String,
    val location: String,
    val label: String,
    val createdAtMillis: Long,
    val timeModeNextSplit: Int = 1,
    val bibsModeNextSplit: Int = 1,
    val nextLineNumber: Long = 1,
    val timeModeStartedAtMillis: Long? = null,
    val timeModeStoppedAtMillis: Long? = null,
    val bibsRangeStart: Int? = null,
    val bibsRangeCount: Int? = null,
    val bibsModeStartedAtMillis: Long? = null,
    val bibsModeStoppedAtMillis: Long? = null,
    val cpModeNextSplit: Int = 1,
    val cpModeStoppedAtMillis: Long? = null,
    val cpModeStartedAtMillis: Long? = null,
    val deviceRole: String? = null,
    val serverUrl: String? = null,
    val createdByDeviceName: String,
)
