// Stand-in for android.arch.persistence.room.RoomDatabase (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the generated `<Class>_Impl`: opens the database through its open helper and tells the
 * invalidation tracker when a transaction has ended.
 */
public abstract class RoomDatabase {

    protected volatile SupportSQLiteDatabase mDatabase;

    /**
     * init leaves this unset; the library's init copies the builder's callbacks into it.
     */
    protected List<Callback> mCallbacks;

    protected final InvalidationTracker mInvalidationTracker;

    private SupportSQLiteOpenHelper mOpenHelper;

    public RoomDatabase() {
        mInvalidationTracker = createInvalidationTracker();
    }

    public void init(DatabaseConfiguration configuration) {
        mOpenHelper = createOpenHelper(configuration);
    }

    protected abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

    protected abstract InvalidationTracker createInvalidationTracker();

    public SupportSQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    public InvalidationTracker getInvalidationTracker() {
        return mInvalidationTracker;
    }

    /**
     * Runs on any thread; the library throws IllegalStateException on the main thread unless the
     * builder allowed main-thread queries.
     */
    public Cursor query(SupportSQLiteQuery query) {
        return mOpenHelper.getWritableDatabase().query(query);
    }

    public SupportSQLiteStatement compileStatement(String sql) {
        return mOpenHelper.getWritableDatabase().compileStatement(sql);
    }

    public void beginTransaction() {
        mOpenHelper.getWritableDatabase().beginTransaction();
    }

    // Once the outermost transaction has ended, observers of the changed tables are told.
    public void endTransaction() {
        SupportSQLiteDatabase database = mOpenHelper.getWritableDatabase();
        database.endTransaction();
        if (!database.inTransaction()) {
            mInvalidationTracker.refreshVersionsAsync();
        }
    }

    public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public abstract static class Callback {
        public void onCreate(SupportSQLiteDatabase db) {
        }

        public void onOpen(SupportSQLiteDatabase db) {
        }
    }

    public static class Builder<T extends RoomDatabase> {
        private final Class<T> mDatabaseClass;

        private final String mName;

        private final Context mContext;

        private final MigrationContainer mMigrationContainer = new MigrationContainer();

        Builder(Context context, Class<T> klass, String name) {
            mContext = context;
            mDatabaseClass = klass;
            mName = name;
        }

        public Builder<T> addMigrations(Migration... migrations) {
            mMigrationContainer.addMigrations(migrations);
            return this;
        }

        public T build() {
            // Always uses the framework factory; the library's builder lets another be set through
            // openHelperFactory.
            DatabaseConfiguration configuration = new DatabaseConfiguration(mContext, mName,
                    new FrameworkSQLiteOpenHelperFactory(), mMigrationContainer);
            T db = Room.getGeneratedImplementation(mDatabaseClass, "_Impl");
            db.init(configuration);
            return db;
        }
    }

    public static class MigrationContainer {
        private final Map<Integer, Map<Integer, Migration>> mMigrations = new HashMap<>();

        public void addMigrations(Migration... migrations) {
            for (Migration migration : migrations) {
                Map<Integer, Migration> targets = mMigrations.get(migration.startVersion);
                if (targets == null) {
                    targets = new HashMap<>();
                    mMigrations.put(migration.startVersion, targets);
                }
                targets.put(migration.endVersion, migration);
            }
        }

        /**
         * The migrations that lead up from start to end, each one going as far as it can without
         * passing end; null when there is no such path.
         */
        public List<Migration> findMigrationPath(int start, int end) {
            List<Migration> result = new ArrayList<>();
            // Only upward paths are found, so a start above end gives null; the library also
            // searches for a downgrade path.
            while (start < end) {
                Map<Integer, Migration> targets = mMigrations.get(start);
                Migration best = null;
                if (targets != null) {
                    for (Migration migration : targets.values()) {
                        if (migration.endVersion <= end && (best == null || migration.endVersion > best.endVersion)) {
                            best = migration;
                        }
                    }
                }
                if (best == null) {
                    return null;
                }
                result.add(best);
                start = best.endVersion;
            }
            return start == end ? result : null;
        }
    }
}
