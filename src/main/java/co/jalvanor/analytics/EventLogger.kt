/*
 * Wraps Firebase Analytics behind a lazily created singleton whose enable flags are fixed by the
 * first getDefault call. Callers assign the analytics field before use; while it is null, no event
 * reaches Firebase. trackScreen and trackScreenLife share currentScreen and screenStartTime:
 * opening a new screen first closes the previous one and reports how long it was shown. Both
 * methods are synchronized on the instance, so the two fields change together.
 */
package co.jalvanor.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

class EventLogger private constructor(val analyticsEnabled: Boolean, val debugEnabled: Boolean) {
    companion object {
        @Volatile private var INSTANCE: EventLogger? = null

        /**
         * The arguments only matter on the call that creates the instance; later calls return the
         * existing logger whatever they pass.
         */
        fun getDefault(analyticsEnabled: Boolean = true, debugEnabled: Boolean = true): EventLogger {
            if (INSTANCE == null) {
                initializeInstance(analyticsEnabled, debugEnabled)
            }
            return INSTANCE!!
        }

        private fun initializeInstance(analyticsEnabled: Boolean, debugEnabled: Boolean) {
            synchronized(this) {
                if (INSTANCE == null) {
                    INSTANCE = EventLogger(analyticsEnabled, debugEnabled)
                }
            }

        }
    }

    var application: Application? = null
    var prefs: SharedPreferences? = null
    var analytics: FirebaseAnalytics? = null

    private var screenStartTime = 0L
    private var currentScreen: String? = null
    private val loggingEnabled = false

    private var paused = false

    // flags: bit 1 sends the event to Firebase Analytics
    fun logEvent(event: String, category: String?, flags: Int = 7) {
        var itemName: String? = null
        var value: Int? = null

        //Logging
        if (loggingEnabled) {
            Log.d(
                "EventLogger", "Log event: name="
                    + event + ", category:" + category + ", item:" + itemName + ", value=" + value
            )
        }

        //Analytics
        if (analyticsEnabled && (flags and 1 != 0)) {
            // Reached only when flags has its lowest bit set; the default 7 has it, while 0 or 6
            // would skip Firebase.
            val analytics = this.analytics

            if (analytics != null) {
                val bundle = Bundle()

                // A null or empty category is left out of the bundle rather than sent as an empty
                // parameter.
                if (!TextUtils.isEmpty(category)) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                }
                if (!itemName.isNullOrEmpty()) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                }

                analytics.logEvent(event, bundle)
            }
        }
    }

    fun setUserProperty(key: String, value: String) {
        if (loggingEnabled) {
            Log.d(
                "EventLogger", "Log event: user property, key=" + key + ", value=" + value
            )
        }
        if (!analyticsEnabled) {
            return
        }
        val analytics = this.analytics
        analytics?.setUserProperty(key, value)
    }


    @Synchronized
    fun trackScreen(activity: Context, screenName: String) {

        if (loggingEnabled) {
            Log.d("EventLogger", "Log event: screen, screen:" + screenName)
        }

        if (!analyticsEnabled) {
            return
        }

        // A nonzero start time means a screen is still open, so its life is reported before
        // currentScreen is overwritten; the monitor is reentrant, so this nested synchronized call
        // does not block.
        if (screenStartTime != 0L) {
            trackScreenLife(activity, currentScreen)
        }

        currentScreen = screenName
        screenStartTime = System.currentTimeMillis()

        val analytics = this.analytics
        if (analytics != null) {
            val bundle = Bundle()
            // Keeps the last non-empty dot-separated segment, capped at 36 characters:
            // "com.example.ui.MainActivity" becomes "MainActivity". A name with no non-empty
            // segment, such as "..", makes last throw NoSuchElementException.
            var itemName = screenName.split(".").last { it.isNotEmpty() }
            if (itemName.length > 36) {
                itemName = itemName.substring(0, 36)
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen")
            analytics.logEvent("screen", bundle)
        }
    }

    @Synchronized
    fun trackScreenLife(activity: Context, screenName: String?) {
        // A null name falls back to the activity's simple class name, which only matches if
        // trackScreen was given that same name.
        val name = screenName ?: activity.javaClass.simpleName
        if (TextUtils.equals(name, currentScreen)) {

            // Only durations from 1 to 1,800,000 ms pass the check below, so a screen left open
            // longer is dropped.
            val duration = System.currentTimeMillis() - screenStartTime

            // Only durations up to 30 minutes are reported
            if (duration > 0 && duration <= 1000 * 60 * 30) {

                if (loggingEnabled) {
                    Log.d(
                        "EventLogger",
                        "Log event: screen life, screen=" + name + ", duration=" + duration
                    )
                }

                if (analyticsEnabled && duration > 0) {

                    val analytics = this.analytics
                    if (analytics != null) {
                        val bundle = Bundle()
                        var itemName = name.split(".").last { it.isNotEmpty() }
                        if (itemName.length > 36) {
                            itemName = itemName.substring(0, 36)
                        }
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen_life")
                        analytics.logEvent("screen", bundle)
                    }
                }
            }

            // The reset runs for any matching name, even when the duration fell outside the
            // window, so the same screen is never reported twice.
            screenStartTime = 0
            currentScreen = null
        }
    }

    fun logAction(category: String) {
        // Uses event name "action" with the default flags, so it reaches Firebase whenever
        // analytics is enabled.
        this.logEvent("action", category)
    }

}
