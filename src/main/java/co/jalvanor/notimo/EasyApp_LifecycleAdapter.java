/*
 * Forwards process lifecycle events to the app: ON_START calls onAppGotoForeground and ON_STOP
 * calls onAppGotoBackground, while other events and the onAny pass do nothing.
 */
package co.jalvanor.notimo;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.MethodCallsLogger;

public class EasyApp_LifecycleAdapter implements GeneratedAdapter {


    final EasyApp app;

    EasyApp_LifecycleAdapter(EasyApp app) {
        this.app = app;
    }

    @Override
    public void callMethods(Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger present, the method runs only if the logger approves its name; with no
            // logger it always runs.
            if (!hasLogger || logger.approveCall("onAppGotoForeground")) {
                app.onAppGotoForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppGotoBackground")) {
                app.onAppGotoBackground();
            }
            return;
        }
    }
}
