/*
 * Shows the about screen: onCreate fills in the version line, the options menu adds a privacy
 * entry, and onClick maps view ids to an email, a share, a market page or a web page. Each handled
 * action starts first and then logs its own key through tracker, so actions that do the same thing
 * still leave different log entries. Outside pages are opened as ACTION_VIEW intents through
 * AndroidUtil.startActivitySafely.
 */
package co.jalvanor.notimo.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import app.feedback.Feedback
import co.jalvanor.notimo.R
import co.jalvanor.util.AndroidUtil

class AboutActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val version = findViewById(R.id.text_version) as TextView
        // The about_version format gets two arguments, the app name and then the version name read
        // at runtime, so the text follows the installed build.
        version.text = getString(R.string.about_version, getString(R.string.app_name), AndroidUtil.getAppVersionName(this))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_about, menu)
        // The menu is inflated first and the base result is returned, so the base class decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null id, which matches no case and falls through to the base
        // handler.
        return when (item?.itemId) {
            R.id.action_privacy -> {
                // Open the privacy policy file of the github community
                val url = Uri.parse(getString(R.string.github_community_base) + "/privacy.md")
                AndroidUtil.startActivitySafely(this, Intent(Intent.ACTION_VIEW, url))
                tracker.logAction("aboutPrivacyClk")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * This is a public method whose only parameter is a View, which is the form a layout onClick
     * attribute needs; ids that are not listed do nothing.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.about_feedback ->{
                Feedback.getDefault().sendFeedbackEmail(applicationContext)

                tracker.logAction("aboutFeedbackClk")
            }
            R.id.about_rate_review -> {
                AppNavigator.openMarketPage(this, packageName)
                tracker.logAction("aboutRateClk")
            }
            R.id.app_logo -> {
                // The logo opens the same market page as the rate entry but logs a different key.
                AppNavigator.openMarketPage(this, packageName)
                tracker.logAction("aboutLogoClk")
            }
            R.id.about_share -> {
                Feedback.getDefault().shareApp(applicationContext,getString(R.string.share_short_link))
                tracker.logAction("aboutShareClk")
            }
            R.id.about_test -> {
                // The package name is appended at runtime, so the testing page matches the
                // installed application id.
                val url = Uri.parse("https://play.google.com/apps/testing/"+ packageName)
                AndroidUtil.startActivitySafely(this, Intent(Intent.ACTION_VIEW, url))
                tracker.logAction("aboutBetaClk")
            }
            R.id.about_translate -> {
                val url = Uri.parse(getString(R.string.github_community_base) + "/README.md")
                AndroidUtil.startActivitySafely(this, Intent(Intent.ACTION_VIEW, url))
                tracker.logAction("aboutTranslateClk")
            }
            R.id.about_thanks -> {
                val url = Uri.parse(getString(R.string.github_community_base) + "/special.thanks.md")
                AndroidUtil.startActivitySafely(this, Intent(Intent.ACTION_VIEW, url))
                tracker.logAction("aboutThanksClk")
            }
            else -> null
        }
    }

}
