/*
 * Binds NotificationData items to draggable rows showing a title, an HTML snippet, a relative
 * time, a mute bell, a selection checkmark and an app icon. Three constructor flags control
 * whether snippet lines are limited, whether read items fade, and whether the bell is updated.
 * Selection state lives on the items themselves: toggleItemChecked and clearCheckedItems flip it
 * and refresh the affected rows, shifted by the header count. updateData replaces the list through
 * DiffUtil or a full refresh. observeLifecycle registers the adapter, so clear cancels pending
 * icon loads on ON_DESTROY.
 */
package co.jalvanor.notimo.ui.adapter

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v7.util.DiffUtil
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.ui.diff.MessageDiffCallback
import co.jalvanor.util.AppIconCache
import co.jalvanor.util.TimeFormatter
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import co.jalvanor.notimo.AppContext

class MessageAdapter(
        private val limitSnippetLines: Boolean = false,
        private val fadeReadItems: Boolean = false,
        private val showNotificationBell: Boolean = true
) : BaseItemDraggableAdapter<NotificationData, BaseViewHolder>(R.layout.item_message_list_view, null), LifecycleObserver {

    /**
     * Fired only from toggleItemChecked; clearCheckedItems does not call it.
     */
    interface OnItemChangeListener {
        fun onChanged()
    }

    @JvmField
    var listener: OnItemChangeListener? = null

    /**
     * Parent of all icon loads, so cancelling it stops every pending load at once.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun convert(holder: BaseViewHolder, item: NotificationData) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.message_name).text = item.title
            // The description is treated as HTML markup, not as plain text.
            findViewById<TextView>(R.id.message_snippet).text = item.description.toSpanned()
            if (limitSnippetLines) {
                // With limitSnippetLines set, read items show one line and the others up
                // to ten.
                findViewById<TextView>(R.id.message_snippet).maxLines = if (item.read) 1 else 10
            }
            // Unread items are set back to full opacity, so a recycled view does not keep a fade
            // from an earlier read item.
            if (fadeReadItems) {
                findViewById<TextView>(R.id.message_name).alpha = if (item.read) 0.6f else 1f
                findViewById<TextView>(R.id.message_snippet).alpha = if (item.read) 0.6f else 1f
            }
            findViewById<TextView>(R.id.message_timestamp).text = TimeFormatter.formatRelativeTime(context, item.timestamp)
            // With the flag off, the bell's visibility is never set and stays as the layout
            // defines it.
            if (showNotificationBell) {
                findViewById<ImageView>(R.id.message_notification_bell).visibility = if (item.muted) View.VISIBLE else View.GONE
            }
            findViewById<ImageView>(R.id.message_checkmark).visibility = if (item.selected) View.VISIBLE else View.GONE
            // Clicks on item_container are reported through the adapter's child-click callback.
            holder.addOnClickListener(R.id.item_container)
            scope.launch {
                loadAppIconToImage(findViewById(R.id.message_icon), item)
            }
        }
    }

    private suspend fun loadAppIconToImage(imageView: ImageView, item: NotificationData) {
        imageView.setImageBitmap(AppIconCache.getAppIcon(AppContext.getAppContext(), item.packageName))
    }

    /**
     * Without this registration, clear never runs and icon coroutines outlive their screen.
     */
    fun observeLifecycle(lifecycleOwner: LifecycleOwner) = lifecycleOwner.lifecycle.addObserver(this)

    fun updateData(data: List<NotificationData>) {
        val oldData = getData()
        val result = DiffUtil.calculateDiff(MessageDiffCallback(oldData, data))
        mData = data
        // The diff gives data positions, which the header row shifts, so with a header every row is
        // rebound.
        if (headerLayoutCount == 0) result.dispatchUpdatesTo(this) else notifyDataSetChanged()
    }

    /**
     * position is a data index, and the header count is added to get the adapter row; with one
     * header, position 2 refreshes row 3. If getItem yields null, nothing happens.
     */
    fun toggleItemChecked(position: Int) {
        (getItem(position) as NotificationData?)?.let {
            it.selected = !it.selected
            notifyItemChanged(position + headerLayoutCount)
            listener?.onChanged()
        }
    }

    fun clearCheckedItems() {
        // Only selected items are reset and refreshed, and no change listener is notified.
        for ((index, item) in mData.withIndex()) {
            item as NotificationData
            if (item.selected) {
                item.selected = false
                notifyItemChanged(index + headerLayoutCount)
            }
        }
    }

    // Cancels pending icon loads once the owner is destroyed.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun clear() {
        if (!job.isCancelled) {
            job.cancel()
        }
    }
}
