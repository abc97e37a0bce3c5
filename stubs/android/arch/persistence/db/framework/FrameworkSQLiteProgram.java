// Stand-in for android.arch.persistence.db.framework.FrameworkSQLiteProgram (Android Architecture Components).
package android.arch.persistence.db.framework;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.database.sqlite.SQLiteProgram;

/**
 * Binds only nulls, longs and strings; the library's also binds doubles and blobs.
 */
class FrameworkSQLiteProgram implements SupportSQLiteProgram {

    private final SQLiteProgram mDelegate;

    FrameworkSQLiteProgram(SQLiteProgram delegate) {
        mDelegate = delegate;
    }

    @Override
    public void bindNull(int index) {
        mDelegate.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        mDelegate.bindLong(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        mDelegate.bindString(index, value);
    }
}
