/*
 * Runs a suspend block on a pool thread while the Robolectric main looper is pumped every 5 ms,
 * then returns the result; a failure surfaces from get() wrapped in ExecutionException.
 */
package mobile.racemaster

import android.os.Looper
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on another thread and idles the main looper until it ends. The app's collectors
 * run on the main looper and the settings DataStore's first read may wait for one of them, so a
 * test that blocked the main thread on the settings could wait for itself.
 */
fun <T> whileIdling(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    while (!result.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return result.get()
}
