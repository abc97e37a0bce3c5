// Stand-in for android.arch.core.util.Function (Android Architecture Components).
package android.arch.core.util;

public interface Function<I, O> {
    O apply(I input);
}
