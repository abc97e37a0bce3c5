// Stand-in for android.arch.lifecycle.MediatorLiveData (Android Architecture Components).
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows other LiveData sources while it has active observers of its own.
 */
public class MediatorLiveData<T> extends MutableLiveData<T> {

    private final Map<LiveData<?>, Source<?>> mSources = new HashMap<>();

    public <S> void addSource(LiveData<S> source, Observer<? super S> onChanged) {
        Source<S> e = new Source<>(source, onChanged);
        Source<?> existing = mSources.get(source);
        if (existing != null && existing.mObserver != onChanged) {
            throw new IllegalArgumentException("This source was already added with the different observer");
        }
        if (existing != null) {
            return;
        }
        mSources.put(source, e);
        if (hasActiveObservers()) {
            e.plug();
        }
    }

    public <S> void removeSource(LiveData<S> toRemove) {
        Source<?> source = mSources.remove(toRemove);
        if (source != null) {
            source.unplug();
        }
    }

    @Override
    protected void onActive() {
        // Plugged in HashMap order, and changing sources from a callback here can throw; the
        // library keeps added order.
        for (Source<?> source : mSources.values()) {
            source.plug();
        }
    }

    @Override
    protected void onInactive() {
        for (Source<?> source : mSources.values()) {
            source.unplug();
        }
    }

    private static class Source<V> implements Observer<V> {
        final LiveData<V> mLiveData;
        final Observer<? super V> mObserver;
        int mVersion = -1;

        Source(LiveData<V> liveData, Observer<? super V> observer) {
            mLiveData = liveData;
            mObserver = observer;
        }

        void plug() {
            mLiveData.observeForever(this);
        }

        void unplug() {
            mLiveData.removeObserver(this);
        }

        @Override
        public void onChanged(V v) {
            if (mVersion != mLiveData.getVersion()) {
                mVersion = mLiveData.getVersion();
                mObserver.onChanged(v);
            }
        }
    }
}
