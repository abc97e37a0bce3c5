// Stand-in for android.arch.lifecycle.ViewModelProviders (Android Architecture Components).
package android.arch.lifecycle;

import android.support.v4.app.FragmentActivity;

import java.util.WeakHashMap;

/**
 * Keeps one ViewModelStore per activity and clears it when the activity is destroyed.
 */
public class ViewModelProviders {

    private static final WeakHashMap<FragmentActivity, ViewModelStore> sStores = new WeakHashMap<>();

    public static ViewModelProvider of(FragmentActivity activity) {
        return of(activity, new ViewModelProvider.AndroidViewModelFactory(activity.getApplication()));
    }

    public static ViewModelProvider of(final FragmentActivity activity, ViewModelProvider.Factory factory) {
        ViewModelStore store = sStores.get(activity);
        if (store == null) {
            final ViewModelStore newStore = new ViewModelStore();
            sStores.put(activity, newStore);
            ((LifecycleOwner) activity).getLifecycle().addObserver(new GenericLifecycleObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    // The library keeps the store through a configuration change; this stub clears
                    // it on every ON_DESTROY, so a recreated activity gets new view models.
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        sStores.remove(activity);
                        newStore.clear();
                    }
                }
            });
            store = newStore;
        }
        return new ViewModelProvider(store, factory);
    }
}
