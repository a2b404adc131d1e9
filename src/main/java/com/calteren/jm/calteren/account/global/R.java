package com.calteren.jm.calteren.account.global;

/**
 * 模块内资源占位类（空壳 R）。
 */
@SuppressWarnings("unused")
public final class R {
    private R() {}
}
