/*
 * Robolectric tests of application start-up and screen tracking. The first test checks what
 * EasyApp.onCreate left behind, and that the process lifecycle observer logs foreground and then
 * background. The other two drive AboutActivity and EventLogger and compare the lines logged under
 * the FirebaseAnalytics tag.
 */
package co.jalvanor.notimo

import android.app.NotificationManager
import android.content.Context
import app.feedback.Feedback
import co.jalvanor.analytics.EventLogger
import co.jalvanor.notimo.ui.AboutActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EasyAppTest {

    /**
     * Returns the messages logged under tag, in order. ShadowLog keeps earlier lines within a
     * test, so later asserts see them too.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun onCreateSetsUpTheAppAndFollowsTheProcessLifecycle() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is EasyApp)
        assertSame(app, AppContext.getAppContext())
        assertEquals("feedback@example.com", Feedback.getDefault().email)
        assertEquals(app.getString(R.string.share_text), Feedback.getDefault().shareText)
        assertSame(app, EventLogger.getDefault().application)
        assertSame(FirebaseAnalytics.getInstance(app), EventLogger.getDefault().analytics)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("default").importance)
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("min").importance)

        // This is the only activity, so setup, which resumes it, starts the process lifecycle, and
        // pause then stop ends it.
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        assertEquals(listOf("App goes to foreground."), logs("EasyApp"))
        controller.pause().stop()
        assertEquals(listOf("App goes to foreground.", "App goes to background."), logs("EasyApp"))
    }

    @Test
    fun screensReportViewAndTimeAndGoBackByTheUpArrow() {
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        assertEquals("event screen Bundle[{item_name=AboutActivity, item_category=screen}]", logs("FirebaseAnalytics").last())
        Thread.sleep(5)
        controller.pause()
        assertEquals("event screen Bundle[{item_name=AboutActivity, item_category=screen_life}]", logs("FirebaseAnalytics").last())
        val activity = controller.resume().get()
        // android.R.id.home is the up arrow. Handling it returns true and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun screenTimeGoesOnceToTheOpenScreenUnderItsShortName() {
        val app = RuntimeEnvironment.getApplication()
        val logger = EventLogger.getDefault()
        // Names are cut to their last dot-separated part, then to 36 characters. "a.b." plus 40
        // X's is logged as 36 X's, and "co.x.Next." is logged as Next.
        val long = "X".repeat(40)
        logger.trackScreen(app, "a.b.$long")
        val from = logs("FirebaseAnalytics").size - 1
        Thread.sleep(5)
        // This screen_life call names Other, yet it is logged under the open screen's short name.
        // Of the two later calls for Next, only the first logs anything.
        logger.trackScreenLife(app, "Other")
        logger.trackScreen(app, "co.x.Next.")
        Thread.sleep(5)
        logger.trackScreenLife(app, "co.x.Next.")
        logger.trackScreenLife(app, "co.x.Next.")
        val short = long.take(36)
        assertEquals(listOf("screen", "screen_life", "screen", "screen_life").zip(listOf(short, short, "Next", "Next"))
            .map { "event screen Bundle[{item_name=${it.second}, item_category=${it.first}}]" },
            logs("FirebaseAnalytics").drop(from))
    }
}
