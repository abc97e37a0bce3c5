/*
 * Shows installed apps as rows with a name, an on/off switch and an icon, taking AppItem entries
 * from the adapter's data. Every switch shares one external checked-change listener and carries
 * its AppItem as its tag, so the listener can tell which app was toggled. Icons load in coroutines
 * on a main-thread scope tied to one Job. updateData swaps in a new list through a DiffUtil pass,
 * and clear cancels that Job when an observed lifecycle reaches ON_DESTROY.
 */
package co.jalvanor.notimo.ui.adapter

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v7.util.DiffUtil
import android.support.v7.widget.SwitchCompat
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.AppItem
import co.jalvanor.notimo.ui.diff.AppListDiffCallback
import co.jalvanor.util.AppIconCache
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.item_app_list_view), LifecycleObserver {

    /**
     * Read at bind time, so rows bound before this is assigned keep the listener that was set when
     * they were bound.
     */
    @JvmField
    var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * Parent of every icon-load coroutine; once cancelled, later launches in scope are cancelled
     * before their body runs.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun convert(holder: BaseViewHolder, item: Any) {
        // The adapter is typed Any, so a non-AppItem entry in data throws ClassCastException here.
        item as AppItem
        with(holder.itemView) {
            findViewById<TextView>(R.id.app_name).text = item.appName
            findViewById<SwitchCompat>(R.id.app_switch).isChecked = item.selected
            findViewById<SwitchCompat>(R.id.app_switch).tag = item
            findViewById<SwitchCompat>(R.id.app_switch).setOnCheckedChangeListener(checkedChangeListener)
            // Runs on the main dispatcher, so getAppIcon may suspend without holding up the bind.
            scope.launch {
                findViewById<ImageView>(R.id.app_icon).setImageBitmap(AppIconCache.getAppIcon(AppContext.getAppContext(), item.packageName))
            }
        }
    }

    fun updateData(newData: List<AppItem>) {
        @Suppress("UNCHECKED_CAST")
        val oldData = data as List<AppItem>
        // The diff reads the old list before mData is replaced; dispatching after the swap makes
        // the row notifications match the new data.
        val result = DiffUtil.calculateDiff(AppListDiffCallback(oldData, newData))
        mData = newData
        result.dispatchUpdatesTo(this)
    }

    // Cancels pending icon loads once the owner is destroyed.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun clear() {
        if (!job.isCancelled) {
            job.cancel()
        }
    }
}
