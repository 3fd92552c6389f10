// Stand-in for com.facebook.CallbackManager (Facebook Android SDK 4.x). SyncOptionsFragment creates
// one with CallbackManager.Factory.create() and forwards its onActivityResult to it. Sign-in
// widgets register a handler for their request code; onActivityResult hands a result with that
// code to it.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Routes activity results to the handlers registered for their request codes.
 */
public class CallbackManager {

    /**
     * Handles the result of one request code.
     */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * True when a handler is registered for requestCode and took the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // An unregistered code gives false; the SDK's implementation would first try callbacks
        // registered for every manager.
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
