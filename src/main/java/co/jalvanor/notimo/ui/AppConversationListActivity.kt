/*
 * Shows the stored conversations of one app package, taken from the "_pkg" extra, and lets the
 * user open a conversation, open the app or its settings, mute, archive or delete the app's
 * messages, or select conversations to delete. A view model built for that package feeds the list:
 * each update refreshes the adapter and the archived flag behind the menu titles, and an empty
 * list closes the screen. A long click starts an action mode and attaches a selection listener to
 * the adapter. While the mode is active, clicks toggle checks instead of opening a conversation.
 * Mute state is read from NotiScheduler, but changes to it go through the view model.
 */
package co.jalvanor.notimo.ui

import android.app.Application
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.core.service.NotiScheduler
import co.jalvanor.notimo.ui.adapter.MessageAdapter
import co.jalvanor.notimo.ui.model.AppMessageListViewModel
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.NotifyUtils
import co.jalvanor.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_app_msg_groups.*

class AppConversationListActivity : BaseActivity(), LifecycleOwner {

    // Kept from onCreateOptionsMenu so onPrepareOptionsMenu and the mute action can retitle the
    // item; it stays null until the menu is inflated, hence the ?. calls.
    private var muteItem: MenuItem? = null
    private var archiveItem: MenuItem? = null
    // Mirrors the archived flag of the first conversation on each non-empty update, and is also
    // cleared directly when the user unarchives.
    private var archived = false
    // Non-null only while the selection mode is showing; the click listeners check it to decide
    // between toggling and opening. The long-click listener sets it and onDestroyActionMode clears
    // it.
    private var actionMode: ActionMode? = null
    private val selectionListener = SelectionChangeListener()
    private val actionModeCallback = ActionModeCallback()
    private lateinit var mPackageName: String
    private lateinit var viewModel: AppMessageListViewModel
    private lateinit var adapter: MessageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_msg_groups)

        mPackageName = intent.getStringExtra("_pkg")

        supportActionBar?.run {
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar_title)
        }

        // Sets the header icon from the stored mute state before any menu exists.
        updateMuteHeader(NotiScheduler.isMutedApp(mPackageName))
        adapter = MessageAdapter().apply {
            observeLifecycle(this@AppConversationListActivity)
        }

        recyclerView.apply {
            adapter = this@AppConversationListActivity.adapter
            layoutManager = LinearLayoutManager(this@AppConversationListActivity)
        }

        // While selecting, a tap toggles that row's check; otherwise it opens the conversation for
        // that row's package and title.
        adapter.setOnItemClickListener { ad: BaseQuickAdapter<Any, BaseViewHolder>, _, position ->
            if (actionMode != null) {
                (ad as MessageAdapter).toggleItemChecked(position)
            } else {
                val item = adapter.getItem(position) as NotificationData
                openAppConversation(item.packageName, item.title.toString())
                tracker.logAction("convListItemClk")
            }
        }

        // Starts the mode only when none is active; once one is running, returning false leaves
        // the long click unconsumed. The selection listener stays attached after the mode ends,
        // where its actionMode?. calls do nothing.
        adapter.setOnItemLongClickListener { ad: BaseQuickAdapter<Any, BaseViewHolder>, _, position ->
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback)
                this@AppConversationListActivity.adapter.listener = selectionListener
                (ad as MessageAdapter).toggleItemChecked(position)
                true
            } else false
        }

        // The factory supplies the application and package, which the view model needs as
        // constructor arguments.
        viewModel = ViewModelProviders.of(this, ViewModelFactory(application, mPackageName)).get(AppMessageListViewModel::class.java)
        // An empty list finishes the activity, for example once all of the app's messages have
        // been deleted.
        viewModel.conversations.observe(this, Observer<List<NotificationData>> {
            it?.run {
                if (isEmpty()) {
                    finish()
                } else {
                    // the first conversation tells whether the app is archived
                    if (isNotEmpty())
                        archived = this[0].archived
                    invalidateOptionsMenu()
                    adapter.updateData(this)
                }
            }
        })
    }

    private fun openAppConversation(packageName: String, appName: String) {
        // Uses the same extra keys that this activity reads for its own package.
        val intent = Intent(this, AppConversationActivity::class.java).apply {
            putExtra("_pkg", packageName)
            putExtra("_title", appName)
        }
        AndroidUtil.startActivitySafely(this, intent)
    }

    class ViewModelFactory(private val app: Application, private val pkg: String) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Returns an AppMessageListViewModel whatever class is asked for, so the cast holds only
         * because that is the only class requested here.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = AppMessageListViewModel(app, pkg) as T
    }

    private fun updateMuteHeader(muted: Boolean) {
        supportActionBar?.let {
            (it.customView as TextView).apply {
                text = AndroidUtil.getAppName(AppContext.getAppContext(), mPackageName)
                // The end drawable marks the state: the notifications-off icon when muted, the
                // active icon otherwise.
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (muted) R.drawable.ic_notifications_off else R.drawable.ic_notifications_active, 0)
                compoundDrawablePadding = AndroidUtil.dpToPx(this@AppConversationListActivity)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_app_conversation_list, menu)
        muteItem = menu?.findItem(R.id.action_mute)
        archiveItem = menu?.findItem(R.id.action_archive)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after each invalidateOptionsMenu call and reads the mute state afresh, so the
        // titles follow both the scheduler and the archived flag.
        muteItem?.setTitle(if (NotiScheduler.isMutedApp(mPackageName)) R.string.action_unmute else R.string.action_mute)
        archiveItem?.setTitle(if (archived) R.string.action_unarchive else R.string.action_archive)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_open_app -> {
                NotifyUtils.launchApp(AppContext.getAppContext(), mPackageName)
                tracker.logAction("convListActionOpenApp")
                return true
            }
            R.id.action_details -> {
                AppNavigator.openAppSettings(this, mPackageName)
                tracker.logAction("convListActionOpenDetails")
                return true
            }
            R.id.action_delete -> {
                AlertDialog.Builder(this)
                        .setMessage(R.string.dlg_delete_app_conversations_confirm)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            tracker.logAction("convListActionDelete")
                            viewModel.deleteAppMessages()
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                return true
            }
            R.id.action_mute -> {
                // The new state is the opposite of the currently stored one.
                val muted = !NotiScheduler.isMutedApp(mPackageName)
                viewModel.muteApp(mPackageName, muted)
                updateMuteHeader(muted)
                // The stored state changes later, so the mute title flips from the new value.
                muteItem?.setTitle(if (muted) R.string.action_unmute else R.string.action_mute)
                ToastUtils.showAppMuteToast(this, AndroidUtil.getAppName(this, mPackageName), muted)
                tracker.logAction("convListActionMute")
                return true
            }
            R.id.action_archive -> {
                // Archiving closes the screen. Unarchiving clears the flag locally and rebuilds
                // the menu, so the title changes without waiting for the observer.
                val archive = !archived
                viewModel.archiveApp(mPackageName, archive)
                if (archive) {
                    finish()
                } else {
                    archived = false
                    invalidateOptionsMenu()
                }
                tracker.logAction("convListActionArchive")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class SelectionChangeListener : MessageAdapter.OnItemChangeListener {

        /**
         * Counts the selected rows after each change; with 3 checked the mode title reads "3".
         * Unchecking the last row finishes the mode, whose onDestroyActionMode clears the checks
         * and resets actionMode.
         */
        override fun onChanged() {
            val checked = adapter.data.filter { it.selected }
            if (checked.isEmpty()) {
                actionMode?.finish()
            } else {
                actionMode?.title = checked.size.toString()
            }
        }
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        /**
         * Item swiping is turned off for as long as rows are being selected.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_app_conversation_list_action_mode, menu)
            adapter.disableSwipeItem()
            return true
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete -> confirmDeleteConversations()
                else -> false
            }
        }

        /**
         * Resetting actionMode first makes later taps open conversations again.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            adapter.clearCheckedItems()
        }
    }

    // The titles are read before actionMode.finish(), because onDestroyActionMode clears the
    // checked items; in the other order no titles would be collected. The view model deletes
    // conversations by title.
    private fun confirmDeleteConversations(): Boolean {
        AlertDialog.Builder(this).setMessage(R.string.dlg_delete_conversations_confirm).setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            tracker.logAction("convListDeleteConv")

            val titles = adapter.data.filter { it.selected }.map { it.title.toString() }
            viewModel.deleteAppConversations(titles)
            actionMode?.finish()
        }.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }.show()
        return true
    }
}
