// Stands in for the Kotlin Android Extensions accessors of layout fragment_wizard (kotlinx.android.synthetic.main.fragment_wizard.view).
package kotlinx.android.synthetic.main.fragment_wizard.view

import android.view.View
import android.widget.TextView
import co.jalvanor.notimo.R

val View.section_label: TextView get() = findViewById(R.id.section_label)
