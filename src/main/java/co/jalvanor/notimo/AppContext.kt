package co.jalvanor.notimo

import android.content.Context

/**
 * The application context, set by EasyApp on create.
 */
object AppContext {
    /**
     * Reading before setAppContext has run throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun setAppContext(context: Context) {
        this.context = context
    }

    fun getAppContext(): Context = context
}

val appContext: Context
    get() = AppContext.getAppContext()
