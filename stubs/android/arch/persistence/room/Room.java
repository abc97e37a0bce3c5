// Stand-in for android.arch.persistence.room.Room (Android Architecture Components).
package android.arch.persistence.room;

import android.content.Context;

public class Room {

    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        // Room throws on a null or blank name; this stub doesn't.
        return new RoomDatabase.Builder<>(context, klass, name);
    }

    // The generated implementation sits beside the class: `<Class>_Impl`, nesting joined by '_'.
    static <T> T getGeneratedImplementation(Class<T> klass, String suffix) {
        try {
            return klass.cast(Class.forName(klass.getName().replace('$', '_') + suffix, true, klass.getClassLoader()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot find implementation for " + klass.getCanonicalName(), e);
        }
    }
}
