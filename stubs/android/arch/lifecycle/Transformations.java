// Stand-in for android.arch.lifecycle.Transformations (Android Architecture Components).
package android.arch.lifecycle;

import android.arch.core.util.Function;

public class Transformations {

    // Each value of source, passed through func on the main thread.
    public static <X, Y> LiveData<Y> map(LiveData<X> source, final Function<X, Y> func) {
        final MediatorLiveData<Y> result = new MediatorLiveData<>();
        result.addSource(source, new Observer<X>() {
            @Override
            public void onChanged(X x) {
                result.setValue(func.apply(x));
            }
        });
        return result;
    }
}
