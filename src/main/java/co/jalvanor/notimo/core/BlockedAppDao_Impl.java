/*
 * Adds and removes package names in the blocked_app table of the Room database. Each write runs
 * inside its own transaction on the shared RoomDatabase. The insert adapter and the delete
 * statement are built once in the constructor and reused on every call.
 */
package co.jalvanor.notimo.core;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public final class BlockedAppDao_Impl implements BlockedAppDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfPackageKey;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByPkg;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public BlockedAppDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR IGNORE against the pkg primary key makes blocking an already blocked package a
        // no-op rather than a constraint error.
        this.__insertionAdapterOfPackageKey = new EntityInsertionAdapter<PackageKey>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `blocked_app`(`pkg`) VALUES (?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PackageKey value) {
                if (value.pkg == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.pkg);
                }
            }
        };
        this.__preparedStmtOfDeleteByPkg = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE from blocked_app WHERE pkg=?";
                return query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM blocked_app";
                return query;
            }
        };
    }

    @Override
    public void block(PackageKey pkgName) {
        // endTransaction sits in finally, so a failed insert is rolled back because
        // setTransactionSuccessful was never reached.
        __db.beginTransaction();
        try {
            __insertionAdapterOfPackageKey.insert(pkgName);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void unblock(String pkgName) {
        // Acquired before the transaction and released in finally, so the shared statement is
        // returned for reuse even when the delete throws; a package that is not in the table
        // deletes zero rows.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPkg.acquire();
        __db.beginTransaction();
        try {
            if (pkgName == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, pkgName);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPkg.release(_stmt);
        }
    }

}
