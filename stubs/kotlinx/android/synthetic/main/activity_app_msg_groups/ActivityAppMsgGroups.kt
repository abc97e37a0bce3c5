// Stands in for the Kotlin Android Extensions accessors of layout activity_app_msg_groups (kotlinx.android.synthetic.main.activity_app_msg_groups).
package kotlinx.android.synthetic.main.activity_app_msg_groups

import android.app.Activity
import android.support.v7.widget.RecyclerView
import co.jalvanor.notimo.R

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
