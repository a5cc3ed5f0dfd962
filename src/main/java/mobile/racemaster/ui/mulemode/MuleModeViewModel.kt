package mobile.racemaster.ui.mulemode

import androidx.lifecycle.ViewModel

class MuleModeViewModel : ViewModel() {
    fun dismissStatusMessage() {}

    fun forgetDevice(deviceId: String) {}
}
