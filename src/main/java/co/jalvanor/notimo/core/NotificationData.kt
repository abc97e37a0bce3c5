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
	val highPriority: Boolean,
	val persistent: Boolean,
	val silent: Boolean
) {
	/**
	 * Mutable UI state, separate from the fixed notification fields.
	 */
	var selected: Boolean = false
}
