/*
 * Holds a login path constant and static entry points for guest login, account binding, login
 * verification, order creation and verification, and fetching the product list.
 */
package com.calteren.cyrino.module.platform.api;

public class PlatformApi {

    private static final String LOGIN = "/api/login";


    /**
     * 游客登录相关接口
     * 游客登录、账号绑定
     */
    public static void guestLogin() {

    }

    public static void accountBind() {
        
    }

    public static void loginVerify() {
        
    }

    /**
     * 充值相关接口
     */
    public static void createOrder() {

    }

    public static void verifyOrder() {
        
    }

    public static void getProductList() {
        
    }
}
