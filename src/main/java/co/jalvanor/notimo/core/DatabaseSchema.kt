/*
 * Room migration from schema version 1 to 2 that adds the blocked_app and muted_app tables, each
 * keyed by a non-null package name.
 */
package co.jalvanor.notimo.core

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration

val MIGRATION_1_2: Migration = object : Migration(1, 2) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE `blocked_app` (`pkg` TEXT NOT NULL, PRIMARY KEY(`pkg`))")
        database.execSQL("CREATE TABLE `muted_app` (`pkg` TEXT NOT NULL, PRIMARY KEY(`pkg`))")
    }

}
