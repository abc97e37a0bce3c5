/*
 * Parses a string's HTML markup into a Spanned, using compact mode on Android N and later.
 */
package co.jalvanor.notimo.ui.adapter

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.toSpanned(): Spanned {
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(this)
    }
}
