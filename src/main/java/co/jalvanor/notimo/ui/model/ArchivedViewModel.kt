/*
 * Gives a screen LiveData of notifications and app actions. In init it opens the Room database and
 * wraps its message, muted-app and blocked-app DAOs in repositories tied to viewModelScope. Reads
 * come as LiveData straight from the message DAO and the mute repository. The two merge observers
 * rebuild one list through combineMessageLists whenever either source changes. Mute, unarchive and
 * delete run on Dispatchers.IO inside viewModelScope, so clearing the view model cancels any that
 * are still pending.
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
import co.jalvanor.notimo.core.buildRecord
import co.jalvanor.notimo.core.service.NotiScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ArchivedViewModel(application: Application) : BaseViewModel(application) {

    val archiveRepository: MessageRepository
    val muteRepository : MutedAppRepository
    private val blockRepository : BlockedAppRepository

    init {
        // The database is given viewModelScope, the same scope whose job BaseViewModel cancels in
        // onCleared.
        val notimoDB = NotimoRoomDatabase.getDatabase(application, viewModelScope)
        archiveRepository = MessageRepository(notimoDB.messageDao())
        muteRepository = MutedAppRepository(notimoDB.mutedAppDao(), viewModelScope)
        blockRepository = BlockedAppRepository(notimoDB.blockedAppDao(), viewModelScope)
    }

    /**
     * Both observers ignore the value t they receive and rebuild from the current values of data
     * and muted, so either one can be attached to either source.
     */
    class ArchivedMergeObserver(private val model: ArchivedViewModel,
                                private val merged:MediatorLiveData<List<NotificationData>?>,
                                private val data:LiveData<List<NotificationEntity>>,
                                private val muted:LiveData<List<String>>):Observer<Any?>{
        override fun onChanged(t: Any?) {
            merged.value = combineMessageLists(data,muted)
        }
    }
    class ReadStateMergeObserver(private val model: ArchivedViewModel,
                                 private val merged:MediatorLiveData<List<NotificationData>?>,
                                 private val data:LiveData<List<NotificationEntity>>,
                                 private val muted:LiveData<List<String>>):Observer<Any?>{
        override fun onChanged(t: Any?) {
            merged.value = combineMessageLists(data,muted)
        }
    }
    companion object {
        fun combineMessageLists(messagesData:LiveData<List<NotificationEntity>>,mutedData:LiveData<List<String>>):List<NotificationData>{
            val messages = messagesData.value
            val mutedPackages = mutedData.value
            // A list is built only once both sources have a value, so a partial list is never
            // shown. For example, messages loaded while the muted list is still null gives an
            // empty list.
            return if (messages != null && mutedPackages != null) {
                // contains scans the muted list once per message, so the work grows with messages
                // times muted packages.
                messages.map { it.buildRecord(mutedPackages.contains(it.packageName)) }
            } else {
                emptyList()
            }
        }
    }

    /**
     * Passes 1 to getRecent, where MainViewModel passes 0 for its list.
     */
    fun getArchivedMessages(): LiveData<List<NotificationEntity>> = archiveRepository.messageDao.getRecent(1)
    fun getMutedPackages(): LiveData<List<String>> = muteRepository.getMutedPackages()
    fun muteApp(packageName: String, mute: Boolean) = viewModelScope.launch(Dispatchers.IO) { muteAppCoroutine(packageName, mute) }
    fun unarchiveApp(packageName: String) = viewModelScope.launch(Dispatchers.IO) { unarchiveAppMessagesCoroutine(packageName) }
    fun deleteAppMessages(packageName: String) = viewModelScope.launch(Dispatchers.IO) { deleteAppMessagesCoroutine(packageName) }

    private fun muteAppCoroutine(packageName:String,isMuted:Boolean){
        muteRepository.setMuted(packageName,isMuted)
    }

    private fun unarchiveAppMessagesCoroutine(packageName: String) {
        archiveRepository.setArchive(packageName, false)
    }

    /**
     * The package's scheduled entries in NotiScheduler are removed before its stored messages are
     * cleared.
     */
    private fun deleteAppMessagesCoroutine(packageName: String) {
        NotiScheduler.removeByPackage(packageName)
        archiveRepository.clearPackage(packageName)
    }
}
