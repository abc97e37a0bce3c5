/*
 * Keeps a live list of message rows for one bound query and recomputes it whenever the messages
 * table changes. The DAO builds and binds the query, then hands it here. compute() registers a
 * table observer on its first run, reads every cursor row into a NotificationEntity and returns
 * the list. Each invalidation callback then schedules another compute(). The query is owned by
 * this instance and goes back to Room's pool only when the instance is finalized.
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ByPackageAndTitleLiveData extends ComputableLiveData {

    /**
     * Supplies the database whose invalidation tracker and query() this class uses.
     */
    final MessageDaoImpl dao;

    final RoomSQLiteQuery query;

    /**
     * Created lazily on the first compute() and then kept, so the table is observed once per
     * instance however often the data is recomputed.
     */
    private InvalidationTracker.Observer observer;

    ByPackageAndTitleLiveData(MessageDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object compute() {
        if (this.observer == null) {
            this.observer = new InvalidationTracker.Observer("messages") {

                @Override
                public final void onInvalidated(Set<String> set) {
                    // Marks the cached list stale so ComputableLiveData runs compute() again and
                    // posts the fresh rows.
                    ByPackageAndTitleLiveData.this.invalidate();
                }
            };
            this.dao.database.getInvalidationTracker().addObserver(this.observer);
        }
        final Cursor query = this.dao.database.query(this.query);
        final List<NotificationEntity> arrayList;
        try {
            // Indexes are resolved once per compute(), before the loop; getColumnIndexOrThrow
            // throws if the result lacks a column, and the finally block still closes the cursor.
            final int rowIdIndex = query.getColumnIndexOrThrow("id");
            final int timestampIndex = query.getColumnIndexOrThrow("_time");
            final int readIndex = query.getColumnIndexOrThrow("read");
            // The `read`, `archived` and `favorite` columns map to the fields of the same names, as
            // in the insert binder.
            final int archivedIndex = query.getColumnIndexOrThrow("archived");
            final int favoriteIndex = query.getColumnIndexOrThrow("favorite");
            final int packageNameIndex = query.getColumnIndexOrThrow("pkg");
            final int titleIndex = query.getColumnIndexOrThrow("title");
            final int descriptionIndex = query.getColumnIndexOrThrow("des");
            final int uuidIndex = query.getColumnIndexOrThrow("uuid");
            arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                final long timestamp = query.getLong(timestampIndex);
                final int read = query.getInt(readIndex);
                final int archived = query.getInt(archivedIndex);
                final int favorite = query.getInt(favoriteIndex);
                final String packageName = query.getString(packageNameIndex);
                final String title = query.getString(titleIndex);
                final String description = query.getString(descriptionIndex);
                final String uuid = query.getString(uuidIndex);
                final NotificationEntity item = new NotificationEntity(timestamp, read, archived, favorite, packageName, title, description, uuid);
                // The id is checked for NULL before getLong, so a missing key stays null on the
                // entity instead of being read as a number.
                if (query.isNull(rowIdIndex)) {
                    item.rowId = null;
                } else {
                    item.rowId = query.getLong(rowIdIndex);
                }
                arrayList.add(item);
            }
            return arrayList;
        } finally {
            query.close();
        }
    }


    @Override
    protected final void finalize() {
        this.query.release();
    }
}
