package co.jalvanor.notimo.core

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope

class MutedAppRepository(val mutedAppDao: MutedAppDao, scope: CoroutineScope) {
	val mutedApps: MediatorLiveData<List<AppItem>> = MediatorLiveData()
	val appsLiveData = AppsLiveData(scope)

	fun getMutedPackages(): LiveData<List<String>> {
		val liveData = MediatorLiveData<List<String>>()
		// Each call adds a new source on a fresh mediator; a null list is passed on as empty.
		liveData.addSource(mutedAppDao.getAllPackages()) {
			liveData.postValue(it ?: emptyList())
		}
		return liveData
	}

	fun setMuted(pkg: String, muted: Boolean) {
		if (muted)
			mutedAppDao.mute(MutedPackage(pkg))
		else
			mutedAppDao.unmute(pkg)
	}

	class MutedAppsObserver(
		private val repo: MutedAppRepository,
		private val data: LiveData<List<String>>
	): Observer<List<AppItem>> {
		private var list: List<AppItem>? = null
		/**
		 * One observer for data, so adding it again on a later change is accepted. Each pass posts
		 * fresh items, so a list adapter sees which switches changed.
		 */
		private val packagesObserver = Observer<List<String>> { packages ->
			repo.mutedApps.postValue(list?.map {
				AppItem(it.packageName, it.appName).apply { selected = packages?.contains(packageName) == true }
			})
		}

		override fun onChanged(o: List<AppItem>?) {
			list = o
			repo.mutedApps.addSource(data, packagesObserver)
			data.value?.let { packagesObserver.onChanged(it) }
		}
	}
}
