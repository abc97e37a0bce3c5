/*
 * Publishes the newest message of each package, as selected by the DAO's grouped query, and
 * refreshes the list whenever the messages table changes. compute() attaches a table observer the
 * first time it runs, reads the bound query's cursor into NotificationEntity objects and returns
 * the list. The observer's invalidate() call makes ComputableLiveData run compute() again. This
 * instance owns the query and releases it in finalize().
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class RecentLiveData extends ComputableLiveData {

    final MessageDaoImpl dao;

    /**
     * Bound with the archived flag by the DAO; that value is fixed for this instance's lifetime.
     */
    final RoomSQLiteQuery query;

    private InvalidationTracker.Observer observer;

    RecentLiveData(MessageDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object compute() {
        if (this.observer == null) {
            this.observer = new InvalidationTracker.Observer("messages") {

                @Override
                public final void onInvalidated(Set<String> set) {
                    RecentLiveData.this.invalidate();
                }
            };
            // Subscribing once here means every later write to messages through this database
            // refreshes the list, including the archive and read-flag updates.
            this.dao.database.getInvalidationTracker().addObserver(this.observer);
        }
        final Cursor query = this.dao.database.query(this.query);
        final List<NotificationEntity> arrayList;
        try {
            final int rowIdIndex = query.getColumnIndexOrThrow("id");
            // The grouped query returns both the * columns and max(_time); this lookup picks the
            // _time column from *, which SQLite fills from each package's newest row.
            final int timestampIndex = query.getColumnIndexOrThrow("_time");
            final int readIndex = query.getColumnIndexOrThrow("read");
            // The `read`, `archived` and `favorite` columns populate the fields of the same names,
            // matching the order used by the insert binder.
            final int archivedIndex = query.getColumnIndexOrThrow("archived");
            final int favoriteIndex = query.getColumnIndexOrThrow("favorite");
            final int packageNameIndex = query.getColumnIndexOrThrow("pkg");
            final int titleIndex = query.getColumnIndexOrThrow("title");
            final int descriptionIndex = query.getColumnIndexOrThrow("des");
            final int uuidIndex = query.getColumnIndexOrThrow("uuid");
            // Presized to the cursor's row count, so with rows in two packages for the bound
            // archived value the list has two entries.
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
        // Hands the query back to Room's shared pool when this object is collected.
        this.query.release();
    }
}
