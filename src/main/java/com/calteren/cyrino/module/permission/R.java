package com.calteren.cyrino.module.permission;

/**
 * permission module resource reference object, retained as placeholder.
 */
public final class R {

    private R() {
    }
}
