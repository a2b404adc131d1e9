package com.calteren.jm.ou;

/**
 * OU 模块的本地 R 占位（当前无资源常量）。
 */
public final class R {
    private R() {
    }
}
