/*
 * Base activity for the app's screens. During creation it shows an up arrow on the action bar
 * unless setupOnCreate was cleared first. It reports each screen's show and hide to the default
 * event logger under the class's simple name, and turns the home button into a back press.
 */
package co.jalvanor.notimo.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import co.jalvanor.analytics.EventLogger

abstract class BaseActivity : AppCompatActivity() {
    val tracker = EventLogger.getDefault()

    /**
     * To skip the toolbar setup here, this must be false before super.onCreate runs. A subclass
     * can then call setupToolbar itself.
     */
    var setupOnCreate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (setupOnCreate) {
            setupToolbar()
        }
    }

    open fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        tracker.trackScreen(this, javaClass.simpleName)
        super.onResume()
    }

    override fun onPause() {
        tracker.trackScreenLife(this, javaClass.simpleName)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The up arrow acts like the back key and consumes the event, so subclasses that
                // override this must call super to keep it.
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
