// Stand-in for android.arch.persistence.room.SharedSQLiteStatement (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One compiled statement shared by its callers; a caller who finds it in use gets a fresh one.
 */
public abstract class SharedSQLiteStatement {

    private final AtomicBoolean mLock = new AtomicBoolean(false);

    private final RoomDatabase mDatabase;

    private volatile SupportSQLiteStatement mStmt;

    public SharedSQLiteStatement(RoomDatabase database) {
        mDatabase = database;
    }

    protected abstract String createQuery();

    /**
     * Unlike Room, acquire here makes no check that it runs off the main thread.
     */
    public SupportSQLiteStatement acquire() {
        if (mLock.compareAndSet(false, true)) {
            if (mStmt == null) {
                mStmt = mDatabase.compileStatement(createQuery());
            }
            return mStmt;
        }
        return mDatabase.compileStatement(createQuery());
    }

    public void release(SupportSQLiteStatement statement) {
        if (statement == mStmt) {
            mLock.set(false);
        }
    }
}
