// Stand-in for android.arch.persistence.room.DatabaseConfiguration (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.content.Context;

/**
 * Carries four settings; the library's also holds callbacks, main-thread and migration flags.
 */
public class DatabaseConfiguration {
    public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;

    public final Context context;

    public final String name;

    public final RoomDatabase.MigrationContainer migrationContainer;

    public DatabaseConfiguration(Context context, String name, SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory,
            RoomDatabase.MigrationContainer migrationContainer) {
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.context = context;
        this.name = name;
        this.migrationContainer = migrationContainer;
    }
}
