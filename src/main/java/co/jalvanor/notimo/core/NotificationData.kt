package co.jalvanor.notimo.core

/**
 * NotificationData
 */
class NotificationData private constructor(
	val pkg: String,
	val title: CharSequence,
	val des: String,
	val timestamp: Long,
	val uuid: String,
	val highPriority: Boolean,
	val persistent: Boolean,
	val silent: Boolean
) {
	/**
	 * Mutable UI state, separate from the fixed notification fields.
	 */
	var selected: Boolean = false
}
