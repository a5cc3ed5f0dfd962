package mobile.racemaster.data.mule

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs and swallows uncaught exceptions from MuleSyncEngine's coroutines so
 * that they don't crash the app.
 */
internal class SwallowingExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Logging is the only handling, so the failed coroutine still ends but the app keeps running.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(
            "MuleSyncEngine",
            "Uncaught exception in MuleSyncEngine — swallowed to avoid crashing the app",
            exception,
        )
    }
}
