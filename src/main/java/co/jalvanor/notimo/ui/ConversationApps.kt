/*
 * On first access, loads the lines of the "conversation" asset into a list of strings, one entry
 * per line, and caches it.
 */
package co.jalvanor.notimo.ui

import co.jalvanor.notimo.appContext

val conversationApps: List<String> by lazy { readConversationList() }

private fun readConversationList(): List<String> {
    return appContext
            .assets
            .open("conversation")
            .bufferedReader()
            .useLines { it.toCollection(ArrayList<String>()) }
            .toList()
}
