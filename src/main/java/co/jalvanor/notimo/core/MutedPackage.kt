/*
 * Room row of mutedApps. The package name, stored as packageName, is the primary key.
 */
package co.jalvanor.notimo.core

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "mutedApps")
class MutedPackage (
	@PrimaryKey@ColumnInfo(name = "packageName")
	val pkg: String
)
