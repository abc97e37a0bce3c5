/*
 * Gives every view model a coroutine scope that runs on the main thread. Its one job is cancelled
 * in onCleared, which stops all work launched through viewModelScope.
 */
package co.jalvanor.notimo.ui.model

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    private val viewModelJob = Job()

    val viewModelScope = CoroutineScope(viewModelJob + Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }
}
