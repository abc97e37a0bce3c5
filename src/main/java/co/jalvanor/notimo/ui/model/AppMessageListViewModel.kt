package co.jalvanor.notimo.ui.model

import android.app.Application
import android.arch.core.util.Function
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Transformations
import co.jalvanor.notimo.core.BlockedAppRepository
import co.jalvanor.notimo.core.MessageRepository
import co.jalvanor.notimo.core.MutedAppRepository
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.NotimoRoomDatabase
import co.jalvanor.notimo.core.buildRecord
import co.jalvanor.notimo.core.service.NotiScheduler
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppMessageListViewModel(
    application: Application, val pkg: String
) : BaseViewModel(application) {

    val repository: MessageRepository
    private val muteRepository: MutedAppRepository
    private val blockRepository: BlockedAppRepository

    init {
        val database = NotimoRoomDatabase.getDatabase(application, viewModelScope)
        repository = MessageRepository(database.messageDao())
        muteRepository = MutedAppRepository(
            database.mutedAppDao(),
            viewModelScope
        )

        blockRepository = BlockedAppRepository(
            database.blockedAppDao(),
            viewModelScope
        )
    }

    val packageName get() = pkg

    /**
     * One row per conversation title of the package, newest first.
     */
    val conversations: LiveData<List<NotificationData>> =
        Transformations.map(repository.messageDao.getByPackage(pkg), MessageMapper)

    object MessageMapper : Function<List<NotificationEntity>, List<NotificationData>> {
        override fun apply(messages: List<NotificationEntity>): List<NotificationData> {
            val conversationMessages = mutableListOf<NotificationData>()

            messages.forEach { message ->
                val messageRecord = message.buildRecord(false)
                conversationMessages.add(messageRecord)
            }

            return conversationMessages
        }
    }

    /**
     * Same mapping as MessageMapper: one record per entity, with order kept.
     */
    object MessageListMapper : Function<List<NotificationEntity>, List<NotificationData>> {
        override fun apply(messages: List<NotificationEntity>): List<NotificationData> {
            val conversationMessages = mutableListOf<NotificationData>()

            messages.forEach { message ->
                val messageRecord = message.buildRecord(false)
                conversationMessages.add(messageRecord)
            }

            return conversationMessages
        }
    }

    /**
     * The pkg parameter shadows the class property, so this can mute any package, not only this
     * list's app.
     */
    fun muteApp(pkg: String, mute: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        muteRepository.setMuted(pkg, mute)
    }

    /**
     * Uses the pkg argument, not the property, and the same shadowing applies here.
     */
    fun archiveApp(pkg: String, archive: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        repository.setArchive(pkg, archive)
    }

    /**
     * Deletes all messages from this Class' Application
     */
    fun deleteAppMessages() = viewModelScope.launch(Dispatchers.IO) {
        // Scheduled notifications are cleared first, and then every stored message of the package
        // is removed.
        NotiScheduler.removeByPackage(pkg)
        repository.clearPackage(pkg)
    }

    /**
     * Deletes the conversations with the given titles from this Class' Application
     */
    fun deleteAppConversations(titles: List<String>) = viewModelScope.launch(Dispatchers.IO) {
        // Scheduled notifications for these titles are removed before their rows are deleted, so
        // the two stay in step.
        NotiScheduler.removeByPackageAndTitles(pkg, titles)
        repository.deleteByPackageAndTitles(pkg, titles)
    }

    fun deleteMessages(uuids: List<String>) = viewModelScope.launch(Dispatchers.IO) {
        NotiScheduler.removeNotifications(uuids)
        repository.deleteByUuids(uuids)
    }

    // Marks the app's messages as read after a delay of one second
    fun updateAllMessagesOfAppToRead() = viewModelScope.launch(Dispatchers.IO) {
        // A new Timer is made on every call and cancelled once its one update has run, so its
        // thread ends. The timer thread is outside viewModelScope, so the update still runs after
        // the view model is cleared.
        val markReadTimer = Timer()
        markReadTimer.schedule(object : TimerTask() {
            override fun run() {
                repository.updateAllMessagesOfAppToRead(pkg)
                markReadTimer.cancel()
            }

        }, 1000)
    }

}
