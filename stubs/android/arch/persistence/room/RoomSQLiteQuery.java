// Stand-in for android.arch.persistence.room.RoomSQLiteQuery (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteQuery;

/**
 * A query with its arguments, kept so that it can be bound again each time it runs.
 */
public class RoomSQLiteQuery implements SupportSQLiteQuery, SupportSQLiteProgram {

    private static final int NULL = 1;
    private static final int LONG = 2;
    private static final int STRING = 4;

    private final String mQuery;

    private final int[] mBindingTypes;

    private final long[] mLongBindings;

    private final String[] mStringBindings;

    private RoomSQLiteQuery(String query, int argumentCount) {
        mQuery = query;
        mBindingTypes = new int[argumentCount + 1];
        mLongBindings = new long[argumentCount + 1];
        mStringBindings = new String[argumentCount + 1];
    }

    /**
     * Always builds a new query; the library reuses a pooled one with enough capacity.
     */
    public static RoomSQLiteQuery acquire(String query, int argumentCount) {
        return new RoomSQLiteQuery(query, argumentCount);
    }

    // Nothing is pooled here, so there is nothing to hand back.
    public void release() {
    }

    @Override
    public String getSql() {
        return mQuery;
    }

    /**
     * Only null, long and string bindings are kept; the library's query also replays doubles and
     * blobs.
     */
    @Override
    public void bindTo(SupportSQLiteProgram program) {
        for (int index = 1; index < mBindingTypes.length; index++) {
            switch (mBindingTypes[index]) {
                case NULL:
                    program.bindNull(index);
                    break;
                case LONG:
                    program.bindLong(index, mLongBindings[index]);
                    break;
                case STRING:
                    program.bindString(index, mStringBindings[index]);
                    break;
            }
        }
    }

    @Override
    public void bindNull(int index) {
        mBindingTypes[index] = NULL;
    }

    @Override
    public void bindLong(int index, long value) {
        mBindingTypes[index] = LONG;
        mLongBindings[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        mBindingTypes[index] = STRING;
        mStringBindings[index] = value;
    }
}
