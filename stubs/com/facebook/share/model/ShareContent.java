// Stand-in for the Facebook SDK's ShareContent: what a share dialog hands to the Facebook app.
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    /** The send intent (type and extras) that carries this content. */
    public abstract Intent toIntent();
}
