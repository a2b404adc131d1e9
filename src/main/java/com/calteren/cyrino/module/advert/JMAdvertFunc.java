/*
 * Holds no constants; its private constructor blocks any instance.
 */
package com.calteren.cyrino.module.advert;

/*----------------------广告模块-------------------*/
public final class JMAdvertFunc {
    private JMAdvertFunc() {
    }

}
/*----------------------广告模块-------------------*/
