// Stand-in for android.arch.persistence.room.ColumnInfo (Android Architecture Components).
package android.arch.persistence.room;

public @interface ColumnInfo {
    String name() default "";
}
