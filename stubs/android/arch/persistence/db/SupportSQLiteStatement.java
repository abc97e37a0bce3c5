// Stand-in for android.arch.persistence.db.SupportSQLiteStatement (Android Architecture Components).
package android.arch.persistence.db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    int executeUpdateDelete();

    long executeInsert();
}
