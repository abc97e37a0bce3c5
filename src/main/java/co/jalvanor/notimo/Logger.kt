package co.jalvanor.notimo

import android.util.Log

/**
 * Writes to the app's log; the tag is the given string, or the caller's class name.
 */
object Logger {
    /**
     * A String caller is itself the tag, so logError("Net", m) logs under "Net" and not under
     * "String".
     */
    private fun tag(caller: Any) = caller as? String ?: caller.javaClass.simpleName

    fun logError(caller: Any, message: String) {
        Log.e(tag(caller), message)
    }

    fun logWarning(caller: Any, message: String) {
        Log.w(tag(caller), message)
    }

    fun logErrorWithThrowable(caller: Any, message: String, throwable: Throwable) {
        Log.e(tag(caller), message, throwable)
    }
}
