package mobile.racemaster.data.db.entity

/**
 * What a history line records; stored and sent to the server by name.
 *
 * MODE_START is written when a mode first runs on a race, START starts the clock (in bibs and
 * checkpoint modes it is the clock line, split CLOCK_SPLIT_NUMBER), SPLIT is a time-mode split,
 * BIB a bib number passing, RETIRE a bib that left the race (no split), STOP holds the clock,
 * RESET begins a new segment and UNDO takes back the line it names.
 */
enum class HistoryAction { MODE_START, START, SPLIT, BIB, RETIRE, STOP, RESET, UNDO }
