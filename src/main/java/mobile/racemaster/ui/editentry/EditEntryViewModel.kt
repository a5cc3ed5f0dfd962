package mobile.racemaster.ui.editentry

import androidx.lifecycle.ViewModel
import mobile.racemaster.data.db.entity.HistoryAction

class EditEntryViewModel : ViewModel() {
    suspend fun saveEntry(bib: Int?, type: HistoryAction, note: String?): String? = null

    suspend fun saveClockTime(note: String): String? = null
}
