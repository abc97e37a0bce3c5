/*
 * Tells DiffUtil how two message lists differ. It matches rows by package name and redraws a
 * matched row when its muted, read, timestamp, title or description value changes.
 */
package co.jalvanor.notimo.ui.diff

import android.support.v7.util.DiffUtil
import co.jalvanor.notimo.core.NotificationData

class MessageDiffCallback(private val oldList: List<NotificationData>,
                          private val newList: List<NotificationData>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is the package name alone, so two messages from the same package are treated as
        // the same item.
        return oldList[oldItemPosition].packageName == newList[newItemPosition].packageName
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.muted == new.muted &&
                old.read == new.read &&
                old.timestamp == new.timestamp &&
                old.title == new.title &&
                old.description == new.description
    }
}
