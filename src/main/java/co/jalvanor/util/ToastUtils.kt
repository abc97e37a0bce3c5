/*
 * Shows short toasts; the mute toast picks the muted or unmuted message and puts the app name into
 * it.
 */
package co.jalvanor.util

import android.content.Context
import android.widget.Toast
import co.jalvanor.notimo.R

object ToastUtils {

    fun showAppMuteToast(context: Context, appName: String, muted: Boolean) {
        showToast(context, context.getString(if (muted) R.string.toast_app_muted else R.string.toast_app_unmuted, appName))
    }

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
