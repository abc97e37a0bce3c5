/*
 * Room row of blockedApps. Its only column, packageName, is the primary key.
 */
package co.jalvanor.notimo.core

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "blockedApps")
class PackageKey (
	@PrimaryKey@ColumnInfo(name = "packageName")
	@JvmField val pkg: String
)
