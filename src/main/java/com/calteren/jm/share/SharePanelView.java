package com.calteren.jm.share;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewGroup;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * 分享面板 View
 * <p>
 * 展示渠道图标和文案，响应用户点击；无图像时复制文案，
 * 有图像时提供「保存图像」按钮（保存到系统相册）。
 */
public class SharePanelView extends JMViewGroup<SharePanelView> {
    /**
     * Log tag for every JMLog call in this class.
     */
    private static final String TAG = "SharePanelView";
    /**
     * Portrait design canvas size; the constructor swaps width and height in landscape, so a
     * landscape screen uses 1334 by 750.
     */
    private static final int DESIGN_WIDTH = 750;
    private static final int DESIGN_HEIGHT = 1334;
    /**
     * Design width of the card, used in buildGrid to divide the row into equal cells.
     */
    private static final int CARD_DESIGN_WIDTH = 640;
    /**
     * Number of cells per grid row; the extra action cell counts toward this as well.
     */
    private static final int PER_ROW = 3;

    private final List<ShareChannel> mChannels;
    private final ShareContent mContent;
    private final ShareCallback mCallback;
    /**
     * Set once the user has picked a channel, copied, or started saving, so the close listener can
     * tell a real choice from a plain dismissal.
     */
    private boolean mClicked = false;
    /**
     * Guards dispatchResult so the callback fires at most once, whichever path ends the panel
     * first.
     */
    private boolean mCallbackHandled = false;

    public SharePanelView(@NonNull Context context,
                   @NonNull List<ShareChannel> channels,
                   @NonNull ShareContent content,
                   @Nullable ShareCallback callback) {
        super(context);
        this.mChannels = channels;
        this.mContent = content;
        this.mCallback = callback;

        // The design size follows the orientation at construction time; a later rotation does not
        // re-run this check.
        if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setAxureSize(DESIGN_HEIGHT, DESIGN_WIDTH);
        } else {
            this.setAxureSize(DESIGN_WIDTH, DESIGN_HEIGHT);
        }

        this.setGroupAndViewId("share", "panel");
        this.setCancelable(true);
        // On close the manager always learns whether a choice was made; a cancel result goes to
        // the callback only when nothing was picked.
        this.setOnCloseListener(v -> {
            boolean clicked = SharePanelView.this.mClicked;
            SharePanelManager.onPanelClosed(clicked, null);
            if (!clicked) {
                this.dispatchResult(false, "cancel");
            }
        });

