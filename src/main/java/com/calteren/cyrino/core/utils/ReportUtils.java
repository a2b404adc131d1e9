package com.calteren.cyrino.core.utils;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 内部打点工具，包裹跨模块 evt 的调用样板代码。
 *
 * <p>调用方式：
 * <pre>
 *   ReportUtils.trace(ReportUtils.LIFE_INIT_START);
 *   ReportUtils.trace(ReportUtils.LIFE_INIT_RESULT, params);
 * </pre>
 */
public final class ReportUtils {

    private ReportUtils() {}

    // ---- lifecycle event 常量 ----

    /** SDK init 开始 */
    public static final String LIFE_INIT_START = "life_init_start";

    /** SDK init 结束 */
    public static final String LIFE_INIT_RESULT = "life_init_result";

    /** AD init 结束 */
    public static final String LIFE_INIT_RESULT_AD = "life_init_result_ad";

    public static final String LIFE_INIT_INSTALL = "life_init_install";

    // ---- 核心方法 ----

    /** 无参打点。 */
    public static void trace(String evtName) {
        trace(evtName, null);
    }

    /**
     * 带参打点，params 可为 null。
     */
    public static void trace(String evtName, Map<String, Object> params) {
        // A caller's map is modified in place: "event_name" is added, replacing any existing
        // value.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("event_name", evtName);
        // Dispatched through BaseModuleManager.sendInner with function name "trackEvent" and the
        // params map.
        BaseModuleManager.getInstance().sendInner("core", "analytics", "trackEvent", params);
    }
}
