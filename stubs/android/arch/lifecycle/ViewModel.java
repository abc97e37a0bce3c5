// Stand-in for android.arch.lifecycle.ViewModel (Android Architecture Components).
package android.arch.lifecycle;

public abstract class ViewModel {
    // Called when the activity that holds this view model is destroyed.
    protected void onCleared() {
    }
}
