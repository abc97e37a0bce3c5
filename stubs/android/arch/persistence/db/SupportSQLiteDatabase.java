// Stand-in for android.arch.persistence.db.SupportSQLiteDatabase (Android Architecture Components).
package android.arch.persistence.db;

import android.database.Cursor;

public interface SupportSQLiteDatabase {
    SupportSQLiteStatement compileStatement(String sql);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    Cursor query(String query);

    Cursor query(SupportSQLiteQuery query);

    void execSQL(String sql);
}
