/*
 * Sets up process-wide state when the application is created. It stores itself in AppContext and
 * fills in the Feedback and EventLogger defaults. On Oreo or later it creates the two notification
 * channels that the summary notification moves between. Finally it registers itself with
 * ProcessLifecycleOwner, so the annotated methods run when the whole app, not a single activity,
 * enters or leaves the foreground.
 */
package co.jalvanor.notimo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import app.feedback.Feedback
import co.jalvanor.analytics.EventLogger
import co.jalvanor.util.AndroidUtil
import com.google.firebase.analytics.FirebaseAnalytics

class EasyApp : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()
        // This is set first because AppContext keeps the context in a lateinit field, which throws
        // if read before this call.
        AppContext.setAppContext(this)
        Feedback.getDefault().apply {
            email = getString(R.string.feedback_email)
            shareText = getString(R.string.share_text)
        }
        EventLogger.getDefault().apply {
            application = this@EasyApp
            analytics = FirebaseAnalytics.getInstance(this@EasyApp)
        }
        // The summary notification posts to "default", and moves to "min" when it has nothing to
        // show.
        if (AndroidUtil.isOreoOrLater) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The two channels differ only in their importance, LOW for "default" and MIN for
            // "min".
            manager.createNotificationChannel(NotificationChannel("default",
                getString(R.string.channel_default), NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel("min",
                getString(R.string.channel_min), NotificationManager.IMPORTANCE_MIN))
        }
        // ON_START comes when the first activity starts, and ON_STOP after the last one stops;
        // EasyAppTest checks both log lines.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppGotoForeground() {
        Logger.logWarning(this, "App goes to foreground.")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppGotoBackground() {
        Logger.logWarning(this, "App goes to background.")
    }
}
