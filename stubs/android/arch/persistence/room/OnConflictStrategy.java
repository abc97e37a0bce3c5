// Stand-in for android.arch.persistence.room.OnConflictStrategy (Android Architecture Components).
package android.arch.persistence.room;

public @interface OnConflictStrategy {
    int REPLACE = 1;
    int ABORT = 3;
}
