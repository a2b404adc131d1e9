package com.calteren.jm.share;

import android.net.Uri;

/**
 * 分享渠道抽象。
 * <p>
 * 每个渠道负责自身的安装判定与落地分享动作。
 */
public abstract class ShareChannel {

    /**
     * 渠道标识。
     */
    public abstract String getChannelId();

    /**
     * 图标资源 id（R.drawable.xxx）。
     */
    public abstract int getIconRes();

    /**
     * 渠道展示名。
     */
    public abstract String getChannelName();

    /**
     * 目标应用是否已安装。
     */
    public abstract boolean isInstalled();

    /**
     * 图片分享，imageUri 为文件 uri。
     */
    public abstract void shareImage(Uri imageUri, ShareCallback callback);

    /**
     * 文本分享。
     */
    public abstract void shareText(String text, ShareCallback callback);
}
