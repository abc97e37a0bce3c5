package co.jalvanor.notimo.core;

import android.arch.b.b.b_2;
import android.arch.lifecycle.LiveData;

import java.util.List;

/**
 * Room-style DAO over the `messages` table. Each write opens a transaction, marks it successful
 * only after the statement runs, and always ends it in a finally block, so a thrown exception
 * rolls the write back.
 */
public final class MessageDaoImpl implements MessageDao {
    final android.arch.b.b.e database;

    private final b_2 insertAdapter;

    private final android.arch.b.b.i markPkgReadQuery;

    private final android.arch.b.b.i markAllReadQuery;

    private final android.arch.b.b.i archivePkgQuery;

    private final android.arch.b.b.i unarchivePkgQuery;

    private final android.arch.b.b.i deleteAllQuery;

    private final android.arch.b.b.i deletePkgQuery;

    private final android.arch.b.b.i deleteTitleQuery;

    public MessageDaoImpl(final android.arch.b.b.e database) {
        this.database = database;
        // Binds one NotificationEntity into the nine placeholders in column order; reordering the
        // column list without reordering the binds below would write fields into the wrong
        // columns.
        this.insertAdapter = new b_2(database) {
            @Override
            public final String a() {
                return "INSERT OR REPLACE INTO `messages`(`id`,`_time`,`read`,`archived`,`favorite`,`pkg`,`title`,`des`,`uuid`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void a(android.arch.b.a.f stmt, Object item) {
                NotificationEntity value = (NotificationEntity) item;
                // A null rowId binds SQL NULL to `id`, which lets the database assign a new row
                // id; a non-null one overwrites the existing row because of INSERT OR REPLACE.
                if (value.rowId == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.rowId);
                }
                stmt.a(2, value.timestamp);
                // Positions 3 to 5 are the `read`, `archived` and `favorite` columns, filled from
                // kind, category and priority; the readers map them back the same way.
                stmt.a(3, value.kind);
                stmt.a(4, value.category);
                stmt.a(5, value.priority);
                if (value.packageName == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.packageName);
                }
                if (value.title == null) {
                    stmt.a(7);
                } else {
                    stmt.a(7, value.title);
                }
                if (value.description == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.description);
                }
                if (value.uuid == null) {
                    stmt.a(9);
                } else {
                    stmt.a(9, value.uuid);
                }
            }
        };
        this.markPkgReadQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "UPDATE messages SET read=1 WHERE (pkg=? AND read=0)";
            }
        };
        this.markAllReadQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "UPDATE messages SET read=1 WHERE read=0";
            }
        };
        this.archivePkgQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                // Archiving also sets read=1, so archived rows drop out of the unread counts
                // returned by getAll.
                return "UPDATE messages SET archived=1, read=1 WHERE (pkg=? AND archived=0)";
            }
        };
        this.unarchivePkgQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "UPDATE messages SET archived=0 WHERE (pkg=? AND archived=1)";
            }
        };

        this.deleteAllQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "DELETE FROM messages";
            }
        };
        this.deletePkgQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "DELETE FROM messages WHERE pkg=?";
            }
        };

        this.deleteTitleQuery = new android.arch.b.b.i(database) {
            @Override
            public final String a() {
                return "DELETE FROM messages WHERE pkg=? AND title=?";
            }
        };
    }

    @Override
    public final void insert(NotificationEntity notificationEntity) {
        // Begin, run, mark success, then end in finally; skipping the success mark makes the end
        // step discard the insert.
        this.database.d();
        try {
            this.insertAdapter.a(notificationEntity);
            this.database.f();
        } finally {
            this.database.e();
        }
    }

    @Override
    public final void insertAll(List<? extends NotificationEntity> list) {
        this.database.d();
        try {
            // The whole list goes through one transaction, so either every entity is written or
            // none is.
            this.insertAdapter.a(list);
            this.database.f();
        } finally {
            this.database.e();
        }
    }

    @Override
    public final void deleteByPackage(String packageName) {
        // The compiled statement is borrowed from the shared query and must be handed back in
        // finally, after the transaction ends, so the next caller can reuse it.
        android.arch.b.a.f acquire = this.deletePkgQuery.b();
        this.database.d();
        try {
            // A null package binds SQL NULL, and `pkg=NULL` never matches, so nothing is deleted.
            if (packageName == null) {
                acquire.a(1);
            } else {
                acquire.a(1, packageName);
            }
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.deletePkgQuery.a(acquire);
        }
    }

    @Override
    public final void deleteAll() {
        // This runs markAllReadQuery, not deleteAllQuery, so every unread row is set to read=1 and
        // no row is removed.
        android.arch.b.a.f acquire = this.markAllReadQuery.b();
        this.database.d();
        try {
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.markAllReadQuery.a(acquire);
        }
    }


    @Override
    public final void markReadByPackage(String packageName) {
        android.arch.b.a.f acquire = this.markPkgReadQuery.b();
        this.database.d();
        try {
            if (packageName == null) {
                acquire.a(1);
            } else {
                acquire.a(1, packageName);
            }
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.markPkgReadQuery.a(acquire);
        }
    }

    @Override
    public final void markUnreadByPackage(String packageName) {
        // Runs archivePkgQuery: the package's unarchived rows become archived and read.
        android.arch.b.a.f acquire = this.archivePkgQuery.b();
        this.database.d();
        try {
            if (packageName == null) {
                acquire.a(1);
            } else {
                acquire.a(1, packageName);
            }
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.archivePkgQuery.a(acquire);
        }
    }

    @Override
    public final void clearPackage(String packageName) {
        // Runs unarchivePkgQuery: the package's archived rows return to archived=0 and their read
        // flag is left unchanged.
        android.arch.b.a.f acquire = this.unarchivePkgQuery.b();
        this.database.d();
        try {
            if (packageName == null) {
                acquire.a(1);
            } else {
                acquire.a(1, packageName);
            }
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.unarchivePkgQuery.a(acquire);
        }
    }

    @Override
    public final void deleteByPackageAndUuid(String packageName, String title) {
        // The second argument is matched against `title`, not `uuid`.
        android.arch.b.a.f acquire = this.deleteTitleQuery.b();
        this.database.d();
        try {
            if (packageName == null) {
                acquire.a(1);
            } else {
                acquire.a(1, packageName);
            }
            if (title == null) {
                acquire.a(2);
            } else {
                acquire.a(2, title);
            }
            acquire.a();
            this.database.f();
        } finally {
            this.database.e();
            this.deleteTitleQuery.a(acquire);
        }
    }

    @Override
    public final LiveData<List<UnreadTuple>> getAll() {
        // One row per package with its newest unread `_time` and its unread count, ordered newest
        // first. The query takes no bind arguments, hence the 0.
        return new UnreadLiveData(this, android.arch.b.b.h.a("SELECT pkg, _time, count(1) from messages WHERE read=0 GROUP BY pkg ORDER BY _time DESC", 0)).b;
    }

    @Override
    public final LiveData<List<NotificationEntity>> getRecent(int archived) {
        // GROUP BY pkg without an aggregate returns one row per package, and SQLite picks which of
        // that package's rows comes back.
        android.arch.b.b.h acquire = android.arch.b.b.h.a("SELECT * from messages WHERE archived =? GROUP BY pkg ORDER BY _time DESC", 1);
        // archived is bound as an integer; callers pass 0 or 1 to match the values the update
        // queries write.
        acquire.a(1, archived);
        return new RecentLiveData(this, acquire).b;
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByPackage(String packageName) {
        // Yields one row per distinct title within the package.
        android.arch.b.b.h acquire = android.arch.b.b.h.a("SELECT * from messages WHERE pkg=? GROUP BY title ORDER BY _time DESC", 1);
        if (packageName == null) {
            // Marks argument 1 as SQL NULL, so the `pkg=?` comparison matches no rows.
            acquire.e[1] = 1;
        } else {
            acquire.a(1, packageName);
        }
        return new ByPackageLiveData(this, acquire).b;
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByPackageAndTitle(String packageName, String title) {
        android.arch.b.b.h acquire = android.arch.b.b.h.a("SELECT * from messages WHERE pkg=? AND title=? ORDER BY _time DESC", 2);
        if (packageName == null) {
            acquire.e[1] = 1;
        } else {
            acquire.a(1, packageName);
        }
        if (title == null) {
            acquire.e[2] = 1;
        } else {
            acquire.a(2, title);
        }
        return new ByPackageAndTitleLiveData(this, acquire).b;
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByTitle(String packageName) {
        android.arch.b.b.h acquire = android.arch.b.b.h.a("SELECT * from messages WHERE pkg=? ORDER BY _time DESC", 1);
        if (packageName == null) {
            acquire.e[1] = 1;
        } else {
            acquire.a(1, packageName);
        }
        return new ByTitleLiveData(this, acquire).b;
    }


    @Override
    public final void deleteByPackageAndUuids(String packageName, List<String> uuids) {
        // Builds the IN list at runtime because its length depends on uuids.size(); for 3 items
        // the tail becomes `title IN (?,?,?)`.
        StringBuilder stringBuilder = android.arch.b.b.b.a_2.a();
        stringBuilder.append("DELETE FROM messages WHERE pkg=");
        stringBuilder.append("?");
        // Despite the parameter name, the list values are compared against `title`.
        stringBuilder.append(" AND title IN (");
        // An empty list gives `IN ()`, and the uuids list must be non-null or size() throws.
        android.arch.b.b.b.a_2.a(stringBuilder, uuids.size());
        stringBuilder.append(")");
        // The statement is compiled before the transaction begins and is not returned to any
        // shared pool, because it is built freshly for each call.
        android.arch.b.a.f compiledStatement = this.database.a(stringBuilder.toString());
        if (packageName == null) {
            compiledStatement.a(1);
        } else {
            compiledStatement.a(1, packageName);
        }
        // Argument 1 is the package, so the list values are bound from index 2 upward.
        int index = 2;
        for (String str2 : uuids) {
            if (str2 == null) {
                compiledStatement.a(index);
            } else {
                compiledStatement.a(index, str2);
            }
            index++;
        }
        this.database.d();
        try {
            compiledStatement.a();
            this.database.f();
        } finally {
            this.database.e();
        }
    }

    @Override
    public final void deleteByUuids(List<String> uuids) {
        StringBuilder stringBuilder = android.arch.b.b.b.a_2.a();
        stringBuilder.append("DELETE FROM messages WHERE uuid IN (");
        // For 2 uuids the SQL becomes `uuid IN (?,?)`, and the values are bound starting at index
        // 1.
        android.arch.b.b.b.a_2.a(stringBuilder, uuids.size());
        stringBuilder.append(")");
        android.arch.b.a.f compiledStatement = this.database.a(stringBuilder.toString());
        int index = 1;
        for (String str : uuids) {
            if (str == null) {
                compiledStatement.a(index);
            } else {
                compiledStatement.a(index, str);
            }
            index++;
        }
        this.database.d();
        try {
            compiledStatement.a();
            this.database.f();
        } finally {
            this.database.e();
        }
    }
}
