package mobile.racemaster.data.mule

/**
 * Combines the pulled-record and own-record sync cursors into the later of the two.
 */
internal fun maxSyncedAtMillis(pulled: Long?, self: Long?): Long? = maxOfNullable(pulled, self)
