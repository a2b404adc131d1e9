/*
 * Receives OU auth event names together with their argument maps.
 */
package com.calteren.jm.ou;

import androidx.annotation.NonNull;

import java.util.Map;

public interface OuAuthEventListener {
    void onEvent(@NonNull String eventName, @NonNull Map<String, Object> args);
}
