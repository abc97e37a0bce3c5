/*
 * Room access to the blockedApps table, which adds or removes one row per package name.
 */
package co.jalvanor.notimo.core

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface BlockedAppDao {
	/**
	 * Uses the default abort strategy, so blocking a package that is already blocked fails on the
	 * primary key.
	 */
	@Insert
	fun block(item: PackageKey)
	@Query("DELETE FROM blockedApps where packageName = :pkg")
	fun unblock(pkg: String)
}
