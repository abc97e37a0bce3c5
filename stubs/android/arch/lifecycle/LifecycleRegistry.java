// Stand-in for android.arch.lifecycle.LifecycleRegistry (Android Architecture Components).
package android.arch.lifecycle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves each observer one event at a time to the owner's state: up in the order they were added,
 * down in reverse order.
 */
public class LifecycleRegistry extends Lifecycle {

    private final Map<LifecycleObserver, ObserverWithState> mObservers = new LinkedHashMap<>();

    /**
     * The library keeps its owner through a weak reference and skips syncing once the owner is
     * gone; this stub holds the owner strongly for as long as the registry lives.
     */
    private final LifecycleOwner mOwner;

    private State mState = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner provider) {
        mOwner = provider;
    }

    public void markState(State state) {
        moveToState(state);
    }

    public void handleLifecycleEvent(Event event) {
        moveToState(getStateAfter(event));
    }

    private void moveToState(State next) {
        boolean down = next.compareTo(mState) < 0;
        mState = next;
        List<ObserverWithState> observers = new ArrayList<>(mObservers.values());
        if (down) {
            Collections.reverse(observers);
        }
        for (ObserverWithState observer : observers) {
            observer.sync();
        }
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (mObservers.containsKey(observer)) {
            return;
        }
        ObserverWithState wrapper = new ObserverWithState(observer, mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        mObservers.put(observer, wrapper);
        // This stub raises a new observer straight to the registry's state, even when it is added
        // inside another observer's callback; the library raises it no higher than the state of
        // the observer added just before it.
        wrapper.sync();
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        ObserverWithState wrapper = mObservers.remove(observer);
        if (wrapper != null) {
            wrapper.mRemoved = true;
        }
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    static State getStateAfter(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
        }
        throw new IllegalArgumentException("Unexpected event value " + event);
    }

    private static Event upEvent(State state) {
        switch (state) {
            case DESTROYED:
            case INITIALIZED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            case STARTED:
                return Event.ON_RESUME;
        }
        throw new IllegalArgumentException("Unexpected state value " + state);
    }

    private static Event downEvent(State state) {
        switch (state) {
            case CREATED:
                return Event.ON_DESTROY;
            case STARTED:
                return Event.ON_STOP;
            case RESUMED:
                return Event.ON_PAUSE;
        }
        throw new IllegalArgumentException("Unexpected state value " + state);
    }

    /**
     * Wraps an observer: a GenericLifecycleObserver as it is, a class with a generated
     * `<Name>_LifecycleAdapter` through that adapter, any other through its @OnLifecycleEvent
     * methods.
     */
    static GenericLifecycleObserver getCallback(final Object object) {
        if (object instanceof GenericLifecycleObserver) {
            return (GenericLifecycleObserver) object;
        }
        Class<?> klass = object.getClass();
        try {
            Class<?> adapterClass = Class.forName(klass.getName().replace('$', '_') + "_LifecycleAdapter", true, klass.getClassLoader());
            Constructor<?> constructor = adapterClass.getDeclaredConstructor(klass);
            constructor.setAccessible(true);
            final GeneratedAdapter adapter = (GeneratedAdapter) constructor.newInstance(object);
            return new GenericLifecycleObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Event event) {
                    adapter.callMethods(event, false, null);
                    adapter.callMethods(event, true, null);
                }
            };
        } catch (ClassNotFoundException e) {
            // No generated adapter: the annotated methods are called by reflection.
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The library checks each @OnLifecycleEvent method and throws IllegalArgumentException for
        // more than two parameters, a first parameter that is not a LifecycleOwner, or a second
        // one that is not an Event or is used on any event but ON_ANY; this stub calls any
        // annotated method with the first N of source and event.
        final List<Method> methods = new ArrayList<>();
        for (Class<?> k = klass; k != null; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                if (method.isAnnotationPresent(OnLifecycleEvent.class)) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        return new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Event event) {
                for (Method method : methods) {
                    Event wanted = method.getAnnotation(OnLifecycleEvent.class).value();
                    if (wanted != event && wanted != Event.ON_ANY) {
                        continue;
                    }
                    Object[] args = new Object[] {source, event};
                    try {
                        method.invoke(object, Arrays.copyOf(args, method.getParameterTypes().length));
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Failed to call observer method", e);
                    }
                }
            }
        };
    }

    private class ObserverWithState {
        final GenericLifecycleObserver mCallback;
        State mState;
        boolean mRemoved;

        ObserverWithState(LifecycleObserver observer, State initialState) {
            mCallback = getCallback(observer);
            mState = initialState;
        }

        void sync() {
            while (!mRemoved && mState != LifecycleRegistry.this.mState) {
                Event event = mState.compareTo(LifecycleRegistry.this.mState) < 0 ? upEvent(mState) : downEvent(mState);
                mState = getStateAfter(event);
                mCallback.onStateChanged(mOwner, event);
            }
        }
    }
}
