/*
 * Logs uncaught coroutine exceptions at error level with their stack trace instead of rethrowing
 * them.
 */
package mobile.racemaster.data.mule

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Using CoroutineExceptionHandler as the element key lets this instance be placed in a coroutine
 * context.
 */
internal class UncaughtExceptionLogger :
    CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(
            "PeripheralSyncService",
            "Uncaught exception in PeripheralSyncService — swallowed to avoid crashing the app",
            exception,
        )
    }
}
