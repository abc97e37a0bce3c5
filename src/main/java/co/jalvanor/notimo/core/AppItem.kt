package co.jalvanor.notimo.core

/**
 * Only selected is mutable; it holds the state an observer marks on the shared item.
 */
class AppItem (val pkg: String, val appName: String) {
  var selected = false
}
