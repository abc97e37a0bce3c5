package co.jalvanor.notimo.prefs

import android.preference.PreferenceManager
import co.jalvanor.notimo.appContext

@Suppress("DEPRECATION")
/**
 * Holds the default shared preferences, created on first use.
 */
object PrefsHolder {
  val sp by lazy {PreferenceManager.getDefaultSharedPreferences(appContext)}
}
