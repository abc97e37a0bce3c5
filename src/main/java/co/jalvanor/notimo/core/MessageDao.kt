/*
 * Room queries over the notifications table: per-package counts, newest-first lists filtered by
 * package or title, replacing inserts, and deletes by package or uuid. Room re-runs the queries
 * that return LiveData whenever the table changes. The other methods run synchronously on the
 * caller's thread.
 */
package co.jalvanor.notimo.core

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface MessageDao {

	/**
	 * Gives one row per package with its notification count, named count, with the largest count
	 * first.
	 */
	@Query("SELECT packageName, count(packageName) count FROM notifications GROUP BY packageName ORDER BY count desc")
	fun getAll() : LiveData<List<UnreadTuple>>

	/**
	 * Each row conflicts on the unique (packageName, uuid) index. REPLACE deletes the old row and
	 * inserts the new one, so the new row gets a fresh rowId.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertAll(notifications: List<@JvmWildcard NotificationEntity>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(notification: NotificationEntity)

	@Query("SELECT * FROM notifications where packageName = :pkg order by timestamp desc")
	fun getByPackage(pkg: String) : LiveData<List<NotificationEntity>>

	@Query("SELECT * FROM notifications where packageName = :pkg AND title = :title order by timestamp desc")
	fun getByPackageAndTitle(pkg: String, title: String) : LiveData<List<NotificationEntity>>

	@Query("SELECT * FROM notifications where title = :title order by timestamp desc")
	fun getByTitle(title: String) : LiveData<List<NotificationEntity>>

	@Query("SELECT * FROM messages WHERE pkg = :pkg ORDER BY _time DESC")
	operator fun get(pkg: String) : LiveData<List<NotificationEntity>>

	/**
	 * Returns at most limit rows, taken from the newest timestamps down.
	 */
	@Query("SELECT * FROM notifications order by timestamp desc limit :limit")
	fun getRecent(limit: Int) : LiveData<List<NotificationEntity>>

	@Query("DELETE FROM notifications")
	fun deleteAll()

	@Query("UPDATE messages SET read=1 WHERE read=0")
	fun markAllRead()

	@Query("DELETE FROM notifications WHERE packageName = :pkg")
	fun deleteByPackage(pkg: String)

	/**
	 * Removes at most one row, because the (packageName, uuid) pair is unique.
	 */
	@Query("DELETE FROM notifications WHERE packageName = :pkg AND uuid = :uuid")
	fun deleteByPackageAndUuid(pkg: String, uuid: String)

	@Query("DELETE FROM messages WHERE pkg = :pkg AND title = :title")
	fun deleteByPackageAndTitle(pkg: String, title: String)

	/**
	 * Room expands the list into one placeholder per uuid. An empty list matches no rows.
	 */
	@Query("DELETE FROM notifications WHERE packageName = :pkg AND uuid in (:uuids)")
	fun deleteByPackageAndUuids(pkg: String, uuids: List<String>)

	@Query("DELETE FROM notifications WHERE uuid in (:uuids)")
	fun deleteByUuids(uuids: List<String>)

	@Query("UPDATE notifications SET category=1 WHERE packageName = :pkg")
	fun markReadByPackage(pkg: String)

	@Query("UPDATE notifications SET category=0 WHERE packageName = :pkg")
	fun markUnreadByPackage(pkg: String)

	/**
	 * Archiving also marks the rows read.
	 */
	@Query("UPDATE messages SET archived=1, read=1 WHERE pkg = :pkg AND archived=0")
	fun archiveByPackage(pkg: String)

	@Query("UPDATE messages SET archived=0 WHERE pkg = :pkg AND archived=1")
	fun unarchiveByPackage(pkg: String)

	/**
	 * Runs the same statement as deleteByPackage.
	 */
	@Query("DELETE FROM notifications WHERE packageName = :pkg")
	fun clearPackage(pkg: String)

}
