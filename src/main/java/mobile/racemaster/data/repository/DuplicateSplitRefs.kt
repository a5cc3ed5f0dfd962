/*
 * Detects bibs entered more than once between resets and reports, for each affected record, the
 * split numbers of its other entries. The generic function takes selector lambdas, so any record
 * type can be checked. findDuplicateSplitRefsOfLines binds those selectors to HistoryLineEntity
 * fields and keys the result by line id.
 */
package mobile.racemaster.data.repository

import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity

/**
 * Finds bibs recorded more than once within one segment of a log (segments are split by the
 * lines [isReset] picks). Each segment is first folded as the screens show it (foldLatestVisible:
 * edits replace, UNDO removes); then every visible record whose bib ([numericBibKey]) appears
 * again maps, by [identityKey], to the split refs ([splitNumberKey]) of the other records of
 * that bib, in ascending order. Records without a duplicate are not in the map.
 *
 * Records are taken in line-number order, ties broken by [stableSortKey].
 */
fun <T, K> findDuplicateSplitRefsPerSegment(
    records: List<T>,
    lineNumberSelector: (T) -> Long,
    refLineNumberSelector: (T) -> Long?,
    isUndo: (T) -> Boolean,
    isReset: (T) -> Boolean,
    identityKey: (T) -> K,
    numericBibKey: (T) -> Int?,
    stableSortKey: (T) -> Comparable<*>?,
    splitNumberKey: (T) -> Int?,
): Map<K, List<Int>> {
    // Starts with one empty segment, so lines before the first reset form the first segment and an
    // empty input returns an empty map.
    val segments = mutableListOf(mutableListOf<T>())
    // Lines with equal numbers are ordered by the stable key, with a null key sorting first.
    for (record in records.sortedWith(compareBy(lineNumberSelector, stableSortKey))) {
        // The reset line belongs to no segment; it only opens a new one, so two resets in a row
        // leave an empty segment between them.
        if (isReset(record)) segments += mutableListOf<T>() else segments.last() += record
    }
    val duplicates = mutableMapOf<K, List<Int>>()
    for (segment in segments) {
        // Folding happens per segment, so an edit or UNDO cannot reach a line across a reset.
        foldLatestVisible(segment, lineNumberSelector, refLineNumberSelector, isUndo)
            .filter { numericBibKey(it) != null }
            .groupBy(numericBibKey)
            .values
            .filter { it.size > 1 }
            .forEach { sameBib ->
                for (record in sameBib) {
                    // Example: bib 7 visible at splits 2, 5 and 9 maps the split-2 record to [5,
                    // 9], the split-5 record to [2, 9] and the split-9 record to [2, 5]. Identity
                    // comparison (!==) excludes only the record itself, even when another record
                    // is an equal copy, and other entries with no split number add nothing to the
                    // list.
                    duplicates[identityKey(record)] =
                        sameBib.filter { it !== record }.mapNotNull(splitNumberKey).sorted()
                }
            }
    }
    return duplicates
}

/** [findDuplicateSplitRefsPerSegment] over one mode's history lines, keyed by line id. */
fun findDuplicateSplitRefsOfLines(lines: List<HistoryLineEntity>): Map<Long, List<Int>> =
    findDuplicateSplitRefsPerSegment(
        records = lines,
        lineNumberSelector = { it.lineNumber },
        refLineNumberSelector = { it.refLineNumber },
        isUndo = { it.action == HistoryAction.UNDO },
        isReset = { it.action == HistoryAction.RESET },
        identityKey = { it.id },
        numericBibKey = { it.bibNumber },
        stableSortKey = { it.id },
        splitNumberKey = { it.splitNumber },
    )
