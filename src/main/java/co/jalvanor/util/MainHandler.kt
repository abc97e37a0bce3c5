/*
 * Posts delayed runnables to the main thread through one Handler bound to the main Looper.
 */
package co.jalvanor.util

import android.os.Handler
import android.os.Looper

object MainHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
