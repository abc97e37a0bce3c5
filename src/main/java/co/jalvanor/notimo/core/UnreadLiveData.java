/*
 * Keeps a per-package unread summary current. compute() runs the DAO's grouped unread query and
 * wraps each row as an UnreadTuple of package, newest time and count. It also subscribes once to
 * the messages table, so any change triggers a recompute.
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class UnreadLiveData extends ComputableLiveData {

    final MessageDaoImpl dao;

    final RoomSQLiteQuery query;

    private InvalidationTracker.Observer observer;

    UnreadLiveData(MessageDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object compute() {
        if (this.observer == null) {
            this.observer = new InvalidationTracker.Observer("messages") {

                @Override
                public final void onInvalidated(Set<String> set) {
                    UnreadLiveData.this.invalidate();
                }
            };
            this.dao.database.getInvalidationTracker().addObserver(this.observer);
        }
        final Cursor query = this.dao.database.query(this.query);
        final List<UnreadTuple> arrayList;
        try {
            final int preferredPkgIndex = query.getColumnIndexOrThrow("pkg");
            // _time here is the alias of max(_time), the newest unread time in the group.
            final int groupIndex = query.getColumnIndexOrThrow("_time");
            // The count column has no alias, so it is found by its literal expression text
            // count(1).
            final int countIndex = query.getColumnIndexOrThrow("count(1)");

            arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                final String pkg = query.getString(preferredPkgIndex);
                final long time = query.getLong(groupIndex);
                final int count = query.getInt(countIndex);
                arrayList.add(new UnreadTuple(pkg, time, count));
            }
            return arrayList;
        } finally {
            query.close();
        }
    }


    @Override
    protected final void finalize() {
        // Releases the query to Room's pool after this object is collected.
        this.query.release();
    }
}
