/*
 * Shows a guide screen whose switch starts unchecked in onCreate and is turned on one second after
 * each resume. A CloseDialogsReceiver is registered in onCreate and removed in onDestroy. The
 * screen finishes when the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS or when the dismiss view
 * is tapped.
 */
package co.jalvanor.notimo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Switch

import co.jalvanor.notimo.R
import co.jalvanor.util.MainHandler

/**
 * Access guide screen. It closes itself when the system dialogs are closed.
 */
class AccessGuideActivity : BaseActivity() {

    /**
     * The Receiver that listens for the system dialogs being closed.
     */
    private var closeDialogsReceiver: CloseDialogsReceiver? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate, so the value is already in place while the base
        // onCreate runs.
        setupOnCreate = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_guide)
        val switchButton = findViewById(R.id.switch_button) as Switch
        switchButton.isChecked = false

        val context = this
        var dialogsReceiver: CloseDialogsReceiver? = closeDialogsReceiver
        // The null check registers only one receiver per instance, which matches the single
        // unregister in onDestroy.
        if (dialogsReceiver == null) {
            dialogsReceiver = CloseDialogsReceiver()
            closeDialogsReceiver = dialogsReceiver
            context.registerReceiver(closeDialogsReceiver,
                    IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }

        findViewById<View>(R.id.dismiss_pop)!!.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The switch is set on the main thread after a 1000 ms delay, so it is seen unchecked
        // first and then turning on.
        MainHandler.postDelayed(Runnable {
            val switchButton =
                    findViewById(R.id.switch_button) as Switch
            switchButton.isChecked = true
        }, 1000L)
    }

    override fun onDestroy() {
        super.onDestroy()
        val context = this
        if (closeDialogsReceiver != null) {
            context.unregisterReceiver(closeDialogsReceiver)
        }
    }


    /**
     * Finishes this activity when the system dialogs are closed.
     */
    private inner class CloseDialogsReceiver : BroadcastReceiver() {

        /**
         * As an inner class it calls finish on the enclosing activity, and it acts only on the
         * close-dialogs action.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
                finish()
            }
        }
    }
}
