/*
 * Orders elements by appName after casting both arguments to AppItem.
 */
package co.jalvanor.notimo.core

import java.util.Comparator

class AppNameComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as AppItem).appName, (o2 as AppItem).appName)
    }
}
