package mobile.racemaster.ui.racedetails

import androidx.lifecycle.ViewModel

class RaceDetailsViewModel : ViewModel() {
    suspend fun save(name: String, course: String, location: String, start: Int?, count: Int?): Long = 0

    suspend fun clearRace() {}
}