        this.buildViews();
    }

    private void buildViews() {
        // Taps on the root view and on the dim background both dismiss the panel, as does the
        // cancel button below.
        this.setOnClickListener(v -> SharePanelView.this.closeCurrentView());

        View bg = new View(this.getContext());
        bg.setBackgroundColor(Color.parseColor("#80000000"));
        bg.setOnClickListener(v -> SharePanelView.this.closeCurrentView());
        this.addView(bg, new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // The corner radius goes through realSize like every other dimension here, so it is in the
        // same units as the card width.
        panel.setBackground(this.buildRoundCard(this.realSize(16)));
        panel.setClickable(true);
        int pad = this.realSize(20);
        panel.setPadding(pad, pad, pad, pad);
        android.widget.RelativeLayout.LayoutParams panelParams = new android.widget.RelativeLayout.LayoutParams(
                this.realSize(CARD_DESIGN_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        this.addView(panel, panelParams);

        TextView title = new TextView(this.getContext());
        title.setText(JMLang.getString("select_share_method"));
        title.setTextColor(Color.parseColor("#333333"));
        // Unit 0 is pixels, so the realSize result is used as the text size directly.
        title.setTextSize(0, this.realSize(30));
        title.setGravity(Gravity.CENTER);
        panel.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.realSize(88)));

        LinearLayout grid = this.buildGrid();
        panel.addView(grid);

        View divider = new View(this.getContext());
        divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.realSize(2));
        divLp.topMargin = this.realSize(16);
        panel.addView(divider, divLp);

        TextView cancelBtn = new TextView(this.getContext());
        cancelBtn.setText(JMLang.getString("cancel"));
        cancelBtn.setTextColor(Color.parseColor("#666666"));
        cancelBtn.setTextSize(0, this.realSize(28));
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setOnClickListener(v -> SharePanelView.this.closeCurrentView());
        panel.addView(cancelBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.realSize(96)));
    }

    private LinearLayout buildGrid() {
        LinearLayout container = new LinearLayout(this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        int vPad = this.realSize(24);
        container.setPadding(0, vPad, 0, vPad);

        // One slot more than the channels, for the copy or save-image action cell that always
        // follows the last channel.
        int n = this.mChannels.size() + 1;
        // Ceiling division: with 4 channels n is 5 and rows is (5 + 2) / 3 = 2; with no channels n
        // is 1 and rows is 1.
        int rows = (n + PER_ROW - 1) / PER_ROW;
        // The card's usable width after its left and right padding, split into PER_ROW cells; if
        // realSize returned design values unchanged, this would be (640 - 40) / 3 = 200.
        int cellW = (this.realSize(CARD_DESIGN_WIDTH) - this.realSize(20) * 2) / PER_ROW;

        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(this.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Only rows after the first get a top margin, so the grid's own vertical padding sets
            // the gap above the first row.
            if (row > 0) {
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = this.realSize(24);
                rowLayout.setLayoutParams(rowLp);
            }
            for (int col = 0; col < PER_ROW; col++) {
                // Cells are filled row by row: indexes below the channel count are channels, the
                // next index is the action cell, and any remaining slots are empty spacers that
                // keep the last row aligned.
                int idx = row * PER_ROW + col;
                if (idx < this.mChannels.size()) {
                    rowLayout.addView(this.buildCell(this.mChannels.get(idx), cellW));
                } else if (idx == this.mChannels.size()) {
                    rowLayout.addView(this.buildActionCell(cellW));
                } else {
                    // Spacer with the same width and height as a real cell, so a partial last row
                    // keeps its cells left-aligned.
                    rowLayout.addView(new View(this.getContext()),
                            new LinearLayout.LayoutParams(cellW, this.realSize(180)));
                }
            }
            container.addView(rowLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return container;
    }

    private View buildCell(@NonNull ShareChannel channel, int cellW) {
        LinearLayout cell = new LinearLayout(this.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        int cellH = this.realSize(180);
        cell.setLayoutParams(new LinearLayout.LayoutParams(cellW, cellH));

        // Install state is read once when the cell is built and captured by the click listener,
        // not rechecked on each tap.
        boolean installed = channel.isInstalled();

        ImageView icon = new ImageView(this.getContext());
        int iconSize = this.realSize(96);
        try {
            icon.setImageDrawable(ContextCompat.getDrawable(this.getContext(), channel.getIconRes()));
        } catch (Exception e) {
            JMLog.e(TAG, "buildCell: load icon failed: " + e.getMessage());
        }
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView name = new TextView(this.getContext());
        name.setText(channel.getChannelName());
        name.setTextColor(Color.parseColor("#333333"));
        name.setTextSize(0, this.realSize(24));
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = this.realSize(12);
        cell.addView(name, nameLp);

        cell.setOnClickListener(v -> {
            // A tap on a missing app leaves mClicked false, so closing afterwards still reports a
            // cancel.
            if (!installed) {
                // 应用未安装时 toast 提示，不关闭面板
                String msg = channel.getChannelName() + " "
                        + JMLang.getString("share_target_not_installed");
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Marked before handing off so that, if the panel closes during or after the manager's
            // handling, the close listener does not report a cancel.
            SharePanelView.this.mClicked = true;
            SharePanelManager.onChannelClicked(channel, mContent, mCallback);
        });

        return cell;
    }

    private View buildActionCell(int cellW) {
        LinearLayout cell = new LinearLayout(this.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setLayoutParams(new LinearLayout.LayoutParams(cellW, this.realSize(180)));

        // Decides once, at build time, both the cell label and whether a tap saves the image or
        // copies the text.
        final boolean hasImage = this.mContent.hasImage();

        ImageView icon = new ImageView(this.getContext());
        int iconSize = this.realSize(96);
        try {
            icon.setImageResource(R.drawable.copy);
        } catch (Exception e) {
            JMLog.e(TAG, "buildActionCell: load icon failed: " + e.getMessage());
        }
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView name = new TextView(this.getContext());
        name.setText(JMLang.getString(hasImage ? "save_image" : "copy"));
        name.setTextColor(Color.parseColor("#333333"));
        name.setTextSize(0, this.realSize(24));
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = this.realSize(12);
        cell.addView(name, nameLp);

        cell.setOnClickListener(v -> {
            if (hasImage) {
                this.saveImageToGallery();
            } else {
                this.copyContent();
            }
        });
        return cell;
    }

    // ---- 结果回调 ----

    private void dispatchResult(boolean success, String message) {
        // First caller wins; the flag is set on the calling thread before posting, so a second
        // call made before the post runs is still ignored.
        if (this.mCallbackHandled) return;
        this.mCallbackHandled = true;
        ThreadUtil.runOnUI(() -> {
            // The callback may be null, so results are only delivered when one was given.
            if (this.mCallback != null) this.mCallback.onResult(success, message);
        });
    }

    // ---- 复制文案 ----

    private void copyContent() {
        String text = this.mContent.text;
        // Empty or null text shows a failure toast and leaves the panel open without dispatching
        // any result.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this.getContext(), JMLang.getString("copy_failed_retry"), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("share", text));
            }
        } catch (Exception e) {
            // A clipboard error is only logged; the flow below still continues to close the panel
            // and report success.
            JMLog.e(TAG, "copyContent error: " + e.getMessage());
        }
        Toast.makeText(this.getContext(), JMLang.getString("copied"), Toast.LENGTH_SHORT).show();
        // Set before closing so that, if the close listener runs, it does not also try to report a
        // cancel.
        this.mClicked = true;
        this.closeCurrentView();
        dispatchResult(true, "copied");
    }

    // ---- 保存图像到相册 ----

    private void saveImageToGallery() {
        // Without an image URI nothing is saved; the panel stays open and no result is dispatched.
        if (this.mContent.imageUri == null) {
            Toast.makeText(this.getContext(), JMLang.getString("save_image_failed"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the background work starts, so a dismissal while saving is not reported as a
        // cancel.
        this.mClicked = true;
        final Context context = this.getContext();
        final Uri uri = this.mContent.imageUri;
        // Reading and writing run off the UI thread; only the toast, close and dispatch go back to
        // the UI thread.
        ThreadUtil.exec(() -> {
            boolean success = doSaveImage(context, uri);
            ThreadUtil.runOnUI(() -> this.onSaveImageResult(success));
        });
    }

    private boolean doSaveImage(@NonNull Context context, @NonNull Uri uri) {
        // Names are unique only to the millisecond, so two saves in the same millisecond would
        // share a file name.
        String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        // The input stream is closed by try-with-resources on every return path, including the
        // early failures below.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                JMLog.e(TAG, "doSaveImage: open input stream failed");
                return false;
            }
            // From Android 10 the image is written through a MediaStore insert under
            // Pictures/Calteren; older versions write the file directly and request a media scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Calteren");
                // The row is inserted as pending while it is being written, and IS_PENDING is
                // cleared only after a successful copy.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri item = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (item == null) {
                    JMLog.e(TAG, "doSaveImage: MediaStore insert failed");
                    return false;
                }
                boolean writeOk = true;
                try (java.io.OutputStream out = context.getContentResolver().openOutputStream(item)) {
                    if (out != null) {
                        writeOk = copyStream(is, out);
                    } else {
                        writeOk = false;
                    }
                } catch (Exception e) {
                    JMLog.e(TAG, "doSaveImage: write failed: " + e.getMessage());
                    writeOk = false;
                }
                if (writeOk) {
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    context.getContentResolver().update(item, values, null, null);
                } else {
                    context.getContentResolver().delete(item, null, null);
                }
                return writeOk;
            } else {
                // Older path: the Calteren folder under the public Pictures directory is created
                // if it is missing, and a failure to create it ends the save.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Calteren");
                if (!dir.exists() && !dir.mkdirs()) {
                    JMLog.e(TAG, "doSaveImage: mkdirs failed");
                    return false;
                }
                File file = new File(dir, fileName);
                boolean writeOk;
                // The output stream is closed before the scan broadcast, so the scanner sees the
                // finished file.
                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    writeOk = copyStream(is, out);
                }
                if (writeOk) {
                    // 刷新相册索引（Android 9 及以下）
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(file));
                    context.sendBroadcast(scanIntent);
                }
                return writeOk;
            }
        } catch (Exception e) {
            JMLog.e(TAG, "doSaveImage error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Always runs on the UI thread after the background save, whether it succeeded or not.
     */
    private void onSaveImageResult(boolean success) {
        String msg = success ? JMLang.getString("save_image_success") : JMLang.getString("save_image_failed");
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT).show();
        // Closing always follows a save attempt, and the dispatched message is "saved" or "save
        // failed" to match the toast.
        this.mClicked = true;
        this.closeCurrentView();
        dispatchResult(success, success ? "saved" : "save failed");
    }

    private static boolean copyStream(@NonNull InputStream is, @NonNull java.io.OutputStream os) {
        try {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop stops only at the end of the stream.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            JMLog.e(TAG, "copyStream error: " + e.getMessage());
            return false;
        }
    }

    // ---- 背景构建 ----

    private GradientDrawable buildRoundCard(float r) {
        // Plain white rounded rectangle; r is already in pixels when it arrives here.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(Color.WHITE);
        d.setCornerRadius(r);
        return d;
    }
}
