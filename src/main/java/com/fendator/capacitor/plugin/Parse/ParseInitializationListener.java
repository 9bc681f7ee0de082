/*
 * Holds a process-wide initialized flag and a list of callbacks waiting for it.
 * addOnInitializedListener runs a callback at once if the flag is set, otherwise wraps it in a
 * main-looper Handler. setInitialized dispatches each queued handler, then sets the flag so later
 * calls skip the loop.
 */
package com.fendator.capacitor.plugin.Parse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.getcapacitor.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseInitializationListener {

    private static List<Handler> initializationHandlers = new CopyOnWriteArrayList<>();
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setInitialized() {
        if (!initialized) {
            for (Handler handler : initializationHandlers) {
                try {
                    // dispatchMessage runs the callback synchronously on the calling thread, not
                    // on the main looper. A throwing callback is only logged, so the remaining
                    // handlers still run.
                    handler.dispatchMessage(new Message());
                } catch (Exception e) {
                    Logger.error(
                        "com.parse.push error on calling initialization listener: " + e
                    );
                }
            }
            Logger.info("com.parse.push finished initialization of firebase");
            initialized = true;
        }
    }

    public static synchronized void addOnInitializedListener(
        Handler.Callback callback
    ) {
        if (isInitialized()) {
            callback.handleMessage(new Message());
        } else {
            initializationHandlers.add(new Handler(Looper.getMainLooper(), callback));
        }
    }
}
