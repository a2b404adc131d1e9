/*
 * Carries what one share action sends; SharePanelManager checks hasImage first, so an image wins
 * whenever both are set.
 */
package com.calteren.jm.share;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 分享内容载体。
 * <p>
 * imageUri 与 text 二选一（也可同时存在）：有图片优先分享图片，否则分享文本。
 */
public final class ShareContent {

    public Uri imageUri;
    public String text;

    public boolean hasImage() {
        return imageUri != null;
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }
}
