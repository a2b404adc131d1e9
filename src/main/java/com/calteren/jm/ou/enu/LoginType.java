/*
 * Source-retained int constants that mark an operation as Login (0) or Bind (1); @IntDef restricts
 * annotated values to these two.
 */
package com.calteren.jm.ou.enu;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
    LoginType.Bind,
    LoginType.Login,
})
@Retention(RetentionPolicy.SOURCE)
public @interface LoginType {
    /** login */
    int Login = 0;
    /** bind */
    int Bind = 1;
}
