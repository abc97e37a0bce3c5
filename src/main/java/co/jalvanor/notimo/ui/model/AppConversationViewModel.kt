/*
 * View model for one conversation, picked out by package and title. It opens the Room database in
 * init and exposes the conversation's rows as LiveData, converted to NotificationData by
 * ConversationMessageMapper whenever the query emits. Both delete methods run on the IO
 * dispatcher, calling NotiScheduler first and then the repository.
 */
package co.jalvanor.notimo.ui.model

import android.app.Application
import android.arch.core.util.Function
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Transformations
import co.jalvanor.notimo.core.MessageRepository
import co.jalvanor.notimo.core.NotificationData
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.NotimoRoomDatabase
import co.jalvanor.notimo.core.buildRecord
import co.jalvanor.notimo.core.service.NotiScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppConversationViewModel(
    application: Application,
    val pkg: String,
    val title: String
) : BaseViewModel(application) {

    private val repository: MessageRepository

    init {
        val messageDao = NotimoRoomDatabase.getDatabase(application, viewModelScope).messageDao()
        repository =
            MessageRepository(
                messageDao
            )
    }

    /**
     * Must stay below the init block: initializers run in textual order, so repository has to be
     * assigned before this line reads it.
     */
    val conversationLiveData: LiveData<List<NotificationData>> =
        Transformations.map(repository.messageDao.getByPackageAndTitle(pkg, title), ConversationMessageMapper)

    object ConversationMessageMapper : Function<List<NotificationEntity>, List<NotificationData>> {
        override fun apply(messages: List<NotificationEntity>): List<NotificationData> {
            val conversationMessages = mutableListOf<NotificationData>()

            // Keeps the source order; an empty list maps to an empty list.
            messages.forEach { message ->
                val messageRecord = message.buildRecord(false)
                conversationMessages.add(messageRecord)
            }

            return conversationMessages
        }
    }

    /**
     * Deletes all messages of this conversation
     */
    fun deleteAppConversation() = viewModelScope.launch(Dispatchers.IO) {
        // The scheduler call finishes before the rows are deleted, because both run in sequence in
        // one coroutine.
        NotiScheduler.removeByPackageAndTitle(pkg, title)
        repository.deleteByPackageAndTitle(pkg, title)
    }

    fun deleteMessages(uuids: List<String>) = viewModelScope.launch(Dispatchers.IO) {
        NotiScheduler.removeNotifications(uuids)
        repository.deleteByUuids(uuids)
    }
}
