/*
 * A web help screen that extends the base allow-list with documentation hosts, shows the title,
 * and adds a feedback menu item.
 */
package co.jalvanor.notimo.ui

import android.view.Menu
import android.view.MenuItem
import app.feedback.Feedback
import co.jalvanor.notimo.R

class HelpActivity : BaseWebActivity() {

    /**
     * The documentation hosts, in both https and http form, come before the entries inherited from
     * the base class.
     */
    override fun getWhitelistedUrls(): List<String> {
        val list = arrayListOf("https://docs.example", "http://docs.example")
        list.addAll(super.getWhitelistedUrls())
        return list
    }

    override fun setupToolbar() {
        super.setupToolbar()
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_help, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The feedback item is not consumed here. Every selection, including this one, still
            // passes to the base handler below.
            R.id.action_feedback -> {
                Feedback.getDefault().sendFeedbackEmail(applicationContext)
                tracker.logAction("helpFeedbackClk")
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
