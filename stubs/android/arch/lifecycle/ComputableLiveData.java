// Stand-in for android.arch.lifecycle.ComputableLiveData (Android Architecture Components).
package android.arch.lifecycle;

import android.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData whose value compute() makes on a background thread: first when the LiveData becomes
 * active, then after each invalidate() while it is active.
 */
public abstract class ComputableLiveData<T> {

    private final Executor mExecutor;

    private final LiveData<T> mLiveData;

    private final AtomicBoolean mInvalid = new AtomicBoolean(true);

    private final AtomicBoolean mComputing = new AtomicBoolean(false);

    public ComputableLiveData() {
        mExecutor = ArchTaskExecutor.getIOThreadExecutor();
        mLiveData = new LiveData<T>() {
            @Override
            protected void onActive() {
                mExecutor.execute(mRefreshRunnable);
            }
        };
    }

    public LiveData<T> getLiveData() {
        return mLiveData;
    }

    final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            boolean computed;
            do {
                computed = false;
                if (mComputing.compareAndSet(false, true)) {
                    try {
                        T value = null;
                        while (mInvalid.compareAndSet(true, false)) {
                            computed = true;
                            value = compute();
                        }
                        if (computed) {
                            mLiveData.postValue(value);
                        }
                    } finally {
                        mComputing.set(false);
                    }
                }
            } while (computed && mInvalid.get());
        }
    };

    final Runnable mInvalidationRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isActive = mLiveData.hasActiveObservers();
            if (mInvalid.compareAndSet(false, true) && isActive) {
                mExecutor.execute(mRefreshRunnable);
            }
        }
    };

    public void invalidate() {
        ArchTaskExecutor.getInstance().executeOnMainThread(mInvalidationRunnable);
    }

    protected abstract T compute();
}
