/*
 * Wraps a MuleModeViewModel as a zero-argument function whose invoke calls dismissStatusMessage on
 * it; arity 0 and the "()V" signature describe that call.
 */
package mobile.racemaster.ui.mulemode

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MuleModeViewModel.dismissStatusMessage.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissStatusMessageReference(
    receiver: MuleModeViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    MuleModeViewModel::class.java,
    "dismissStatusMessage",
    "dismissStatusMessage()V",
    0,
),
    Function0<Unit> {
    /**
     * The cast holds because the constructor accepts only a MuleModeViewModel receiver.
     */
    override fun invoke() {
        (receiver as MuleModeViewModel).dismissStatusMessage()
    }
}
