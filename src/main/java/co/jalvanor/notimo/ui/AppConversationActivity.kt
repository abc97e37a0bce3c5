/*
 * Shows the notifications of one app as a list, fed by an AppConversationViewModel that the nested
 * factory builds from the package and title in the launching intent. A long press starts a
 * contextual action mode. While that mode is open, taps toggle selection, and the selection
 * listener shows the selected count as the mode's subtitle, ending the mode when nothing is
 * selected. Outside the mode, a tap opens the app. Copy and delete act on items whose selected
 * flag is set, and an empty list from the view model closes the screen.
 */
package co.jalvanor.notimo.ui

import android.app.Application
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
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
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.core.service.NotiScheduler
import co.jalvanor.notimo.ui.adapter.MessageAdapter
import co.jalvanor.notimo.ui.model.AppConversationViewModel
import co.jalvanor.util.NotifyUtils
import co.jalvanor.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppConversationActivity : BaseActivity(), LifecycleOwner {
	private lateinit var viewModel: AppConversationViewModel
	private lateinit var adapter: MessageAdapter
	private lateinit var packageName: String
	private lateinit var mTitle: String
	private val selectionListener = ConversationSelectionListener()
	/**
	 * Non-null exactly while the contextual mode is open, and onDestroyActionMode sets it back to
	 * null. Both click listeners check it to choose between selecting and opening.
	 */
	private var actionMode: ActionMode? = null
	private val actionModeCallback = ActionModeCallback()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_app_msg_groups)

		// The caller must supply the "_pkg" and "_title" extras, because both feed the view model
		// factory and the action bar title.
		packageName = intent.getStringExtra("_pkg")
		mTitle = intent.getStringExtra("_title")
		supportActionBar?.title = mTitle

		adapter = MessageAdapter()
		adapter.observeLifecycle(this)

		val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
		recyclerView.adapter = adapter

		recyclerView.layoutManager = LinearLayoutManager(this)

		adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
			override fun onItemClick(baseAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
				if (actionMode != null) {
					(baseAdapter as MessageAdapter).toggleItemChecked(position)
				} else {
					openApp(adapter)
					tracker.logAction("convItemClk")
				}
			}
		})

		adapter.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
			override fun onItemLongClick(baseAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
				// A selection mode starts only once. While one is active, the long press returns
				// false so it is not consumed here.
				if (actionMode == null) {
					actionMode = startSupportActionMode(actionModeCallback)
					// The adapter reports selection changes only after this assignment, so the
					// subtitle count and auto-finish apply from the first long press on.
					adapter.listener = selectionListener
					(baseAdapter as MessageAdapter).toggleItemChecked(position)
					return true
				}
				return false
			}
		})

		// A factory is needed because the view model takes constructor arguments.
		// ViewModelProviders returns the same instance for this activity across configuration
		// changes.
		viewModel = ViewModelProviders.of(this, ViewModelFactory(application, packageName,
			  mTitle)).get(AppConversationViewModel::class.java)
		viewModel.conversationLiveData.observe(this, object : Observer<List<NotificationData>> {
			override fun onChanged(items: List<NotificationData>?) {
				if (items != null) {
					// An empty list finishes the activity, so deleting every message closes the
					// screen.
					if (items.isEmpty()) {
						finish()
					} else {
						adapter.updateData(items)
					}
				}
			}
		})
	}

	private fun openApp(adapter: MessageAdapter) {
		// Always uses the item at index 0, whatever row was tapped. It does nothing when the
		// adapter returns null for that index.
		val noti = adapter.getItem(0) as NotificationData?
		if (noti != null) {
			// Looks up the notification by uuid. If the scheduler no longer holds it, a null
			// content intent is passed along with the package name.
			val foundNoti = NotiScheduler.findNotification(noti.uuid)
			NotifyUtils.openNotification(applicationContext, foundNoti?.contentIntent,
				  noti.packageName)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.menu_app_convesation, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		val id = item?.itemId
		when (id) {
			R.id.action_open_app -> {
				openApp(adapter)
				tracker.logAction("convActionOpenApp")
				return true
			}
			R.id.action_delete -> {
				AlertDialog.Builder(this)
					  .setMessage(R.string.dlg_delete_app_conversation_messages_confirm)
					  .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
						  override fun onClick(dialog: DialogInterface, which: Int) {
							  dialog.dismiss()
							  viewModel.deleteAppConversation()
							  tracker.logAction("convActionDeleteAll")
						  }
					  })
					  .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
						  override fun onClick(dialog: DialogInterface, which: Int) {
							  dialog.dismiss()
						  }
					  })
					  .show()
				return true
			}
			else -> {
				return super.onOptionsItemSelected(item)
			}
		}
	}

	private fun copyMessagesToClipboard() {
		val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		// Joins the selected items as title and description on two lines, with a blank line
		// between items. For example, items (A, a) and (B, b) give "A\na\n\nB\nb".
		val mergedText = adapter.data.filter {
			it.selected
		}.map {
			"${it.title}\n${it.description}"
		}.joinToString(separator = "\n\n")
		// The clip label is the conversation title, a hyphen, then the current time in the fixed
		// US-locale yyyyMMddHH:mm pattern.
		val simpleFormat = SimpleDateFormat("yyyyMMddHH:mm", Locale.US)
		val clip = ClipData.newPlainText("$mTitle-${simpleFormat.format(Date())}",
			  mergedText)
		clipboard.primaryClip = clip
		ToastUtils.showToast(applicationContext, getString(R.string.toast_message_copied))
	}

	/**
	 * Returns true at once so the action item counts as handled. The mode stays open until the
	 * user confirms, and cancelling keeps the selection.
	 */
	private fun showDeleteDialog(): Boolean {
		AlertDialog.Builder(this)
			  .setMessage(R.string.dlg_delete_messages_confirm)
			  .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
				  override fun onClick(dialog: DialogInterface, which: Int) {
					  dialog.dismiss()
					  tracker.logAction("convActionDelete")
					  // The uuids are gathered when OK is pressed, so they reflect the selection
					  // at that moment.
					  viewModel.deleteMessages(adapter.data.filter {
						  it.selected
					  }.map {
						  it.uuid
					  })
					  // Finishing the mode runs onDestroyActionMode, which clears the checked
					  // items.
					  actionMode?.finish()
				  }
			  })
			  .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
				  override fun onClick(dialog: DialogInterface, which: Int) {
					  dialog.dismiss()
				  }
			  })
			  .show()
		return true
	}

	private inner class ConversationSelectionListener : MessageAdapter.OnItemChangeListener {
		override fun onChanged() {
			// With three items selected, the subtitle reads "3". Unchecking the last one finishes
			// the mode instead.
			val selected = adapter.data.filter { it.selected }
			if (selected.isEmpty()) {
				actionMode?.finish()
			} else {
				actionMode?.subtitle = selected.size.toString()
			}
		}
	}

	private inner class ActionModeCallback : ActionMode.Callback {
		override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
			mode.menuInflater.inflate(R.menu.menu_app_conversation_action_mode, menu)
			// Swiping is turned off so that swipe gestures do not interfere while items are being
			// selected.
			adapter.disableSwipeItem()
			return true
		}

		override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
			// Returning false tells the framework the menu was not changed.
			return false
		}

		override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
			val id = item.itemId
			when (id) {
				R.id.action_copy -> {
					tracker.logAction("convActionCopy")
					copyMessagesToClipboard()
					// Copy ends the mode immediately, whereas delete leaves it open until the
					// dialog is answered.
					mode.finish()
					return true
				}
				R.id.action_delete -> {
					return showDeleteDialog()
				}
				else -> {
					return false
				}
			}
		}

		override fun onDestroyActionMode(mode: ActionMode) {
			// Resetting this restores tap-to-open, and clearing the checks leaves no stale
			// selection for the next mode.
			actionMode = null
			adapter.clearCheckedItems()
		}
	}

	class ViewModelFactory(private val app: Application, private val pkg: String,
						   private val title: String) : ViewModelProvider.NewInstanceFactory() {
		override fun <T : ViewModel?> create(modelClass: Class<T>): T {
			// The cast is unchecked and always builds an AppConversationViewModel, so this factory
			// is only valid when that class is requested.
			return AppConversationViewModel(app, pkg, title) as T
		}
	}
}
