package mobile.racemaster.data.repository

/** 行のサーバー同期状態。 */
enum class LineSyncState {
    NOT_SYNCED,
    /**
     * RELAYED means some sync exists for the line but it has no synced time.
     */
    RELAYED,
    SYNCED,
}
