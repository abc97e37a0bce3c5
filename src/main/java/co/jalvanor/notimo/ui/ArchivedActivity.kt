/*
 * Lists archived notifications in a list and lets the user act on them. The list comes from
 * archived messages combined with the muted package list; MessagesObserver then pushes each
 * combined result into the adapter and toggles the empty view. A tap opens the app's conversation
 * or message list. A long press starts a selection mode whose menu deletes, unarchives or mutes
 * the selected apps. The nullable actionMode field is the shared state: while it is set, taps
 * toggle selection instead of navigating.
 */
package co.jalvanor.notimo.ui

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.ui.adapter.MessageAdapter
import co.jalvanor.notimo.ui.model.ArchivedViewModel
import co.jalvanor.notimo.ui.model.ArchivedViewModel.ArchivedMergeObserver
import co.jalvanor.notimo.ui.model.ArchivedViewModel.ReadStateMergeObserver
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ArchivedActivity : BaseActivity() {

    private lateinit var adapter: MessageAdapter
    private lateinit var viewModel: ArchivedViewModel

    /**
     * Null outside selection mode. It is set by the first long press and reset to null in
     * onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null

    private inner class ItemClickListener : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, BaseViewHolder>?, view: View?, position: Int) {
            // During selection a tap only toggles the row's checked state.
            if (actionMode != null) {
                (adapter as MessageAdapter).toggleItemChecked(position)
            } else {
                val notificationData = this@ArchivedActivity.adapter.getItem(position) as NotificationData
                // conversation apps open the conversation list instead of the message list
                if (conversationApps.contains(notificationData.packageName)) {
                    AppNavigator.openAppConversationList(this@ArchivedActivity, notificationData.packageName)
                    tracker.logAction("msgGoConvList")
                } else {
                    tracker.logAction("msgGoMsgList")
                    AppNavigator.openAppMessageList(this@ArchivedActivity, notificationData.packageName)
                }
            }
        }
    }

    private inner class ItemLongClickListener : BaseQuickAdapter.OnItemLongClickListener {
        override fun onItemLongClick(adapter: BaseQuickAdapter<*, BaseViewHolder>?, view: View?, position: Int): Boolean {
            // Only a long press outside selection mode is consumed. Once the mode is active,
            // returning false leaves the event unhandled.
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionCallback)
                // The change listener stays attached after the mode ends. That is harmless because
                // actionMode is null by then, so every call on it in onChanged does nothing.
                this@ArchivedActivity.adapter.listener = adapterListener
                (adapter as MessageAdapter).toggleItemChecked(position)
                return true
            }
            return false
        }
    }

    private val adapterListener = object : MessageAdapter.OnItemChangeListener {
        override fun onChanged() {
            // The selection is recomputed from the adapter's data on every change rather than
            // tracked incrementally.
            val selected = this@ArchivedActivity.adapter.data
                    .filter { it.selected }

            when {
                // Unchecking the last row ends the mode, and onDestroyActionMode then clears the
                // remaining state.
                selected.isEmpty() -> actionMode?.finish()
                // Mute works on a single app, so it is hidden for multiple selections. For
                // example, three checked rows give the title "3" and no mute item.
                selected.size > 1 -> {
                    actionMode?.title = selected.size.toString()
                    actionMode?.menu?.findItem(R.id.action_mute)?.isVisible = false
                }
                else -> {
                    actionMode?.title = selected.size.toString()
                    actionMode?.menu?.findItem(R.id.action_mute)?.apply {
                        // The icon shows the opposite of the current state: a muted app offers
                        // unmute.
                        setIcon(if(selected[0].muted) R.drawable.ic_unmute else R.drawable.ic_mute)
                        isVisible = true
                    }
                }
            }
        }
    }

    private val actionCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    showDeleteConfirmation()
                    return true
                }
                R.id.action_unarchive -> {
                    // Each selected package is unarchived with its own view model call.
                    val selected = adapter.data.filter { it.selected }
                    selected.forEach {
                        viewModel.unarchiveApp(it.packageName)
                    }
                    tracker.logAction("msgActionUnarchive")
                    // Finishing the mode clears the checked rows through onDestroyActionMode.
                    mode.finish()
                    return true
                }
                R.id.action_mute -> {
                    // Taking the first selected row is enough, because the mute item is only
                    // visible when exactly one row is checked.
                    val selected = adapter.data.find { it.selected }
                    selected?.apply {
                        // The new mute state is the inverse of the row's current flag.
                        viewModel.muteApp(this.packageName, mute = !this.muted)
                        // The event name reflects the state before toggling, so a muted app logs
                        // an unmute.
                        tracker.logAction(when (this.muted) {
                            true -> "archivedActionUnmute"
                            false -> "archivedActionMute"
                        })
                    }
                    mode.finish()
                    return true
                }
                else -> return false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_archived_action_mode, menu)
            // Swiping is turned off while rows are being selected.
            adapter.disableSwipeItem()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            // actionMode is nulled before the checks are cleared. Any onChanged call triggered by
            // the clearing therefore finds no mode to finish or retitle.
            adapter.clearCheckedItems()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed, so the title and the
            // mute visibility are set only from adapterListener.
            return false
        }
    }

    private inner class MessagesObserver : Observer<List<NotificationData>?> {
        override fun onChanged(messages: List<NotificationData>?) {
            // A null emission is ignored and the previous list stays on screen. An empty list
            // shows the empty view instead.
            messages?.apply {
                adapter.updateData(messages)
                val emptyView = findViewById<TextView>(R.id.emptyView)
                emptyView.visibility = if (isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived)

        // The adapter must exist before the listeners and observers below are attached, because
        // MessagesObserver writes into it.
        adapter = MessageAdapter(limitSnippetLines = true, fadeReadItems = false)
        adapter.observeLifecycle(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.setOnItemClickListener(ItemClickListener())
        adapter.setOnItemLongClickListener(ItemLongClickListener())

        viewModel = ViewModelProviders.of(this).get(ArchivedViewModel::class.java)
        val archived = viewModel.getArchivedMessages()
        val muted = viewModel.getMutedPackages()
        //combine data
        val mergedLiveData = MediatorLiveData<List<NotificationData>?>()
        // Both sources feed one mediator. Each merge observer is given both LiveData objects, so
        // it can combine the latest value of each whichever one changed.
        mergedLiveData.addSource(archived, ReadStateMergeObserver(viewModel, mergedLiveData, archived, muted))
        mergedLiveData.addSource(muted, ArchivedMergeObserver(viewModel, mergedLiveData, archived, muted))

        // The observation follows the activity's lifecycle, so updates stop when the activity is
        // destroyed.
        mergedLiveData.observe(this, MessagesObserver())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_archived, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_block_apps -> {
                AppNavigator.openMutedApps(this)
                tracker.logAction("msgActionBlockApps")
                return true
            }
            R.id.action_muted_apps -> {
                AppNavigator.openMutedAppsScreen(this)
                tracker.logAction("msgActionMutedApps")
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showDeleteConfirmation(): Boolean {
        AlertDialog.Builder(this)
                .setMessage(R.string.dlg_delete_conversations_confirm)
                .setPositiveButton(android.R.string.ok, DeleteConfirmListener())
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .show()
        return true
    }


    /**
     * Runs while selection mode is still active, because the delete action opens the dialog
     * without finishing the mode. The selection is read when OK is pressed.
     */
    private inner class DeleteConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            tracker.logAction("archivedActionDelete")
            adapter.data
                    .filter { it.selected }
                    .forEach {
                        // Deletes the messages of every checked package, one call each.
                        viewModel.deleteAppMessages(it.packageName)
                    }
            // Ending the mode after the deletes clears the checked rows.
            actionMode?.finish()
        }
    }

    /**
     * A singleton is enough because it holds no state and only closes the dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
