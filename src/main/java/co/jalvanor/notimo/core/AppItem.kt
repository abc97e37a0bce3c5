package co.jalvanor.notimo.core

/**
 * Only selected is mutable; it holds the state an observer marks on the item.
 */
class AppItem (val packageName: String, val appName: String) {
  var selected = false
}
