/*
 * Setup screen that pages through three placeholder sections and asks for notification access. The
 * floating button opens the system notification access settings and schedules an access guide 600
 * ms later. Each time the screen resumes, it finishes itself once access has been granted.
 */
package co.jalvanor.notimo.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.jalvanor.notimo.R
import co.jalvanor.util.MainHandler
import co.jalvanor.util.NotifyUtils
import kotlinx.android.synthetic.main.activity_wizard.*
import kotlinx.android.synthetic.main.fragment_wizard.view.*

class WizardActivity : AppCompatActivity() {
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        setSupportActionBar(toolbar)

        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        container.adapter = sectionsPagerAdapter

        fab.setOnClickListener { view ->
            if (!NotifyUtils.hasNotificationAccess(view.context, packageName)) {
                // The guide is posted with a delay before the settings are opened, so it starts
                // only after the settings request has been made.
                MainHandler.postDelayed(Runnable {
                    AppNavigator.openAccessGuide(this@WizardActivity)
                }, 600)

                AppNavigator.openNotificationAccessSettings(view.context)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Coming back from system settings with access granted ends the wizard.
        if (NotifyUtils.hasNotificationAccess(this@WizardActivity, packageName)) {
            finish()
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class SectionFragment : Fragment() {

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
            var rootView = inflater.inflate(R.layout.fragment_wizard, container, false)
            // Shows the section number that SectionsPagerAdapter.getItem stored in the arguments.
            rootView.section_label.text = getString(R.string.section_format, arguments?.getInt(ARG_SECTION_NUMBER))
            return rootView
        }

        companion object {
            /**
             * The fragment argument representing the section number for a fragment.
             */
            val ARG_SECTION_NUMBER = "section_number"
        }
    }

    // FragmentPagerAdapter keeps created fragments in the fragment manager. It asks getItem only
    // for a page whose fragment does not exist yet.
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a SectionFragment.
            val fragment = SectionFragment()
            val args = Bundle()
            // Stored 1-based: page position 0 becomes section 1, and position 2 becomes section 3.
            args.putInt(SectionFragment.ARG_SECTION_NUMBER, position + 1)
            fragment.arguments = args
            return fragment
        }

        // Show 3 total pages.
        override fun getCount(): Int = 3
    }
}
