// Stand-in for android.arch.lifecycle.GenericLifecycleObserver (Android Architecture Components).
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
