// Stands in for the Kotlin Android Extensions accessors of layout activity_home (kotlinx.android.synthetic.main.activity_home).
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toolbar
import co.jalvanor.notimo.R
import com.miguelcatalan.materialsearchview.MaterialSearchView

/**
 * Each access here calls findViewById afresh, unlike the synthetic accessors, which cache the
 * views they find.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.search_view: MaterialSearchView get() = findViewById(R.id.search_view)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.loading: ProgressBar get() = findViewById(R.id.loading)
val Activity.emptyView: TextView get() = findViewById(R.id.emptyView)
