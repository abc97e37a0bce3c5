/*
 * Holds one process-wide Feedback object whose shareText and email fields callers set before
 * starting either flow. sendFeedbackEmail opens a chooser for a mailto intent with a subject built
 * from string resources and the app version, plus device info from AppInfo. shareApp sends plain
 * text through a chooser. Both flows add FLAG_ACTIVITY_NEW_TASK so they can start from a
 * non-Activity context, and both only log when the chooser cannot be started.
 */
package app.feedback

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

class Feedback private constructor() {
    private var premium: Boolean? = null
    /**
     * String used to share the app with peers
     */
    var shareText: String? = null
    var email: String? = null

    fun sendFeedbackEmail(appContext: Context) {
        val mailToUri = Uri.parse(String.format("mailto:%s", email))
        val intent = Intent(Intent.ACTION_SENDTO, mailToUri)
        // The subject reads as feedback title, " - ", app name, "(A", version, ")", with an
        // asterisk before the closing parenthesis when premium is true, for example "Feedback -
        // MyApp(A1.2*)".
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
                appContext.getString(R.string.eut__feedback_title) + " - " + appContext.getString(R.string.app_name)
                    .toString() + "(A" + AppInfo.getAppVersionName(appContext) + (if (premium == true) "*" else "") +')'

        )
        // The body starts with the device line, then CRLF, a --- separator and a blank line.
        intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\r\n---\r\n\r\n", AppInfo.getDeviceInfo()))
        try {
            appContext.startActivity(Intent.createChooser(intent, appContext.getString(R.string.eut__feedback_email_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ex: ActivityNotFoundException) {
            Log.e(
                "Feedback",
                "Email can't be sent due to device problem"
            )
        }
    }

    /**
     * Method to share the app with peers
     */
    fun shareApp(appContext: Context, shareText: String? = null) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Returns without showing anything when no installed activity accepts a plain-text
        // ACTION_SEND.
        val activities = appContext.packageManager.queryIntentActivities(intent, 0)
        if (activities.isEmpty()) {
            return
        }
        // The stored share text always comes first, followed by the given text or the store link
        intent.putExtra(
            Intent.EXTRA_TEXT,
            this.shareText + (shareText ?: (" \n" + "https://play.google.com/store/apps/details?id=" + appContext.packageName))
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.app_name))
        try {
            appContext.startActivity(Intent.createChooser(intent, appContext.getString(R.string.eut__feedback_share_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ex: ActivityNotFoundException) {
            Log.e(
                "Feedback",
                "Activity can't be started due to device problem"
            )
        }

    }

    companion object {
        /**
         * Double-checked locking: Volatile makes the written instance visible outside the lock,
         * and the second null check inside synchronized stops two threads from both creating one.
         */
        @Volatile private var INSTANCE: Feedback? = null
        fun getDefault(): Feedback {
            if (INSTANCE == null) {
                initializeInstance()
            }
            return INSTANCE!!
        }

        private fun initializeInstance() {
            synchronized(this) {
                if (INSTANCE == null) {
                    INSTANCE = Feedback()
                }

            }

        }
    }
}
