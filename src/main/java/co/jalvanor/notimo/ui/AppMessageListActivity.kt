/*
 * Shows the stored notification messages of one app, named by the "_pkg" intent extra, and lets
 * the user open, copy, delete, mute or archive them. onCreate builds a view model bound to that
 * package, maps the message DAO's live data through MessageListMapper and observes the result.
 * Each change either refreshes the adapter, the archived flag and the options menu, or closes the
 * screen when the list is empty. A long press starts an action mode in which taps toggle
 * selection, and a selection listener keeps the mode's title equal to the selected count. Mute
 * state is read from NotiScheduler whenever it is needed, while archive state comes from the first
 * message of the latest list.
 */
package co.jalvanor.notimo.ui

import android.app.Application
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_app_msg_groups.*

open class AppMessageListActivity : BaseActivity(), LifecycleOwner {

    private lateinit var adapter: MessageAdapter
    private lateinit var viewModel: AppMessageListViewModel

    private lateinit var mPackageName: String
    private var muteItem: MenuItem? = null
    private var archiveItem: MenuItem? = null
    private lateinit var mAppName: String
    // Copied from the first message on every list change and read by onPrepareOptionsMenu to title
    // the archive item.
    private var archived = false
    // Non-null only while selection mode is active; the tap listener uses it to choose between
    // toggling selection and opening a notification, and onDestroyActionMode clears it.
    private var actionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_msg_groups)
        // Read first because updateTitle and the view model factory both depend on the package
        // name.
        mPackageName = intent.getStringExtra("_pkg")

        // The custom title view must be installed before updateTitle, which casts customView to
        // TextView.
        supportActionBar?.let {
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setCustomView(R.layout.actionbar_title)
        }
        updateTitle(NotiScheduler.isMutedApp(mPackageName))
        adapter = MessageAdapter(false, false, false)
        adapter.observeLifecycle(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.setOnItemClickListener(ItemClickListener(this))
        adapter.setOnItemLongClickListener(ItemLongClickListener(this))
        // A custom factory is needed because the view model takes the application and the package
        // name as constructor arguments.
        viewModel = ViewModelProviders.of(this, ViewModelFactory(application, mPackageName))[AppMessageListViewModel::class.java]
        // Messages for this package are mapped before reaching the observer, so the observer only
        // ever sees the mapped list of NotificationData entries.
        val msgLiveData = Transformations.map(viewModel.repository.messageDao[viewModel.packageName], AppMessageListViewModel.MessageListMapper)
        msgLiveData.observe(this, MessagesObserver(this))

        // Marks every message of this app as read each time the screen is created.
        viewModel.updateAllMessagesOfAppToRead()
    }

    // create ignores modelClass and always builds an AppMessageListViewModel, so the unchecked
    // cast holds only when that class is requested.
    protected class ViewModelFactory(private val application: Application,
                                     private val packageName: String) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppMessageListViewModel(application, packageName) as T

    }

    private class MessagesObserver(private val activity: AppMessageListActivity) : Observer<List<NotificationData>> {

        // An empty list means nothing is left to show for this app
        override fun onChanged(data: List<NotificationData>?) {
            // A null list is ignored; a non-empty one sets the screen-wide archived flag from its
            // first entry only, and invalidateOptionsMenu makes onPrepareOptionsMenu retitle the
            // archive item.
            data?.let {
                if (it.isEmpty()) {
                    activity.finish()
                } else {
                    if (it.isNotEmpty()) {
                        activity.archived = it[0].archived
                        activity.invalidateOptionsMenu()
                    }
                    activity.adapter.updateData(it)
                }
            }
        }

    }

    // Also refreshes mAppName, which later prefixes the clipboard label; the end icon switches
    // between the muted and active bell according to isMute.
    private fun updateTitle(isMute: Boolean) {
        mAppName = AndroidUtil.getAppName(AppContext.getAppContext(), mPackageName)
        supportActionBar?.let {
            val view = it.customView as TextView
            view.text = mAppName
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (isMute) R.drawable.ic_notifications_off
            else R.drawable.ic_notifications_active, 0)
            view.compoundDrawablePadding = AndroidUtil.dpToPx(this)
        }
    }

    // Keeps references to the mute and archive items so they can be retitled later; they stay null
    // until the menu is inflated, hence the ?. calls.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_app_message_list, menu)
        menu?.let {
            muteItem = it.findItem(R.id.action_mute)
            archiveItem = it.findItem(R.id.action_archive)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Mute is read live from NotiScheduler rather than cached, so the title matches the
        // scheduler each time the menu is prepared.
        muteItem?.setTitle(if (NotiScheduler.isMutedApp(mPackageName)) R.string.action_unmute else R.string.action_mute)
        archiveItem?.setTitle(if (archived) R.string.action_unarchive else R.string.action_archive)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_open_app -> {
                NotifyUtils.launchApp(applicationContext, mPackageName)
                tracker.logAction("msgListActionOpenApp")
                true
            }

            R.id.action_details -> {
                AppNavigator.openAppSettings(this, mPackageName)
                tracker.logAction("msgListActionDetails")
                true
            }

            // Nothing is deleted here; DeleteAllConfirmListener performs it, and if the list then
            // becomes empty the observer closes the screen.
            R.id.action_delete -> {
                AlertDialog.Builder(this).setMessage(R.string.dlg_delete_app_messages_confirm)
                        .setPositiveButton(android.R.string.ok, DeleteAllConfirmListener(this))
                        .setNegativeButton(android.R.string.cancel, DismissAppDeleteDialogListener)
                        .show()
                tracker.logAction("msgListActionDelete")
                true
            }

            R.id.action_mute -> {
                // The new state is the inverse of the scheduler's current one; title, icon and
                // menu text are updated at once instead of waiting for a menu rebuild.
                val mute = !NotiScheduler.isMutedApp(mPackageName)
                viewModel.muteApp(mPackageName, mute)
                updateTitle(mute)
                muteItem?.setTitle(if (mute) R.string.action_unmute else R.string.action_mute)
                ToastUtils.showAppMuteToast(this, AndroidUtil.getAppName(this, mPackageName), mute)
                tracker.logAction(if (mute) "msgListActionMute" else "msgListActionUnmute")
                true
            }

            R.id.action_archive -> {
                // Archiving closes the screen, while unarchiving clears the local flag and
                // rebuilds the menu so the item reads "archive" again before the observer reports
                // anything.
                val archive = !archived
                viewModel.archiveApp(mPackageName, archive)
                tracker.logAction(if (archive) "msgListArchive" else "msgListUnarchive")
                if (archive) {
                    finish()
                } else {
                    archived = false
                    invalidateOptionsMenu()
                }
                tracker.logAction("msgListActionArchive")
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // Outside selection mode a tap looks up the live notification by uuid and opens its content
    // intent; if the scheduler no longer holds it, a null intent is passed along with the package
    // name.
    private class ItemClickListener(private val activity: AppMessageListActivity) : BaseQuickAdapter.OnItemClickListener {

        override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
            if (activity.actionMode != null) {
                val msgAdapter = adapter as MessageAdapter
                msgAdapter.toggleItemChecked(position)
                return
            }
            val data = activity.adapter.getItem(position) as NotificationData
            val item = NotiScheduler.findNotification(data.uuid)
            NotifyUtils.openNotification(activity.applicationContext, item?.contentIntent, data.packageName)
            activity.tracker.logAction("msgListItemClk")
        }

    }

    // Starts selection mode only when none is active, registers selectionListener so later
    // selection changes update the title, and selects the pressed item; otherwise the press is not
    // consumed.
    private class ItemLongClickListener(private val activity: AppMessageListActivity) : BaseQuickAdapter.OnItemLongClickListener {

        override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
            if (activity.actionMode == null) {
                activity.actionMode = activity.startSupportActionMode(activity.actionModeCallback)
                activity.adapter.listener = activity.selectionListener
                val msgAdapter = adapter as MessageAdapter
                msgAdapter.toggleItemChecked(position)
                return true
            }
            return false
        }
    }

    // Created together with the activity, so it already exists when the first long press starts an
    // action mode.
    private val actionModeCallback = ActionModeCallback(this)

    private class ActionModeCallback(private val activity: AppMessageListActivity) : ActionMode.Callback {
        // Inflates the selection menu and turns off swiping while selecting
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_app_message_list_action_mode, menu)
            activity.adapter.disableSwipeItem()
            return true
        }

        // Returning false tells the framework the menu was not changed after creation.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        // Delete leaves the mode open until the user confirms, so cancelling keeps the selection,
        // while copy ends the mode right after copying.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete -> {
                    activity.confirmDeleteMessages()
                    true
                }

                R.id.action_copy -> {
                    activity.tracker.logAction("msgListActionCopy")
                    activity.copySelectedMessages()
                    mode.finish()
                    true
                }

                else -> false
            }
        }

        // Ending the mode, by any path, returns taps to opening notifications and unchecks all
        // items.
        override fun onDestroyActionMode(mode: ActionMode) {
            activity.actionMode = null
            activity.adapter.clearCheckedItems()
        }

    }

    // Each selected message becomes its title and description on two lines, joined by blank lines;
    // two selections (A, a) and (B, b) give "A\na\n\nB\nb". The clip label is the app name, a
    // hyphen and the current time in the pattern yyyyMMddHH:mm.
    private fun copySelectedMessages() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copyText = adapter.data.filter { it.selected }
                .map { "${it.title}\n${it.description}" }
                .joinToString(separator = "\n\n")
        val label = "$mAppName-" + SimpleDateFormat("yyyyMMddHH:mm", Locale.US)
                .format(Date())
        clipboard.setPrimaryClip(ClipData.newPlainText(label, copyText))
        ToastUtils.showToast(applicationContext, getString(R.string.toast_message_copied))
    }

    // Only shows the confirmation; DeleteSelectedConfirmListener deletes the checked messages if
    // the user accepts.
    private fun confirmDeleteMessages(): Boolean {
        AlertDialog.Builder(this).setMessage(R.string.dlg_delete_messages_confirm)
                .setPositiveButton(android.R.string.ok, DeleteSelectedConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, DismissMessageDeleteDialogListener)
                .show()
        return true
    }

    private val selectionListener = SelectionListener(this)

    private class SelectionListener(private val activity: AppMessageListActivity) : MessageAdapter.OnItemChangeListener {

        // Recounts the selected entries on every change: three selected sets the title to "3", and
        // unchecking the last one ends the mode.
        override fun onChanged() {
            val selectedList = activity.adapter.data
                    .filter { it.selected }
            if (selectedList.isEmpty()) {
                activity.actionMode?.finish()
            } else {
                activity.actionMode?.title = selectedList.size.toString()
            }
        }
    }

    // Dismisses the dialog, then asks the view model to delete every message of this package.
    private class DeleteAllConfirmListener(private val activity: AppMessageListActivity) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
            activity.viewModel.deleteAppMessages()
            activity.tracker.logAction("msgListDeleteAll")
        }

    }

    // Stateless, so one shared object serves every dialog.
    private object DismissAppDeleteDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }

    private class DeleteSelectedConfirmListener(private val activity: AppMessageListActivity) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
            activity.tracker.logAction("msgListActionDelete")
            // The uuids are collected before the mode is finished, because finishing it runs
            // onDestroyActionMode, which clears the checked items.
            val uuids = activity.adapter.data.filter { it.selected }.map { it.uuid }
            activity.viewModel.deleteMessages(uuids)
            activity.actionMode?.finish()
        }

    }

    // Stateless like DismissAppDeleteDialogListener; cancelling leaves selection mode and its
    // checked items unchanged.
    private object DismissMessageDeleteDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }
}
