// Stand-in for android.arch.lifecycle.GeneratedAdapter (Android Architecture Components).
package android.arch.lifecycle;

public interface GeneratedAdapter {
    /**
     * The library's version also takes the source owner.
     */
    void callMethods(Lifecycle.Event event, boolean onAny, MethodCallsLogger logger);
}
