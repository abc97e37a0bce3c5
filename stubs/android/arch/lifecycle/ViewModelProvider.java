// Stand-in for android.arch.lifecycle.ViewModelProvider (Android Architecture Components).
package android.arch.lifecycle;

import android.app.Application;

/**
 * Gives the store's view model of a class, made by the factory the first time it is asked for.
 */
public class ViewModelProvider {

    private static final String DEFAULT_KEY = "android.arch.lifecycle.ViewModelProvider.DefaultKey";

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final Factory mFactory;

    private final ViewModelStore mViewModelStore;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mFactory = factory;
        mViewModelStore = store;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // The library keys on the canonical name and throws IllegalArgumentException for local or
        // anonymous classes, which have none; this stub keys on getName and accepts them.
        String key = DEFAULT_KEY + ":" + modelClass.getName();
        ViewModel viewModel = mViewModelStore.get(key);
        if (modelClass.isInstance(viewModel)) {
            return modelClass.cast(viewModel);
        }
        T created = mFactory.create(modelClass);
        mViewModelStore.put(key, created);
        return created;
    }

    // Makes view models through their constructor without arguments.
    public static class NewInstanceFactory implements Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }

    // Makes an AndroidViewModel through its constructor taking the Application.
    public static class AndroidViewModelFactory extends NewInstanceFactory {
        private final Application mApplication;

        public AndroidViewModelFactory(Application application) {
            mApplication = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                try {
                    return modelClass.getConstructor(Application.class).newInstance(mApplication);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
            }
            return super.create(modelClass);
        }
    }
}
