/*
 * Lists the installed apps, except this one, as AppItem values sorted with AppNameComparator and
 * publishes them through LiveData. triggerUpdate builds the list on an IO coroutine and posts it
 * from the main dispatcher.
 */
package co.jalvanor.notimo.core

import android.arch.lifecycle.LiveData
import co.jalvanor.notimo.appContext
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.AppIconCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppsLiveData(val scope: CoroutineScope) : LiveData<List<AppItem>>() {
  /**
   * Computed once, on the first triggerUpdate, and reused after that; a null package list becomes
   * an empty list.
   */
  private val allApps by lazy {
    val ownPackage = appContext.packageName
    val pm = appContext.packageManager
    AppIconCache.listInstalledPackages(appContext)
      ?.filter{ it.packageName != ownPackage}
      ?.map {
        AppItem(
          it.packageName,
          pm.getApplicationLabel(it.applicationInfo).toString()
        )
      }
      ?.sortedWith(AppNameComparator())
    ?: ArrayList(0)
  }

  private fun postApps(list: List<AppItem>) {postValue(list)}

  fun triggerUpdate(showAllApps:Boolean){
    scope.launch(Dispatchers.IO) {
      val pm = appContext.packageManager
      // Without showAllApps, apps that have no launch intent are dropped, and this is checked
      // again on every call.
      val apps = if (showAllApps) allApps else allApps.filter { AndroidUtil.hasLaunchIntent(pm, it.packageName) }
      launch(Dispatchers.Main) {postApps(apps)}
    }
  }

}
