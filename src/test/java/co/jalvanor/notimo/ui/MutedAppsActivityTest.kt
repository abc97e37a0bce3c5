/*
 * Checks the muted-apps screen under Robolectric against a package list faked through the shadow
 * package manager. setUp empties the database and installs four packages. Three of them have a
 * launcher entry and one does not. Each test starts the activity, waits until its rows are
 * attached, then compares the rows and the muted_app table. shown turns each row into its name
 * plus "+" when its switch is on, so one string list checks order, labels and switch state
 * together.
 */
package co.jalvanor.notimo.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toolbar
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.core.AppItem
import co.jalvanor.notimo.core.MutedPackage
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MutedAppsActivityTest {

    @Before
    fun setUp() {
        // The database is emptied first so that mutes left by an earlier test cannot add a "+" to
        // any row.
        clearDatabase()
        install("a.zed", "Zed")
        install("a.beta", "Beta")
        // The lowercase "alpha" is deliberate: the expected order alpha, Beta, Zed shows that
        // names sort without regard to case, where plain character order would put "Beta" and
        // "Zed" first.
        install("a.alpha", "alpha")
        // a.sys gets no launcher entry, so the default list holds three rows and it appears only
        // after the system-apps menu item is picked.
        install("a.sys", "Sys", launcher = false)
    }

    /**
     * Registers the package and, unless launcher is false, a MAIN/LAUNCHER resolve entry limited
     * to that package; that entry is the only thing telling launchable apps from system apps here.
     */
    private fun install(pkg: String, label: String, launcher: Boolean = true) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    /**
     * Reads the RecyclerView's attached child views rather than its adapter, so the counts reflect
     * rows actually laid out.
     */
    private fun rows(a: MutedAppsActivity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun switch(row: View) = row.findViewById<CompoundButton>(R.id.app_switch)

    /** Each row as its name, with a "+" when its switch is on. */
    private fun shown(a: MutedAppsActivity) = rows(a).map { it.findViewById<TextView>(R.id.app_name).text.toString() + if (switch(it).isChecked) "+" else "" }

    /**
     * Reads the table with raw SQL sorted by pkg, so checks see what was stored rather than what
     * the screen shows; the sequence ends at the first null, which comes once moveToNext returns
     * false.
     */
    private fun muted() = database().openHelper.writableDatabase.query("SELECT pkg FROM muted_app ORDER BY pkg").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    /**
     * Pressed is set around the click so that any listener reading isPressed sees true while it
     * runs; a bare performClick would leave it false.
     */
    private fun touch(button: CompoundButton) {
        button.isPressed = true
        button.performClick()
        button.isPressed = false
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist
     * when the test reads them.
     */
    private fun start() = Robolectric.buildActivity(MutedAppsActivity::class.java).setup().get()

    @Test
    fun listsLaunchableAppsMutedFirstThenByName() {
        // a.zed is muted before start, so it must lead the list despite its name, giving "Zed+"
        // ahead of alpha and Beta.
        database().mutedAppDao().mute(MutedPackage("a.zed"))
        val a = start()
        assertTrue(idleUntil { rows(a).size == 3 })
        assertEquals(listOf("Zed+", "alpha", "Beta"), shown(a))
        // After the rows are in, the loading view must no longer be shown.
        assertTrue(!a.findViewById<View>(R.id.loading).isShown)
    }

    @Test
    fun touchingSwitchMutesOrUnmutesAndRowOpensNotificationSettings() {
        val a = start()
        assertTrue(idleUntil { rows(a).size == 3 })
        // With nothing muted, the order is alpha, Beta, Zed, so row 1 is Beta; muting it moves it
        // to the top as "Beta+".
        touch(switch(rows(a)[1]))
        assertTrue(idleUntil { muted() == listOf("a.beta") && shown(a) == listOf("Beta+", "alpha", "Zed") })
        assertEquals("Beta is muted", ShadowToast.getTextOfLatestToast())

        // Beta is now row 0, so this touch unmutes it and the list falls back to plain name order.
        touch(switch(rows(a)[0]))
        assertTrue(idleUntil { muted().isEmpty() && shown(a) == listOf("alpha", "Beta", "Zed") })
        assertEquals("Beta is unmuted", ShadowToast.getTextOfLatestToast())

        // Row 2 is Zed; clicking the row itself, not its switch, opens Zed's notification settings
        // with its package as the extra.
        rows(a)[2].performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("a.zed", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun menuShowsSystemAppsAndMutesOrUnmutesAllListed() {
        val a = start()
        assertTrue(idleUntil { rows(a).size == 3 })
        // The action bar's own menu, whose system item names what picking it does next.
        val menu = a.window.decorView.findViewById<Toolbar>(Resources.getSystem().getIdentifier("action_bar", "id", "android")).menu
        fun system() = menu.findItem(R.id.action_system).title.toString()
        assertEquals("Show system apps", system())

        // Picking the item once adds a.sys as a fourth row and flips the title to the hide
        // wording.
        menu.performIdentifierAction(R.id.action_system, 0)
        assertTrue(idleUntil { rows(a).size == 4 })
        assertEquals("Hide system apps", system())

        // Mute-all covers every listed row, Sys included; with all rows muted, they sort by name
        // alone.
        menu.performIdentifierAction(R.id.action_mute_all, 0)
        assertTrue(idleUntil { shown(a) == listOf("alpha+", "Beta+", "Sys+", "Zed+") })
        // Hiding system apps again drops the Sys row while a.sys stays muted in the table.
        menu.performIdentifierAction(R.id.action_system, 0)
        assertTrue(idleUntil { shown(a) == listOf("alpha+", "Beta+", "Zed+") })
        assertEquals("Show system apps", system())

        // Only the listed apps are unmuted: the hidden system app stays muted.
        menu.performIdentifierAction(R.id.action_unmute_all, 0)
        assertTrue(idleUntil { shown(a) == listOf("alpha", "Beta", "Zed") })
        // a.sys was hidden when unmute-all ran, so it is the only package left muted.
        assertEquals(listOf("a.sys"), muted())
    }

    @Test
    fun appsWithoutNameSortFirst() {
        val named = AppItem("a.b", "B").apply { selected = true }
        // The nameless app sorts ahead even of the selected one. B then precedes a only because it
        // is selected, since by name alone a would come first, as alpha did before Beta.
        assertEquals(listOf("", "B", "a"), listOf(named, AppItem("a.a", "a"), AppItem("a.e", "")).sortedWith(AppSorter.appComparator).map { it.appName })
    }
}
