/*
 * Turns the two history enums into their names and back for Room.
 */
package mobile.racemaster.data.db

import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode

/** Stores HistoryMode and HistoryAction by their names, which the DAO queries compare as text. */
class Converters {
    fun fromHistoryMode(mode: HistoryMode): String = mode.name
    /**
     * valueOf throws for any stored text that is not exactly a constant's name.
     */
    fun toHistoryMode(value: String): HistoryMode = HistoryMode.valueOf(value)
    fun fromHistoryAction(action: HistoryAction): String = action.name
    fun toHistoryAction(value: String): HistoryAction = HistoryAction.valueOf(value)
}
