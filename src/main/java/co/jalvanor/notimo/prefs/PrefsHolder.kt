package co.jalvanor.notimo.prefs

import android.preference.PreferenceManager
import co.jalvanor.notimo.appContext

@Suppress("DEPRECATION")
/**
 * Holds the default shared preferences, created on first use.
 */
object PrefsHolder {
  /**
   * Keeping the Lazy itself lets the delegate below build the preferences once, on first read of
   * sp.
   */
  private val spLazy = lazy {PreferenceManager.getDefaultSharedPreferences(appContext)}
  val sp by spLazy
}
