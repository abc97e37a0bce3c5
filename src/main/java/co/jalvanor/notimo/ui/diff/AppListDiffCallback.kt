/*
 * Tells DiffUtil how two app lists differ. Rows with the same package name count as the same item,
 * and such an item is redrawn only when its app name or selected flag changes.
 */
package co.jalvanor.notimo.ui.diff

import android.support.v7.util.DiffUtil
import co.jalvanor.notimo.core.AppItem

class AppListDiffCallback(private val oldList: List<AppItem>,
                          private val newList: List<AppItem>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].packageName == newList[newItemPosition].packageName
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // Other AppItem fields are not compared, so a change to them alone triggers no row update.
        return old.appName == new.appName &&
                old.selected == new.selected
    }
}
