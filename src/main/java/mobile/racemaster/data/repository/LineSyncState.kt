/*
 * Classifies a line's server sync state from its sync time and whether any sync record names it,
 * and indexes sync records by line number.
 */
package mobile.racemaster.data.repository

import mobile.racemaster.data.db.entity.LineSyncEntity

/** 行のサーバー同期状態。 */
enum class LineSyncState {
    NOT_SYNCED,
    RELAYED,
    SYNCED,
}

/**
 * 1行の同期状態を推定する: 同期時刻があれば SYNCED、
 * 無くても何らかの同期が存在すれば RELAYED、両方とも無ければ NOT_SYNCED。
 */
fun lineSyncState(syncedAtMillis: Long?, hasAnySync: Boolean): LineSyncState = when {
    // A sync time gives SYNCED even when no sync record exists.
    syncedAtMillis != null -> LineSyncState.SYNCED
    // Records without a sync time give RELAYED, never SYNCED.
    hasAnySync -> LineSyncState.RELAYED
    else -> LineSyncState.NOT_SYNCED
}

/** 同期ログ集合から、少なくとも1件の同期行がある lineNumber の集合を作る。 */
fun linesWithAnySync(lineSyncs: List<LineSyncEntity>): Set<Long> =
    lineSyncs.map { it.lineNumber }.toSet()

/** 各 lineNumber について、その行を確認したサーバー（sink 行）の名前一覧。 */
fun syncedTargetNamesByLine(lineSyncs: List<LineSyncEntity>): Map<Long, List<String>> =
    lineSyncs.filter { it.isSink }.groupBy({ it.lineNumber }, { it.targetName })
