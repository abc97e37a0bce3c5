// Stand-in for android.arch.persistence.room.Entity (Android Architecture Components).
package android.arch.persistence.room;

public @interface Entity {
    String tableName() default "";

    Index[] indices() default {};
}
