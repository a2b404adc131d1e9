/*
 * Holds the event names that PlatformCashierPay passes to trackPayEvent for order creation, its
 * result, browser launch, and the game-side pay start and finish.
 */
package com.calteren.platform.cashierpay;

/** PlatformCashierPay 内部使用的 SDK 事件常量 */
final class CashierPayEvents {
    static final String PAY_ORDER_CREATE = "pay_order_create";
    static final String PAY_ORDER_CREATE_RESULT = "pay_order_create_result";
    static final String PAY_START = "pay_start";
    static final String GAME_PAY_START = "game_pay_start";
    static final String GAME_PAY_FINISH = "game_pay_finish";

    private CashierPayEvents() {}
}
