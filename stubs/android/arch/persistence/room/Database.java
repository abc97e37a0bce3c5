// Stand-in for android.arch.persistence.room.Database (Android Architecture Components).
package android.arch.persistence.room;

public @interface Database {
    Class<?>[] entities();

    int version();
}
