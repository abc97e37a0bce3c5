package co.jalvanor.notimo.core

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

/**
 * NotificationEntity, for Room
 */

@Entity(tableName = "notifications",
	indices = [
		Index(value=["packageName","uuid"],unique = true),
		Index("timestamp"),
		Index("uuid"),
		Index("packageName")
	]
)
class NotificationEntity (
		val timestamp: Long,
		val kind: Int,
		val category: Int,
		val priority: Int,
		@ColumnInfo(name = "packageName")
		val pkg: String,
		val title: String,
		@ColumnInfo(name = "description")
		val des: String,
		val uuid: String
) {

	/**
	 * Null before insert, so Room assigns the row id.
	 */
	@PrimaryKey(autoGenerate = true)
	var rowId: Long? = null

	companion object
}
