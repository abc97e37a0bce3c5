/*
 * Orders app items for display: items with an empty name sort first, then selected items ahead of
 * unselected ones, then the rest by name using the default locale's collation.
 */
package co.jalvanor.notimo.ui

import android.text.TextUtils
import co.jalvanor.notimo.core.AppItem
import java.text.Collator
import java.util.Comparator

object AppSorter {

    val appComparator = Comparator<AppItem> { lhs, rhs ->
        AppSorter.compareApps(lhs, rhs)
    }

    private fun compareApps(lhs: AppItem, rhs: AppItem): Int {

        val lhsIsEmpty = TextUtils.isEmpty(lhs.appName)
        val rhsIsEmpty = TextUtils.isEmpty(rhs.appName)
        if (lhsIsEmpty && rhsIsEmpty) return 0
        if (lhsIsEmpty) return -1
        if (rhsIsEmpty) return +1

        if (lhs.selected && !rhs.selected) {
            return -1
        }
        if (rhs.selected && !lhs.selected) {
            return 1
        }

        return collator.compare(lhs.appName, rhs.appName)
    }

    /**
     * Secondary strength ignores case but keeps accents, so "mail" and "Mail" compare equal while
     * "é" and "e" do not.
     */
    private val collator = Collator.getInstance().apply {
        strength = Collator.SECONDARY
    }
}
