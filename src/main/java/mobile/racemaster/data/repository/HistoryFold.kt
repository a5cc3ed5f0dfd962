/*
 * Reduces a line log to the newest line per key, drops undone keys, and orders the rest newest key
 * first.
 */
package mobile.racemaster.data.repository

/**
 * 行リストを型に依存しない形でジェネリックに折りたたむ。
 * key = refLineNumber ?: lineNumber。各キーで lineNumber 最大＝最新を採用、UNDO は採用しない、
 * 残りをキーの降順に並べ直す（取り消された行は読み飛ばされる）。
 */
fun <T> foldLatestVisible(
    rows: List<T>,
    lineNumberOf: (T) -> Long,
    refLineNumberOf: (T) -> Long?,
    isUndoMarker: (T) -> Boolean,
): List<T> {
    fun key(t: T): Long = refLineNumberOf(t) ?: lineNumberOf(t)
    return rows
        .groupBy(::key)
        .mapValues { (_, group) -> group.maxBy(lineNumberOf) }
        .values
        .filterNot(isUndoMarker)
        .sortedByDescending(::key)
}
