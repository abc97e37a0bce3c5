// Stand-in for android.arch.persistence.room.Query (Android Architecture Components).
package android.arch.persistence.room;

public @interface Query {
    String value();
}
