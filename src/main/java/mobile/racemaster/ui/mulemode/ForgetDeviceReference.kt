package mobile.racemaster.ui.mulemode

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MuleModeViewModel.forgetDevice.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ForgetDeviceReference(
    receiver: MuleModeViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    MuleModeViewModel::class.java,
    "forgetDevice",
    "forgetDevice(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    /**
     * Arity 1 and the single String parameter in the signature match this call; the device id is
     * forwarded unchanged.
     */
    override fun invoke(deviceId: String) {
        (receiver as MuleModeViewModel).forgetDevice(deviceId)
    }
}
