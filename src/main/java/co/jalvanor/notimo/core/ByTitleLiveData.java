/*
 * Runs a bound SELECT over the messages table, maps each cursor row to a NotificationEntity and
 * publishes the list through ComputableLiveData. The first compute() subscribes to invalidation of
 * that table, so every later insert, update or delete there reruns the query. The DAO shares this
 * class between its by-title and by-package queries because both return whole rows. The DAO
 * acquires the query, and this object's finalize() releases it.
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * LiveData listing every row that its query selects (one title, or one package), newest first and
 * without grouping.
 */
final class ByTitleLiveData extends ComputableLiveData {

    final MessageDaoImpl dao;

    /**
     * Already bound by the DAO; compute() only executes it, so the same parameters are reused on
     * every recompute.
     */
    final RoomSQLiteQuery query;

    private InvalidationTracker.Observer observer;

    ByTitleLiveData(MessageDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object compute() {
        if (this.observer == null) {
            this.observer = new InvalidationTracker.Observer("messages") {

                @Override
                public final void onInvalidated(Set<String> set) {
                    ByTitleLiveData.this.invalidate();
                }
            };
            // Registration happens inside compute(), so nothing is observed until the LiveData
            // first computes a value.
            this.dao.database.getInvalidationTracker().addObserver(this.observer);
        }
        final Cursor query = this.dao.database.query(this.query);
        final List<NotificationEntity> arrayList;
        try {
            final int rowIdIndex = query.getColumnIndexOrThrow("id");
            final int timestampIndex = query.getColumnIndexOrThrow("_time");
            final int readIndex = query.getColumnIndexOrThrow("read");
            // The `read`, `archived` and `favorite` columns become the fields of the same names,
            // matching the insert binder.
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
                // String columns holding NULL come through getString as null, so the entity's text
                // fields can be null.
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
            // The cursor is closed on every exit path; the returned list holds values already read
            // out, so it stays usable afterwards.
            query.close();
        }
    }


    @Override
    protected final void finalize() {
        // Returns the bound query to Room's shared pool once this object is collected; the query
        // must not be used after that.
        this.query.release();
    }
}
