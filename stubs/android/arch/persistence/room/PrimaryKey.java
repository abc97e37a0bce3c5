// Stand-in for android.arch.persistence.room.PrimaryKey (Android Architecture Components).
package android.arch.persistence.room;

public @interface PrimaryKey {
    boolean autoGenerate() default false;
}
