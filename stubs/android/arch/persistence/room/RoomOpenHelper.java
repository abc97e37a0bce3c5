// Stand-in for android.arch.persistence.room.RoomOpenHelper (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.migration.Migration;
import android.database.Cursor;

import java.util.List;

/**
 * Creates the schema of a new database, migrates an older one, and on each open checks that the
 * identity hash stored in room_master_table is this schema's.
 */
public class RoomOpenHelper extends SupportSQLiteOpenHelper.Callback {

    private final DatabaseConfiguration mConfiguration;

    private final Delegate mDelegate;

    private final String mIdentityHash;

    private final String mLegacyHash;

    public RoomOpenHelper(DatabaseConfiguration configuration, Delegate delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        mConfiguration = configuration;
        mDelegate = delegate;
        mIdentityHash = identityHash;
        mLegacyHash = legacyHash;
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        updateIdentity(db);
        mDelegate.createAllTables(db);
        mDelegate.onCreate(db);
    }

    /**
     * The library also routes downgrades here from onDowngrade, which this class does not
     * override.
     */
    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        List<Migration> migrations = mConfiguration.migrationContainer.findMigrationPath(oldVersion, newVersion);
        // A missing path always throws here. The library instead drops and recreates all tables
        // through the delegate when migration from that version is not required.
        if (migrations == null) {
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " is necessary."
                    + " Please provide a Migration in the builder.");
        }
        for (Migration migration : migrations) {
            migration.migrate(db);
        }
        mDelegate.validateMigration(db);
        updateIdentity(db);
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        String identityHash = null;
        Cursor master = db.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'room_master_table'");
        boolean hasMasterTable;
        try {
            hasMasterTable = master.moveToFirst();
        } finally {
            master.close();
        }
        if (hasMasterTable) {
            Cursor cursor = db.query("SELECT identity_hash FROM room_master_table WHERE id = 42 LIMIT 1");
            try {
                if (cursor.moveToFirst()) {
                    identityHash = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (!mIdentityHash.equals(identityHash) && !mLegacyHash.equals(identityHash)) {
            throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed schema"
                    + " but forgot to update the version number.");
        }
        mDelegate.onOpen(db);
    }

    private void updateIdentity(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SupportSQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)");
        statement.bindString(1, mIdentityHash);
        statement.executeInsert();
    }

    public abstract static class Delegate {
        public final int version;

        public Delegate(int version) {
            this.version = version;
        }

        public abstract void dropAllTables(SupportSQLiteDatabase database);

        public abstract void createAllTables(SupportSQLiteDatabase database);

        public abstract void onOpen(SupportSQLiteDatabase database);

        public abstract void onCreate(SupportSQLiteDatabase database);

        public abstract void validateMigration(SupportSQLiteDatabase db);
    }
}
