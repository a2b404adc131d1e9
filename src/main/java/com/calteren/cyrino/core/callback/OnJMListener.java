/*
 * Callback that receives a module name, a function name and a JSON string.
 */
package com.calteren.cyrino.core.callback;

public interface OnJMListener {
    void callback(String moduleName, String funcName, String json);
}
