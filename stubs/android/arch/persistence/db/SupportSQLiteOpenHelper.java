// Stand-in for android.arch.persistence.db.SupportSQLiteOpenHelper (Android Architecture Components).
package android.arch.persistence.db;

import android.content.Context;

public interface SupportSQLiteOpenHelper {

    SupportSQLiteDatabase getWritableDatabase();

    // What the helper does when the database is created, opened or found at another version.
    abstract class Callback {
        public final int version;

        public Callback(int version) {
            this.version = version;
        }

        public abstract void onCreate(SupportSQLiteDatabase db);

        public abstract void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion);

        public void onOpen(SupportSQLiteDatabase db) {
        }
    }

    class Configuration {
        public final Context context;
        public final String name;
        public final Callback callback;

        public Configuration(Context context, String name, Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

        public static class Builder {
            public Context mContext;
            public String mName;
            public Callback mCallback;

            public Builder(Context context) {
                mContext = context;
            }
        }
    }

    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }
}
