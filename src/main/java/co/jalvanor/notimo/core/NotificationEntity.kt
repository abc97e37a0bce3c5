/*
 * Room row of the notifications table. The unique (packageName, uuid) index lets a uuid repeat
 * across packages but not within one package. The other indices cover lookups by timestamp, uuid
 * and package. read, archived and favorite are stored as Int.
 */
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
		@JvmField val timestamp: Long,
		@JvmField val read: Int,
		@JvmField val archived: Int,
		@JvmField val favorite: Int,
		@ColumnInfo(name = "packageName")
		@JvmField val packageName: String,
		@JvmField val title: String,
		@ColumnInfo(name = "description")
		@JvmField val description: String,
		@JvmField val uuid: String
) {

	/**
	 * Starts null, so SQLite assigns the value when the row is inserted.
	 */
	@PrimaryKey(autoGenerate = true)
	@JvmField var rowId: Long? = null

	companion object
}
