package co.jalvanor.notimo.core

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Room database
 */
@Database(entities = [NotificationEntity::class, MutedPackage::class, PackageKey::class], version = 2)
abstract class NotimoRoomDatabase : RoomDatabase() {

	abstract fun messageDao(): MessageDao
	abstract fun mutedAppDao(): MutedAppDao
	abstract fun blockedAppDao(): BlockedAppDao

	companion object {

		// Singleton prevents multiple instances of database opening at the same time.
		@Volatile
		private var instance: NotimoRoomDatabase? = null

		internal fun setInstance(database: NotimoRoomDatabase) {
			instance = database
		}

		/**
		 * May return null until getDatabase or setInstance has stored an instance.
		 */
		fun getInstance() = instance

		fun getDatabase(context: Context, scope: CoroutineScope) : NotimoRoomDatabase {
			val tempInstance = getInstance()
			if (tempInstance != null) {
				return tempInstance
			}
			// The lock checks instance again, so of two threads that both saw null only the first
			// builds and stores a database.
			return synchronized(this) {
				getInstance()?.let { return it }
				val instance = Room.databaseBuilder(context.applicationContext, NotimoRoomDatabase::class.java, "notimo.db")
					.addMigrations(MIGRATION_1_2)
					.build()
				setInstance(instance)
				instance
			}
		}
	}
}
