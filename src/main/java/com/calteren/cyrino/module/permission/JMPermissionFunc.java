package com.calteren.cyrino.module.permission;

/**
 * permission 模块函数名/结果模型/请求码常量。
 */
public final class JMPermissionFunc {

    /**
     * Constants only; not instantiable.
     */
    private JMPermissionFunc() {
    }

    // function names
    public static final String REQUEST = "request";
    /**
     * request, check and openSystemSettings are the only func values PermissionImpl.callFunction
     * accepts.
     */
    public static final String CHECK = "check";
    public static final String OPEN_SYSTEM_SETTINGS = "openSystemSettings";

    // callback function names
    public static final String REQUEST_RESULT = "request_result";
    public static final String CHECK_RESULT = "check_result";

    // model name
    public static final String MODEL_PERMISSION = "Permission";

    // system permission request code
    public static final int REQUEST_CODE = 0x7011;
}
