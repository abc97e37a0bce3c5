// Stand-in for android.arch.persistence.room.Index (Android Architecture Components).
package android.arch.persistence.room;

public @interface Index {
    String[] value();

    boolean unique() default false;
}
