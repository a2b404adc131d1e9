package com.calteren.cyrino.module.common;

/**
 * common module 资源引用对象，仅占位。
 *
 */
public final class R {

    private R() {
    }
}
