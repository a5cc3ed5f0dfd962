package mobile.racemaster.data.db.entity

/** The timing mode that wrote a history line; stored by name. */
enum class HistoryMode { TIME, BIBS, CP }
