/*
 * Listener told of a module name, a function name and a JSON string.
 */
package com.calteren.cyrino.core.callback;

public interface OnModuleListener {

    void onModule(String moduleName, String funcName,String json);
}
