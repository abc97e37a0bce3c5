// Stand-in for android.arch.persistence.db.SupportSQLiteQuery (Android Architecture Components).
package android.arch.persistence.db;

public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram statement);
}
