package mobile.racemaster.data.db.entity

/**
 * One hand-over of a history line (`line_syncs`): to a mule that pulled it (isSink false) or to
 * the server that confirmed it (isSink true). At most one row per race, line and target.
 */
data class LineSyncEntity(
    val id: Long = 0,
    val raceId: Long,
    val lineNumber: Long,
    val targetId: String,
    val targetName: String,
    val syncedAtMillis: Long,
    val isSink: Boolean,
)
