/*
 * Room access to mutedApps: mute inserts a row keyed by package name, unmute deletes it, and
 * getAllPackages streams every muted name.
 */
package co.jalvanor.notimo.core

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface MutedAppDao {
	@Insert
	fun mute(item: MutedPackage)
	@Query("DELETE FROM mutedApps where packageName = :pkg")
	fun unmute(pkg: String)

	@Query("SELECT packageName FROM mutedApps")
	fun getAllPackages(): LiveData<List<String>>
}
