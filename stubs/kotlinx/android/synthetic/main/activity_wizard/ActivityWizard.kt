// Stands in for the Kotlin Android Extensions accessors of layout activity_wizard (kotlinx.android.synthetic.main.activity_wizard).
package kotlinx.android.synthetic.main.activity_wizard

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.Toolbar
import co.jalvanor.notimo.R

/**
 * Uncached lookup, unlike the plugin's activity accessors.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.container: ViewPager get() = findViewById(R.id.container)
val Activity.fab: Button get() = findViewById(R.id.fab)
