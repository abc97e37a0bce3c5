/*
 * Logs every package broadcast, then for added, removed or replaced actions strips the "package:"
 * prefix from the data string. For example, "package:com.example" gives "com.example". A missing
 * action or data string ends handling early.
 */
package co.jalvanor.notimo.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.jalvanor.notimo.Logger

class PkgReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.logWarning(this, "Package update received. " + intent)
        val action = intent.action ?: return
        if (Intent.ACTION_PACKAGE_ADDED == action) {
            val pkgName = intent.dataString?.substring("package:".length) ?: return
        } else if (Intent.ACTION_PACKAGE_REMOVED == action) {
            val pkgName = intent.dataString?.substring("package:".length) ?: return
        } else if (Intent.ACTION_PACKAGE_REPLACED == action) {
            val pkgName = intent.dataString?.substring("package:".length) ?: return
        }
    }
}
