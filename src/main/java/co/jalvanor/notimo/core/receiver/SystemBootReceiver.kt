/*
 * Logs at error level whenever a broadcast arrives, ignoring both context and intent, and does
 * nothing else.
 */
package co.jalvanor.notimo.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.jalvanor.notimo.Logger

class SystemBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.logError(this, "System Booted Received.")
    }
}
