/*
 * Mutable holder pairing a package name with a time and a count.
 */
package co.jalvanor.notimo.core

data class UnreadTuple(var pkg: String, var time: Long, var count: Int)
