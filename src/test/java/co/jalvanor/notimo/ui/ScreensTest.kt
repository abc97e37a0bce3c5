/*
 * Drives the about, help, access-guide and wizard screens under Robolectric and checks what each
 * control starts. Each click is followed by reading the next started intent from the shadow
 * application. On the about and help screens it also reads the newest FirebaseAnalytics log line
 * to check the event recorded. started() removes the intent it returns, so each read must follow
 * the click that produced it, and null means nothing new was started.
 */
package co.jalvanor.notimo.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = clearDatabase()

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The expected strings show each event logged as "event action" followed by a bundle carrying
     * item_category.
     */
    private fun lastAction() = ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg

    /** The email intent in the feedback chooser, checked for address, subject and device info. */
    private fun assertFeedbackEmail() {
        // Feedback goes through a chooser that carries the email intent as its EXTRA_INTENT.
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:feedback@example.com", email.dataString)
        assertEquals("Feedback - Notimo(A1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body must be one line of five fields joined by " - ", where the first, third and
        // fourth have the form name(value), followed by a "---" line and an empty line, all ending
        // in CRLF; the body is passed as the message so a mismatch prints it.
        assertTrue(body, body.matches(Regex("\\S+\\(\\S+\\) - .+ - .+\\(.+\\) - .+\\(.+\\) - .+\r\n---\r\n\r\n")))
    }

    @Test
    fun aboutShowsVersionAndOpensEachLink() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The version view must hold exactly one text, "Notimo 1.0".
        assertEquals("Notimo 1.0", texts(activity.findViewById(R.id.text_version)).single())

        activity.findViewById<View>(R.id.about_feedback).performClick()
        assertFeedbackEmail()
        assertEquals("event action Bundle[{item_category=aboutFeedbackClk}]", lastAction())

        // Sharing needs an app that handles ACTION_SEND with text/plain; an empty ResolveInfo is
        // enough to make one exist. The next test leaves it out.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo())
        activity.findViewById<View>(R.id.about_share).performClick()
        val share = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Notimo keeps a history of your notifications. https://docs.example/notimo/get", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("event action Bundle[{item_category=aboutShareClk}]", lastAction())

        val community = "https://docs.example/notimo/community"
        // Maps each view to the page it opens and the event it logs; rate and logo open the same
        // store page but log different events.
        mapOf(R.id.about_rate_review to ("market://details?id=co.jalvanor.notimo" to "aboutRateClk"),
            R.id.app_logo to ("market://details?id=co.jalvanor.notimo" to "aboutLogoClk"),
            R.id.about_test to ("https://play.google.com/apps/testing/co.jalvanor.notimo" to "aboutBetaClk"),
            R.id.about_translate to ("$community/README.md" to "aboutTranslateClk"),
            R.id.about_thanks to ("$community/special.thanks.md" to "aboutThanksClk")
        ).forEach { (id, page) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(page.first, started()!!.dataString)
            assertEquals("event action Bundle[{item_category=${page.second}}]", lastAction())
        }
        // Privacy is an options-menu item rather than a view, and selecting it must report itself
        // handled.
        assertTrue(activity.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.action_privacy)))
        assertEquals("$community/privacy.md", started()!!.dataString)
        assertEquals("event action Bundle[{item_category=aboutPrivacyClk}]", lastAction())
    }

    @Test
    fun shareDoesNothingWithoutAnAppToShareWith() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.about_share).performClick()
        // Without a registered share target, the click starts nothing, not even a chooser.
        assertNull(started())
    }

    @Test
    fun helpShowsItsPageAndKeepsOnlyWhitelistedLinks() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Clears whatever Home started during setup, so the next read returns the help intent.
        shadowOf(app).clearNextStartedActivities()
        home.onOptionsItemSelected(RoboMenuItem(R.id.action_help))
        // HelpActivity is built from the intent Home sent, so the test covers what Home passes
        // along.
        val activity = Robolectric.buildActivity(HelpActivity::class.java, started()).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("https://docs.example/notimo/help", shadowOf(web).lastLoadedUrl)
        assertEquals("Help", activity.title)
        assertTrue(web.settings.javaScriptEnabled)

        val client = shadowOf(web).webViewClient
        // Links on the help site stay in the WebView over both https and http, and start no
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://docs.example/notimo/faq"))
        assertFalse(client.shouldOverrideUrlLoading(web, "http://docs.example/notimo/faq"))
        assertNull(started())
        // Another host stays outside even though its path contains the help site's name; it is
        // handed to an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/docs.example"))
        assertEquals(Intent.ACTION_VIEW, started()!!.action)

        activity.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.action_feedback))
        assertFeedbackEmail()
        assertEquals("event action Bundle[{item_category=helpFeedbackClk}]", lastAction())
    }

    @Test
    fun accessGuideTurnsItsSwitchOnAndCloses() {
        val controller = Robolectric.buildActivity(AccessGuideActivity::class.java).setup()
        val switch = controller.get().findViewById<Switch>(R.id.switch_button)
        assertFalse(switch.isChecked)
        // The switch starts off and turns on only after main-looper time passes; one second of
        // virtual time lets the posted change run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(switch.isChecked)
        controller.get().findViewById<View>(R.id.dismiss_pop).performClick()
        assertTrue(controller.get().isFinishing)

        val other = Robolectric.buildActivity(AccessGuideActivity::class.java).setup()
        // A second instance must finish on a close-system-dialogs broadcast, which shows it
        // listens for one.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        idleUntil { other.get().isFinishing }
        assertTrue(other.get().isFinishing)
        controller.destroy()
        other.destroy()
        // Once both are destroyed, no receiver remains for that action, so each instance removes
        // its own.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty())
    }

    @Test
    fun wizardShowsItsPagesOpensSettingsAndClosesOnceGranted() {
        val controller = Robolectric.buildActivity(WizardActivity::class.java).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager>(R.id.container)
        assertEquals(3, pager.adapter!!.count)
        (0 until 3).forEach { page ->
            pager.currentItem = page
            idleUntil { true }
            // page + 1 because the section text shows pages numbered from 1.
            assertTrue(texts(pager).contains(activity.getString(R.string.section_format, page + 1)))
        }

        activity.findViewById<View>(R.id.fab).performClick()
        // The button first opens notification-listener settings, then 600 ms of looper time later
        // starts the access guide on top.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started()!!.action)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(AccessGuideActivity::class.java.name, started()!!.component!!.className)

        // Listing the app's listener component as enabled counts as access granted: the button
        // then starts nothing, and the pause-resume cycle finishes the wizard.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "co.jalvanor.notimo/co.jalvanor.notimo.core.service.NotiMonitor")
        activity.findViewById<View>(R.id.fab).performClick()
        assertNull(started())
        controller.pause().resume()
        assertTrue(activity.isFinishing)
        // getActivityInfo throws when the component is not declared, so this fails unless
        // WizardActivity is in the manifest.
        app.packageManager.getActivityInfo(ComponentName(app, WizardActivity::class.java), 0)
    }
}
