/*
 * Holds one notification's fields. All of them are fixed except selected, which starts false.
 */
package co.jalvanor.notimo.core

/**
 * NotificationData
 */
class NotificationData(
	val packageName: String,
	val title: CharSequence,
	val description: String,
	val timestamp: Long,
	val uuid: String,
	val read: Boolean,
	val archived: Boolean,
	val muted: Boolean
) {
	var selected: Boolean = false
}
