/*
 * Exposes the installed apps, each marked muted or not, to a screen. A MutedAppRepository over the
 * database's muted-app DAO merges its list of apps with the muted packages into apps. All writes
 * run on Dispatchers.IO in viewModelScope, so they are cancelled along with the ViewModel.
 */
package co.jalvanor.notimo.ui.model

import android.app.Application
import android.arch.lifecycle.LiveData
import co.jalvanor.notimo.core.AppItem
import co.jalvanor.notimo.core.MutedAppRepository
import co.jalvanor.notimo.core.NotimoRoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The installed apps, each marked whether it is muted.
 */
class MutedAppsViewModel(application: Application) : BaseViewModel(application) {

    private val repository = MutedAppRepository(
        NotimoRoomDatabase.getDatabase(application, viewModelScope).mutedAppDao(), viewModelScope)

    val apps: LiveData<List<AppItem>> = repository.mutedApps

    init {
        // apps gets no values until this source is added. triggerUpdate(false) then loads the list
        // without system apps, which matches the starting value of systemShown.
        repository.mutedApps.addSource(repository.appsLiveData,
            MutedAppRepository.MutedAppsObserver(repository, repository.getMutedPackages()))
        repository.appsLiveData.triggerUpdate(false)
    }

    fun setAppMuted(pkg: String, muted: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        repository.setMuted(pkg, muted)
    }

    /** Whether system apps are listed. */
    var systemShown = false
        private set

    fun setShowSystem(show: Boolean) {
        // systemShown changes before the reload, so readers see the new choice while the list
        // loads.
        systemShown = show
        repository.appsLiveData.triggerUpdate(show)
    }

    fun muteAll() = setAllMuted(true)

    fun unmuteAll() = setAllMuted(false)

    /**
     * Only the listed apps whose state differs are written.
     */
    private fun setAllMuted(muted: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        // Reads the list that is current at that moment; before the first load it is null and
        // nothing is written. Items whose selected already equals muted are skipped, so muteAll
        // writes only the unselected ones.
        apps.value?.filter { it.selected != muted }?.forEach { repository.setMuted(it.packageName, muted) }
    }
}
