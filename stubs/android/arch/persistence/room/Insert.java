// Stand-in for android.arch.persistence.room.Insert (Android Architecture Components).
package android.arch.persistence.room;

public @interface Insert {
    int onConflict() default OnConflictStrategy.ABORT;
}
