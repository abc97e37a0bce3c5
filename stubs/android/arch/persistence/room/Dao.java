// Stand-in for android.arch.persistence.room.Dao (Android Architecture Components).
package android.arch.persistence.room;

public @interface Dao {
}
