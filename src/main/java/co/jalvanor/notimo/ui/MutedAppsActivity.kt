/*
 * Screen listing apps, each with a switch that mutes or unmutes its notifications, backed by a
 * view model that survives recreation. The view model's app list is observed, sorted with
 * AppSorter and handed to the adapter, and the loading indicator is then hidden. A switch flipped
 * by the user updates the item and the view model and shows a toast. Tapping a row opens that
 * app's notification settings. The options menu toggles whether system apps are shown, and mutes
 * or unmutes all apps through the view model.
 */
package co.jalvanor.notimo.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.AppItem
import co.jalvanor.notimo.ui.adapter.AppAdapter
import co.jalvanor.notimo.ui.model.MutedAppsViewModel
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.ToastUtils
import kotlinx.android.synthetic.main.activity_muted_apps.*

class MutedAppsActivity : BaseActivity() {

    // Local copy of the view model's system-apps flag. onPrepareOptionsMenu reads it and the menu
    // action flips it.
    private var showSystemApps = false
    private lateinit var adapter: AppAdapter
    // Assigned from ViewModelProviders later in onCreate. The switch listener uses it, but only
    // fires on user presses, after onCreate has finished.
    private lateinit var viewModel: MutedAppsViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_muted_apps)

        // Runs setupToolbar a second time, now after setContentView, since BaseActivity.onCreate
        // already ran it before the layout was set.
        setupToolbar()

        adapter = AppAdapter()
        lifecycle.addObserver(adapter)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter.setOnItemClickListener { adapter, _, position ->
            val appItem = adapter.getItem(position) as AppItem
            AndroidUtil.openNotificationSettingsForApp(this, appItem.packageName)
            tracker.logAction("mutedGoAns")
        }

        adapter.checkedChangeListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                val tagObj = button.tag
                // Only switches tagged with an AppItem are handled; any other switch is ignored.
                if (tagObj != null) {
                    if (button.isPressed) { // ignore selection changes coming from updating items.
                        val item = tagObj as AppItem
                        item.selected = isChecked
                        viewModel.setAppMuted(item.packageName, isChecked)
                        ToastUtils.showAppMuteToast(this@MutedAppsActivity, item.appName, isChecked)
                    }
                }
            }
        }

        // Stays visible until the first list arrives from the view model.
        loading.visibility = View.VISIBLE

        // ViewModel is retrieved based on the Activity's 'life'. This means that when
        // the activity is recreated - i.e. after a screen rotation - we get the same
        // ViewModel instance created before.
        viewModel = ViewModelProviders.of(this).get(MutedAppsViewModel::class.java)
        // Restores the flag kept by the view model, so a recreated screen shows the matching menu
        // title.
        showSystemApps = viewModel.systemShown
        viewModel.apps.observe(this, Observer<List<AppItem>> { apps ->
            // Update the cached copy of the apps in the adapter.
            val sortedApps = apps?.sortedWith(AppSorter.appComparator)
            adapter.updateData(sortedApps!!)
            loading.visibility = View.GONE
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_muted_apps, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Runs again after each invalidateOptionsMenu, so the title reads "hide" while system apps are
    // shown and "show" otherwise.
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val actionSystem = menu?.findItem(R.id.action_system)
        if (actionSystem != null) {
            val id = if (showSystemApps) {
                R.string.action_system_hide
            } else {
                R.string.action_system_show
            }

            actionSystem.setTitle(id)
        }
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_system -> {
                // The view model keeps the flag too, so a recreated activity reads it back.
                showSystemApps = !showSystemApps
                viewModel.setShowSystem(showSystemApps)
                // Makes the menu prepare again, so the show/hide title follows the new flag.
                invalidateOptionsMenu()

                val label = if (showSystemApps) "mutedShowSystem" else "mutedHideSystem"
                tracker.logAction(label)
                true
            }
            R.id.action_mute_all -> {
                // Muting and unmuting all go through the view model only; the adapter is not
                // touched here.
                viewModel.muteAll()
                tracker.logAction("mutedMuteAll")
                true
            }
            R.id.action_unmute_all -> {
                viewModel.unmuteAll()
                tracker.logAction("mutedUnmuteAll")
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
