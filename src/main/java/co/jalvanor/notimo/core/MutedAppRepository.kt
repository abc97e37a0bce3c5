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
		/**
		 * Each change adds data as a source again; MediatorLiveData rejects the same source with a
		 * different observer, so a second change throws.
		 */
		override fun onChanged(o: List<AppItem>?) {
			val list = o
			repo.mutedApps.addSource(data){packages ->
				if (packages != null) {
					for (s in packages) {
						// Only sets selected to true, never clears it, so packages that were
						// unmuted stay marked.
						list?.firstOrNull { it.pkg == s }?.selected = true
					}
				}
				repo.mutedApps.postValue(list)
			}
		}
	}
}
