// Stand-in for android.arch.lifecycle.MethodCallsLogger (Android Architecture Components).
package android.arch.lifecycle;

import java.util.HashSet;
import java.util.Set;

public class MethodCallsLogger {
    private final Set<String> mCalledMethods = new HashSet<>();

    // True the first time a method name is offered, so each method runs once per event.
    public boolean approveCall(String name) {
        // The library also takes a call type; here a name is approved only once.
        return mCalledMethods.add(name);
    }
}
