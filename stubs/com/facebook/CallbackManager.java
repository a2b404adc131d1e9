// Stand-in for the Facebook SDK's CallbackManager: turns the Facebook app's activity result into the dialog's callback.
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager {
    /** Hands an activity result to the callback registered for its request code; false when none is. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers the callback that answers the given request code (used by the dialogs). */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            Map<Integer, ResultHandler> handlers = new ConcurrentHashMap<>();
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler == null) return false;
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
