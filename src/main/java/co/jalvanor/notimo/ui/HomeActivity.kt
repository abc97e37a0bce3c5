/*
 * Shows one row per app's notifications from the MainViewModel LiveData, with search, swipe to
 * archive, tap to open an app's list, a per-row popup and a multi-select action mode for delete,
 * archive and mute. Selection lives in each item's selected flag inside the adapter: a long press
 * starts the action mode, SelectionListener keeps its title and menu in step, and ending the mode
 * clears the checks and turns swiping back on. When notification access is missing, onResume adds
 * a header whose button opens the access settings and starts polling through mHandler once a
 * second for up to a minute. When access is granted, the header is removed, this activity is
 * brought back with CLEAR_TOP, and the status bar is expanded a second later.
 */
package co.jalvanor.notimo.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.format.DateUtils
import android.support.v7.app.AlertDialog
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.ui.adapter.MessageAdapter
import co.jalvanor.notimo.ui.model.MainViewModel
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.MainHandler
import co.jalvanor.util.NotifyUtils
import co.jalvanor.util.ToastUtils
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.Logger
import app.feedback.Feedback
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.miguelcatalan.materialsearchview.MaterialSearchView
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {

    // Created in onCreate and shared by every listener below; the selected flags on its data items
    // are the only record of which rows are checked.
    private lateinit var adapter: MessageAdapter

    // Non-null only while the contextual bar is shown: set on the first long press and reset in
    // onDestroyActionMode. The click listeners test it to choose between toggling a row and
    // navigating.
    private var actionMode: ActionMode? = null
    // The access request header now attached to the adapter, or null; the null check in onResume
    // keeps repeated resumes from stacking headers.
    private var headerView: View? = null

    private lateinit var viewModel: MainViewModel

    // Installed on the adapter only when a long press starts the action mode.
    private val selectionListener = SelectionListener()
    private val actionModeCallback = ActionModeCallback()

    // elapsedRealtime at the moment the user was sent to the access settings; MessageCallback
    // stops polling once a minute has passed since this value.
    private var lastAccessTime: Long = 0

    // Created lazily on first use from the activity's callbacks, so it runs on the main thread's
    // looper.
    private val mHandler: Handler by lazy { Handler(MessageCallback()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        setupOnCreate = false
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)

        setSupportActionBar(toolbar)

        search_view.setHint(getString(R.string.search_hint))
        search_view.setOnQueryTextListener(SearchQueryListener())

        adapter = MessageAdapter(true, true)
        adapter.observeLifecycle(this)

        recyclerView.adapter = adapter

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Drag and dismiss
        val callback = ItemDragAndSwipeCallback(adapter)
        // Swipe gestures reach the adapter through ItemDragAndSwipeCallback and are reported to
        // ItemSwipeListener while swiping is enabled.
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)
        // Swipe to either side
        callback.setSwipeMoveFlags(ItemTouchHelper.START or ItemTouchHelper.END)

        // Set swipe to dismiss
        adapter.setOnItemSwipeListener(ItemSwipeListener(this))
        // Swiping stays on outside the action mode; ActionModeCallback turns it off while rows are
        // being selected and back on afterwards.
        adapter.enableSwipeItem()

        adapter.setOnItemClickListener(ItemClickListener())
        adapter.setOnItemLongClickListener(ItemLongClickListener())
        adapter.setOnItemChildClickListener(ItemChildClickListener())

        // Stays visible until ListObserver receives its first emission.
        loading.visibility = View.VISIBLE

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // With this activity as owner, list updates arrive only while it is started and the
        // observer is dropped on destroy.
        viewModel.getMessages().observe(this, ListObserver())

        // A fresh start without access walks the user through granting it.
        if (savedInstanceState == null && !NotifyUtils.hasNotificationAccess(applicationContext, packageName)) {
            AndroidUtil.startActivitySafely(this, Intent(this, WizardActivity::class.java))
        }
    }

    // Back closes an open search first and only leaves the activity when search is closed.
    override fun onBackPressed() {
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending access check so the polling callback does not run after the activity
        // is gone.
        mHandler.removeMessages(MESSAGE_CHECK_ACCESS)
    }

    // Runs again on each return to this screen, for example coming back from the settings: access
    // granted removes the header, access missing adds it once.
    override fun onResume() {
        super.onResume()
        if (NotifyUtils.hasNotificationAccess(applicationContext, packageName)) {
            removeHeader()
        } else if (headerView == null) {
            val header = layoutInflater.inflate(R.layout.view_access_request, null)
            adapter.setHeaderView(header)
            header.findViewById<Button>(R.id.button_grant_access).setOnClickListener(AccessGrantClickListener())
            headerView = header

            // Logged only when the header is created, not on every resume while it is shown.
            tracker.logEvent("homeAction", "accessShow", 0)
        }
    }

    companion object {
        /**
         * The what code of the access poll message; only MessageCallback handles it.
         */
        private const val MESSAGE_CHECK_ACCESS = 10001
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // Binding the search view to the action_search item lets that item open the search view.
        search_view.setMenuItem(menu?.findItem(R.id.action_search))

        menu?.findItem(R.id.action_rate)
                ?.title = getString(R.string.eut__menu_rate) + " \ud83d\udc95"

        return super.onCreateOptionsMenu(menu)
    }

    // Each handled item returns true to consume the click; unknown ids fall through to the base
    // class.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_search -> {
                tracker.logEvent("homeAction", "actionSearch")
                return true
            }
            R.id.action_share -> {
                Feedback.getDefault().shareApp(this)
                tracker.logEvent("homeAction", "actionShare")
                return true
            }
            R.id.action_noti_log -> {
                AndroidUtil.startActivitySafely(this, Intent().apply {
                    action = Intent.ACTION_VIEW
                    // Targets the system notification log screen by its explicit component in the
                    // settings package.
                    component = ComponentName("com.android.settings",
                            "com.android.settings.Settings\$NotificationStationActivity")
                    // CLEAR_TASK with NEW_TASK starts the settings activity in a fresh task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                tracker.logEvent("homeAction", "actionNotiLog")
                return true
            }
            R.id.action_archived -> {
                AndroidUtil.startActivitySafely(this, Intent(this, ArchivedActivity::class.java))
                tracker.logEvent("homeAction", "actionArchived")
                return true
            }
            R.id.action_mark_read -> {
                viewModel.updateAllMessagesRead()
                tracker.logEvent("homeAction", "actionMarkRead")
                return true
            }
            // This item and action_muted_apps open the same screen and differ only in the logged
            // event.
            R.id.action_block_apps -> {
                AppNavigator.openMutedApps(this)
                tracker.logEvent("homeAction", "actionBlockedApps")
                return true
            }
            R.id.action_muted_apps -> {
                AppNavigator.openMutedApps(this)
                tracker.logEvent("homeAction", "actionMutedApps")
                return true
            }
            R.id.action_help -> {
                // HelpActivity receives the help URL, the title and a boolean extra under
                // "extra.js".
                AndroidUtil.startActivitySafely(this,
                        Intent(this, HelpActivity::class.java)
                                .putExtra("extra.url", getString(R.string.help_url))
                                .putExtra("extra.title", getString(R.string.action_help))
                                .putExtra("extra.js", true))
                tracker.logEvent("homeAction", "actionHelp")
                return true
            }
            R.id.action_about -> {
                AndroidUtil.startActivitySafely(this, Intent(this, AboutActivity::class.java))
                tracker.logEvent("homeAction", "actionAbout")
                return true
            }
            R.id.action_rate -> {
                AppNavigator.openMarketPage(this, packageName)
                tracker.logEvent("homeAction", "actionRate")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Does nothing when no header is attached; clearing the field lets a later onResume add a
    // fresh header.
    private fun removeHeader() {
        headerView?.let {
            adapter.removeHeaderView(it)
            headerView = null
        }
    }

    // Returns true so onActionItemClicked can hand it back as handled; the delete itself waits for
    // OK in DeleteConfirmListener, and the action mode stays open until then.
    private fun showDeleteConfirm(): Boolean {
        AlertDialog.Builder(this)
                .setMessage(R.string.dlg_delete_conversations_confirm)
                .setPositiveButton(android.R.string.ok, DeleteConfirmListener())
                .setNegativeButton(android.R.string.cancel, DismissListener())
                .show()

        return true
    }

    // Submit returns false, leaving submission to the search view; text changes are reported as
    // handled without changing the list.
    class SearchQueryListener : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return true
        }

    }

    // Recounts the selection from the adapter data each time. Example: 3 checked gives title "3"
    // with mute hidden; 1 checked muted app gives title "1" with the unmute icon; 0 checked
    // finishes the mode, which runs onDestroyActionMode.
    internal inner class SelectionListener : MessageAdapter.OnItemChangeListener {
        override fun onChanged() {
            val selected = adapter.getData().filter { it.selected }

            when {
                selected.isEmpty() -> actionMode?.finish()
                selected.size > 1 -> {
                    actionMode?.title = selected.size.toString()
                    // Mute is hidden when more than one item is selected, because its icon and
                    // toggle reflect a single item's muted state.
                    actionMode?.menu?.findItem(R.id.action_mute)?.isVisible = false
                }
                else -> {
                    actionMode?.title = selected.size.toString()
                    val menuItem = actionMode?.menu?.findItem(R.id.action_mute)
                    // The icon shows the opposite action: unmute for a muted app, mute otherwise.
                    menuItem?.setIcon(if (selected[0].muted) R.drawable.ic_unmute else R.drawable.ic_mute)
                    menuItem?.isVisible = true
                }
            }
        }

    }

    // Only the first long press starts the action mode; when a mode is already open the press
    // returns false and is not consumed.
    inner class ItemLongClickListener : BaseQuickAdapter.OnItemLongClickListener {
        override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int): Boolean {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback)
                // The mode and the selection listener are set before the pressed row is toggled,
                // so the first checked row already has a mode to update.
                this@HomeActivity.adapter.listener = selectionListener

                (adapter as MessageAdapter).toggleItemChecked(position)
                return true
            }
            return false
        }

    }

    // While the action mode is open a tap only toggles the row. Otherwise apps listed in
    // conversationApps open a conversation list and all others open a message list.
    inner class ItemClickListener : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
            if (actionMode != null) {
                (adapter as MessageAdapter).toggleItemChecked(position)
                return
            }

            val item = this@HomeActivity.adapter.getItem(position) as NotificationData

            if (item.packageName in conversationApps) {
                tracker.logEvent("homeAction", "goConvList")
                AppNavigator.openAppConversationList(this@HomeActivity, item.packageName)
            } else {
                tracker.logEvent("homeAction", "goMsgList")
                AppNavigator.openAppMessageList(this@HomeActivity, item.packageName)
            }
        }

    }

    // A click on a view inside a row toggles selection during the action mode, or else opens a
    // popup with block and mute for that row's app.
    internal inner class ItemChildClickListener : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
            if (actionMode != null) {
                (adapter as MessageAdapter).toggleItemChecked(position)
                return
            }

            // The nullable cast skips positions with no item, so no popup is shown for them.
            val item = this@HomeActivity.adapter.getItem(position) as NotificationData?
            if (item != null) {
                val pkg = item.packageName

                val popup = PopupMenu(this@HomeActivity, view)
                popup.inflate(R.menu.menu_home_item)

                // The title is chosen from the muted state at the moment the popup opens.
                popup.menu.findItem(R.id.action_mute)?.setTitle(if (item.muted) R.string.action_unmute else R.string.action_mute)

                popup.setOnMenuItemClickListener(PopupMenuListener(item, pkg, view))

                popup.show()
            }
        }

        /**
         * Holds the row item, its package and the anchor view captured when the popup was built.
         */
        internal inner class PopupMenuListener(
                private val notification: NotificationData,
                private val pkg: String,
                private val anchor: View
        ) : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_block -> {
                        // Blocks the row's app by passing true; the popup has no unblock path.
                        viewModel.blockApp(pkg, true)
                        return true
                    }
                    R.id.action_mute -> {
                        // The toggle uses the muted value captured when the popup was built, and
                        // the toast reports the same new state.
                        viewModel.muteApp(pkg, !notification.muted)
                        ToastUtils.showAppMuteToast(applicationContext,
                                AndroidUtil.getAppName(applicationContext, pkg),
                                !notification.muted)
                        return true
                    }
                }
                return false
            }

        }

    }

    // A swipe to either side archives all messages of that row's app.
    inner class ItemSwipeListener(context: Context) : ArchiveSwipeCallback(context) {
        override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder?, position: Int) {
            tracker.logEvent("homeAction", "itemSwipe")

            // The nullable cast skips the archive when the position has no item.
            val notification = adapter.getItem(position) as NotificationData?
            if (notification != null) {
                viewModel.archiveAppMessages(notification.packageName)
            }
        }

    }

    // A null emission leaves the list unchanged but still hides the loading view; an empty list
    // shows emptyView.
    inner class ListObserver : Observer<List<NotificationData>> {

        override fun onChanged(t: List<NotificationData>?) {
            if (t != null) {
                adapter.updateData(t)
                emptyView.visibility = if (t.isEmpty()) View.VISIBLE else View.GONE
            }
            loading.visibility = View.GONE
        }

    }

    // Polls for notification access after the user was sent to the settings screen
    inner class MessageCallback : Handler.Callback {
        /**
         * Three outcomes: access granted ends polling and finishes setup; still missing within
         * 60,000 ms of lastAccessTime schedules the next check in 1,000 ms; otherwise polling
         * stops. Example: a button press at 0 s gives checks at about 1 s, 2 s, and so on until
         * the minute is up. Messages with another what code return false.
         */
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == MESSAGE_CHECK_ACCESS) {
                if (NotifyUtils.hasNotificationAccess(applicationContext, packageName)) {
                    // Also removes any other queued checks, for example those left by pressing the
                    // grant button twice.
                    mHandler.removeMessages(MESSAGE_CHECK_ACCESS)
                    removeHeader()

                    // CLEAR_TOP brings this activity back above the settings screen the user was
                    // sent to.
                    AndroidUtil.startActivitySafely(this@HomeActivity,
                            Intent(this@HomeActivity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

                    // The status bar is expanded one second after the relaunch, on the same
                    // handler.
                    mHandler.postDelayed(StatusBarExpander, 1000)

                    tracker.logEvent("homeAction", "accessGranted")
                    return true
                } else if (SystemClock.elapsedRealtime() - lastAccessTime < DateUtils.MINUTE_IN_MILLIS) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_ACCESS, 1000)
                    return true
                } else {
                    mHandler.removeMessages(MESSAGE_CHECK_ACCESS)
                    return true
                }
            }
            return false
        }

    }

    // An object rather than an inner class, so it holds no activity reference and takes the
    // application context from AppContext. It looks up expandNotificationsPanel on
    // StatusBarManager by reflection and invokes it on the "statusbar" system service. Any
    // Throwable, such as a missing class or method, is logged and swallowed.
    private object StatusBarExpander : Runnable {
        override fun run() {
            val context = AppContext.getAppContext()
            // Expand Notification Bar
            try {
                val service = context.getSystemService("statusbar")
                val clazz = Class.forName("android.app.StatusBarManager")
                val expand = clazz.getMethod("expandNotificationsPanel")
                expand.isAccessible = true
                expand.invoke(service)
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable(context, "Failed to expand status bar", e)
                e.printStackTrace()
            }

        }
    }

    // Deletes the messages of every selected app, then finishes the action mode, which clears the
    // checks and turns swiping back on.
    inner class DeleteConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()

            tracker.logEvent("homeAction", "actionDelete")

            adapter.getData()
                    .filter { it.selected }
                    .forEach {
                        viewModel.deleteAppMessages(it.packageName)
                    }

            actionMode?.finish()
        }

    }

    // Cancel only dismisses the dialog; the action mode and its selection stay as they were.
    class DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }

    }

    // Does nothing when access is already granted. Otherwise the guide is scheduled, the settings
    // screen is opened and polling starts; lastAccessTime is set before the first check, so the
    // one-minute window is measured from this click.
    inner class AccessGrantClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (!NotifyUtils.hasNotificationAccess(this@HomeActivity, packageName)) {
                // Show the guide shortly after the settings screen opens
                MainHandler.postDelayed(AccessSettingsRunnable(), 600)

                AppNavigator.openNotificationAccessSettings(this@HomeActivity)

                lastAccessTime = SystemClock.elapsedRealtime()
                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_ACCESS, 1000)
            }
        }

        /**
         * Runs 600 ms after the click, once the settings screen has been launched, and opens the
         * access guide.
         */
        private inner class AccessSettingsRunnable : Runnable {
            override fun run() {
                AppNavigator.openAccessGuide(this@HomeActivity)
            }

        }

    }

    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_home_action_mode, menu)

            // Turned off so a swipe cannot archive a row during selection; onDestroyActionMode
            // turns it back on.
            adapter.disableSwipeItem()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // False means the menu was not changed here; visibility of mute is handled by
            // SelectionListener.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    // Handled at once; the mode stays open while the confirm dialog is shown.
                    return showDeleteConfirm()
                }
                R.id.action_archive -> {
                    tracker.logEvent("homeAction", "actionArchive")

                    adapter.getData().filter { it.selected }
                            .forEach {
                                viewModel.archiveAppMessages(it.packageName)
                            }

                    mode.finish()
                    return true
                }
                R.id.action_mute -> {
                    // Mute is visible only when exactly one row is checked, so the first selected
                    // item is that row.
                    val notification = adapter.getData().firstOrNull { it.selected }
                    if (notification != null) {
                        viewModel.muteApp(notification.packageName, !notification.muted)

                        // The event name is computed from the muted value read before the toggle,
                        // so it names the action taken.
                        tracker.logEvent("homeAction", if (!notification.muted) "actionMute" else "actionUnmute")
                    }

                    mode.finish()
                    return true
                }
            }

            return false
        }

        /**
         * Runs on every way out of the mode (delete, archive, mute, empty selection, back), so the
         * field, swiping and checks are always reset together.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            adapter.enableSwipeItem()
            adapter.clearCheckedItems()
        }

    }

}
