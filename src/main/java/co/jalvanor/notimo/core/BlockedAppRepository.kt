/*
 * Forwards blocking and unblocking to BlockedAppDao. Each DAO call runs synchronously on the
 * caller's thread.
 */
package co.jalvanor.notimo.core

import android.arch.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope

class BlockedAppRepository(val blockedAppDao: BlockedAppDao, scope: CoroutineScope) {
	private val appsData : MediatorLiveData<List<AppItem>> = MediatorLiveData()
	private val appsLiveData = AppsLiveData(scope)

	fun insert(item: PackageKey) {
		blockedAppDao.block(item)
	}

	fun delete(pkg: String) {
		blockedAppDao.unblock(pkg)
	}
}
