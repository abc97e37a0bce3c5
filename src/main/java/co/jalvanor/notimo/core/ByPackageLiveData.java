/*
 * Turns the rows of a bound query over the messages table into a list of NotificationEntity
 * objects and republishes it each time that table changes. The DAO uses it for the
 * one-row-per-title view of a package. The first compute() attaches an observer to Room's
 * invalidation tracker. Later table writes call invalidate(), and ComputableLiveData reruns
 * compute() against a fresh cursor. The bound query belongs to this instance until finalize()
 * releases it.
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ByPackageLiveData extends ComputableLiveData {

    final MessageDaoImpl dao;

    final RoomSQLiteQuery query;

    /**
     * Stays null until compute() first runs; the null check there keeps a single observer
     * registered for the lifetime of this object.
     */
    private InvalidationTracker.Observer observer;

    ByPackageLiveData(MessageDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object compute() {
        if (this.observer == null) {
            this.observer = new InvalidationTracker.Observer("messages") {

                @Override
                public final void onInvalidated(Set<String> set) {
                    // Any change to the messages table, whichever rows it touches, triggers a full
                    // re-query rather than a partial update.
                    ByPackageLiveData.this.invalidate();
                }
            };
            this.dao.database.getInvalidationTracker().addObserver(this.observer);
        }
        final Cursor query = this.dao.database.query(this.query);
        final List<NotificationEntity> arrayList;
        try {
            final int rowIdIndex = query.getColumnIndexOrThrow("id");
            final int timestampIndex = query.getColumnIndexOrThrow("_time");
            final int readIndex = query.getColumnIndexOrThrow("read");
            // The `read`, `archived` and `favorite` columns feed the fields of the same names, the
            // same mapping the insert binder writes.
            final int archivedIndex = query.getColumnIndexOrThrow("archived");
            final int favoriteIndex = query.getColumnIndexOrThrow("favorite");
            final int packageNameIndex = query.getColumnIndexOrThrow("pkg");
            final int titleIndex = query.getColumnIndexOrThrow("title");
            final int descriptionIndex = query.getColumnIndexOrThrow("des");
            final int uuidIndex = query.getColumnIndexOrThrow("uuid");
            // The list is sized to the row count; an empty result yields an empty list, never
            // null.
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
                // getLong on a NULL column cannot be told apart from a stored zero, so the
                // nullable rowId is set only when a value is present.
                if (query.isNull(rowIdIndex)) {
                    item.rowId = null;
                } else {
                    item.rowId = query.getLong(rowIdIndex);
                }
                arrayList.add(item);
            }
            return arrayList;
        } finally {
            // Closing in finally frees the cursor even when a column lookup or a row read throws.
            query.close();
        }
    }


    @Override
    protected final void finalize() {
        this.query.release();
    }
}
