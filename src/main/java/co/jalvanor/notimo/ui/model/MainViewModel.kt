/*
 * Supplies a notification list and per-app actions. Like ArchivedViewModel, it opens the Room
 * database in init and wraps its DAOs in message, mute and block repositories tied to
 * viewModelScope. getMessages joins the message query and the muted-packages list in a
 * MediatorLiveData, and a change in either source reruns combineMessageLists on both current
 * values. Action methods launch repository writes on Dispatchers.IO and return the Job, so callers
 * can wait on it or cancel it. Clearing the view model cancels them all.
 */
package co.jalvanor.notimo.ui.model

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import co.jalvanor.notimo.core.BlockedAppRepository
import co.jalvanor.notimo.core.MessageRepository
import co.jalvanor.notimo.core.MutedAppRepository
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.NotimoRoomDatabase
import co.jalvanor.notimo.core.PackageKey
import co.jalvanor.notimo.core.buildRecord
import co.jalvanor.notimo.core.service.NotiScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : BaseViewModel(application) {

    val archiveRepository: MessageRepository
    val muteRepository : MutedAppRepository
    private val blockRepository : BlockedAppRepository

    init {
        val notimoDB = NotimoRoomDatabase.getDatabase(application, viewModelScope)
        archiveRepository = MessageRepository(notimoDB.messageDao())
        muteRepository = MutedAppRepository(notimoDB.mutedAppDao(), viewModelScope)
        blockRepository = BlockedAppRepository(notimoDB.blockedAppDao(), viewModelScope)
    }

    //listeners
    class MainReadStateMergeObserver(private val model: MainViewModel,
                                     private val merged: MediatorLiveData<List<NotificationData>>,
                                     private val data:LiveData<List<NotificationEntity>>,
                                     private val muted:LiveData<List<String>>):Observer<Any?>{
        override fun onChanged(t: Any?) {
            merged.value = MainViewModel.combineMessageLists(data,muted)
        }
    }
    class MainMergeObserver(private val model: MainViewModel,
                            private val merged: MediatorLiveData<List<NotificationData>>,
                            private val data:LiveData<List<NotificationEntity>>,
                            private val muted:LiveData<List<String>>):Observer<Any?>{
        override fun onChanged(t: Any?) {
            merged.value = MainViewModel.combineMessageLists(data,muted)
        }
    }

    //only for expose
    companion object {
        /**
         * These accessors let code outside the class reach the repositories, including the private
         * blockRepository.
         */
        fun getArchiveRepository(mainViewModel:MainViewModel):MessageRepository{
            return mainViewModel.archiveRepository
        }
        fun getBlockRepository(mainViewModel: MainViewModel):BlockedAppRepository{
            return mainViewModel.blockRepository
        }
        fun getMuteRepository(mainViewModel: MainViewModel):MutedAppRepository{
            return mainViewModel.muteRepository
        }
        /**
         * Returns an empty list until both sources hold a value; each entity is paired with
         * whether its package name is among the muted packages.
         */
        fun combineMessageLists(messagesData:LiveData<List<NotificationEntity>>,mutedData:LiveData<List<String>>):List<NotificationData>{
            val messages = messagesData.value
            val mutedPackages = mutedData.value
            return if (messages != null && mutedPackages != null) {
                // Order follows the message list. For example, entities from packages a and b with
                // muted list [b] give records built with false for a and true for b.
                messages.map { it.buildRecord(mutedPackages.contains(it.packageName)) }
            } else {
                emptyList()
            }
        }
    }

    /**
     * Home's rows: one per app with rows not archived, each marked with whether the app is muted.
     */
    fun getMessages(): LiveData<List<NotificationData>> {
        val data = archiveRepository.messageDao.getRecent(0)
        val muted = muteRepository.getMutedPackages()
        // Each call builds a new mediator over a new DAO query, so repeated calls give separate
        // streams.
        val merged = MediatorLiveData<List<NotificationData>>()
        // Registering both sources makes the merged list update when either changes. Sources are
        // observed only while the mediator is active, and it emits an empty list until both have
        // values.
        merged.addSource(data, MainReadStateMergeObserver(this, merged, data, muted))
        merged.addSource(muted, MainMergeObserver(this, merged, data, muted))
        return merged
    }

    //coroutines
    fun archiveAppMessages(pkg: String): Job {
        // setArchive runs on the IO dispatcher, and the returned Job lets the caller wait for the
        // write to finish.
        return viewModelScope.launch(Dispatchers.IO) {
            archiveRepository.setArchive(pkg, true)
        }
    }
    fun muteApp(pkg: String,isMute:Boolean): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            muteRepository.setMuted(pkg,isMute)
        }
    }
    fun blockApp(pkg: String, block: Boolean) = viewModelScope.launch(Dispatchers.IO) { blockAppCoroutine(pkg, block) }
    fun deleteAppMessages(pkg: String) = viewModelScope.launch(Dispatchers.IO) { mainDeleteAppMessagesCoroutine(pkg) }
    fun updateAllMessagesRead() = viewModelScope.launch(Dispatchers.IO) { updateAllMessagesReadCoroutine() }
    private fun blockAppCoroutine(packageName:String,block:Boolean){
        // Blocking inserts a PackageKey for the package, while unblocking deletes by the plain
        // package name.
        if (block){
            blockRepository.insert(PackageKey(packageName))
        }else{
            blockRepository.delete(packageName)
        }
    }
    private fun mainDeleteAppMessagesCoroutine(packageName: String) {
        // Same order as in ArchivedViewModel: the package's scheduled entries go first, then its
        // stored messages.
        NotiScheduler.removeByPackage(packageName)
        archiveRepository.clearPackage(packageName)
    }
    private fun updateAllMessagesReadCoroutine(){
        // Acts on every stored message, not on a single package.
        archiveRepository.markAllRead()
    }
}
