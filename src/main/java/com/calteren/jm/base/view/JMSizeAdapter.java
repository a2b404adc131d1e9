/*
 * Converts sizes taken from a design drawing into screen pixels using one uniform scale, the
 * smaller of screen width over design width and screen height over design height. Screen size
 * comes from the activity content view once it has been laid out, otherwise from the display
 * metrics. Instances are built only through obtain, which keeps one static cached instance keyed
 * by design width, design height and orientation. Repeated calls with the same key reuse it, while
 * a rotation or a different design size replaces it.
 */
package com.calteren.jm.base.view;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.calteren.jm.base.JMBase;

public final class JMSizeAdapter {

    /**
     * The smaller of the two axis ratios, so a design scaled by it fits both axes; for example a
     * 1080x1920 screen and a 1334x750 design give 1080/1334 ≈ 0.81 and 1920/750 = 2.56, so 0.81.
     */
    private final float mScale;
    private final int mScreenWidth;
    private final int mScreenHeight;

    /**
     * Only one instance is cached, so callers alternating between two design sizes rebuild it on
     * every call.
     */
    private static JMSizeAdapter sCache;

    private static int sWidth;
    private static int sHeight;
    /**
     * Orientation at construction time; obtain compares it with the current orientation to decide
     * whether the cache is stale.
     */
    private boolean isPortrait = false;

    private JMSizeAdapter(int axureWidth, int axureHeight) {
        final ViewGroup contentView = getActivityContentView();
        // The content view reports 0x0 before its first layout, so the display metrics are used
        // until it has a real size.
        if (contentView != null && contentView.getWidth() != 0 && contentView.getHeight() != 0) {
            // 使用除去状态栏和ActionBar后的实际宽高
            mScreenWidth = contentView.getWidth();
            mScreenHeight = contentView.getHeight();
        } else {
            // Activity未获取到或内容区尚无尺寸，使用窗口宽高
            DisplayMetrics dm = JMBase.getAppContext().getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
        // 计算得到屏幕布局的真实横向/纵向的缩放值
        final float scaleWidth = axureWidth > 0 ? (mScreenWidth * 1F / axureWidth) : 1F;
        final float scaleHeight = axureHeight > 0 ? (mScreenHeight * 1F / axureHeight) : 1F;

        mScale = Math.min(scaleWidth, scaleHeight);

        // 是否为竖屏展示的
        isPortrait = JMBase.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 获取当前布局系统下尺寸的缩放值
     *
     * @return 返回当前布局系统下尺寸的缩放值
     */
    public float realScale() {
        return mScale;
    }

    /**
     * 返回此 int 值对应到当前屏幕下的值（真实 px 值）
     *
     * @param size 传入值，用于转换
     * @return 转化后的数值（不会小于1）
     */
    public int realSize(float size) {
        // The cast truncates toward zero and the result is raised to at least 1, so with scale
        // 0.81 an input of 1 gives 0.81, then 0, then 1; zero or negative inputs also come out as
        // 1.
        return Math.max(1, (int) (mScale * size));
    }

    /**
     * 返回此 float 值对应到当前屏幕下的值（真实 px 值），注意这个值是使用 float 表示的，并非是真实的 px
     * （因此，请勿用来作为尺寸比较）
     *
     * @param size 传入值，用于转换
     * @return 转化后的数值
     */
    public float realSizeF(float size) {
        // Neither rounded nor clamped, so the result can be below 1 or zero.
        return mScale * size;
    }

    /**
     * 获取当前屏幕宽
     * @return 当前屏幕宽
     */
    public int scWidth() {
        return mScreenWidth;
    }

    /**
     * 获取当前屏幕高
     * @return 当前屏幕高
     */
    public int scHeight() {
        return mScreenHeight;
    }

    @Override
    public String toString() {
        return "JMSizeAdapter{" +
                "mScale=" + mScale +
                ", mScreenWidth=" + mScreenWidth +
                ", mScreenHeight=" + mScreenHeight +
                '}';
    }

    private ViewGroup getActivityContentView() {
        if (!JMBase.isActivityAvailable()) {
            return null;
        }
        // Null when no activity is available, which makes the constructor fall back to display
        // metrics.
        return JMBase.getActivity().findViewById(android.R.id.content);
    }

    /**
     * 获取 JMSizeAdapter 对象（复用缓存，减少对象创建个数）
     * @param axureWidth 设计图宽
     * @param axureHeight 设计图高
     * @return {@link JMSizeAdapter}
     */
    public static JMSizeAdapter obtain(int axureWidth, int axureHeight) {
        boolean isPortrait = JMBase.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // sWidth and sHeight start at 0, but the null check on sCache keeps a first call with 0x0
        // from matching.
        if (axureWidth == sWidth && axureHeight == sHeight && sCache != null && isPortrait == sCache.isPortrait) {
            return sCache;
        } else {
            // 如果 width 和 height 都不变，但是屏幕的方向变化了，也意味着需要重新计算尺寸适配的比例值
            sWidth = axureWidth;
            sHeight = axureHeight;
            sCache = new JMSizeAdapter(axureWidth, axureHeight);
            return sCache;
        }
    }

    /**
     * Immutable width and height pair used to hand a design size to obtain.
     */
    public static class JMSize {
        public final int width;
        public final int height;

        public JMSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
