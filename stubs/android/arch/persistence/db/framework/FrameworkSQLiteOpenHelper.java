// Stand-in for android.arch.persistence.db.framework.FrameworkSQLiteOpenHelper (Android Architecture Components).
package android.arch.persistence.db.framework;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A SupportSQLiteOpenHelper over android.database.sqlite.SQLiteOpenHelper, passing its events to
 * the configured callback.
 */
class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {

    private final SQLiteOpenHelper mDelegate;

    FrameworkSQLiteOpenHelper(Configuration configuration) {
        final Callback callback = configuration.callback;
        // Only create, upgrade and open reach the callback here. A downgrade falls to the
        // platform's default onDowngrade, which throws. The library passes downgrades and
        // onConfigure on to the callback.
        mDelegate = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(new FrameworkSQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(new FrameworkSQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(new FrameworkSQLiteDatabase(db));
            }
        };
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        return new FrameworkSQLiteDatabase(mDelegate.getWritableDatabase());
    }
}
