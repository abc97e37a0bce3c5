// Stands in for the Kotlin Android Extensions accessors of layout activity_muted_apps (kotlinx.android.synthetic.main.activity_muted_apps).
package kotlinx.android.synthetic.main.activity_muted_apps

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ProgressBar
import co.jalvanor.notimo.R

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.loading: ProgressBar get() = findViewById(R.id.loading)
