/*
 * Builds a birthday picker dialog in code on top of ViewBase: build(callback) stacks a header with
 * a close icon, a notice, a tappable date row and a confirm button. Tapping the row opens the
 * platform DatePickerDialog, whose result is kept in selectedYear/Month/Day. Each pick refreshes
 * the shown date and the confirm button's enabled state and colour. Confirm passes the date to
 * Callback.onConfirm as a yyyy-MM-dd string, and close calls onClose. build must run before
 * anything that touches tvDateValue or btnConfirm, since it creates them.
 */
package com.calteren.jm.globalrealname.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.view.ViewBase;
import com.calteren.jm.globalrealname.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 出生日期选择弹窗。
 */
public class BirthdayView extends ViewBase<BirthdayView> {

    public static final String GROUP_ID = "jm_global_realname_view";

    private static final String TAG = "BirthdayView";

    /**
     * Zero-pads each part, so year 2000, month 1 and day 9 format as "2000-01-09".
     */
    private static final String DATE_FORMAT = "%04d-%02d-%02d";

    private Callback callback;
    private RelativeLayout contentLayout;
    private TextView tvDateValue;
    private TextView btnConfirm;

    /**
     * -1 means nothing has been picked yet; selectedMonth holds the 0-based month exactly as
     * DatePickerDialog reports it.
     */
    private int selectedYear = -1;
    private int selectedMonth = -1;
    private int selectedDay = -1;

    public BirthdayView(Context context, String viewId) {
        super(context);
        setGroupAndViewId(GROUP_ID, viewId);
        // The layout from createView is kept as the container that build empties and refills.
        contentLayout = createView(800, 620);
    }

    public void build(Callback callback) {
        this.callback = callback;
        // Clearing first means a repeated build replaces the old widgets instead of stacking a
        // second set; the selected date is not reset, so a rebuilt view still shows the earlier
        // pick.
        contentLayout.removeAllViews();

        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        contentLayout.addView(root, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // root is a vertical LinearLayout, so this call order is the top-to-bottom order on
        // screen; the last two calls also create the views that the two update calls below
        // dereference.
        buildHeader(context, root);
        buildTip(context, root);
        buildDateField(context, root);
        buildConfirmButton(context, root);

        // Before any pick this shows empty grey text and a disabled grey button.
        updateDateText();
        updateConfirmState();
    }

    private void buildHeader(Context context, LinearLayout root) {
        RelativeLayout header = new RelativeLayout(context);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(96f)));

        ImageView logoView = new ImageView(context);
        logoView.setImageResource(R.drawable.calteren_title);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                realSize(380f),
                realSize(50f));
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoParams.topMargin = realSize(30f);
        header.addView(logoView, logoParams);

        ImageView closeView = new ImageView(context);
        closeView.setScaleType(ImageView.ScaleType.FIT_XY);
        closeView.setImageResource(R.drawable.calteren_close);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                realSize(56f),
                realSize(56f));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.topMargin = realSize(26f);
        header.addView(closeView, closeParams);
        closeView.setOnClickListener(v -> {
            // callback is read at click time, so closing does nothing while no callback is set.
            if (callback != null) {
                callback.onClose();
            }
        });

        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#EEF0F3"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(2f));
        // Negative side margins make the divider reach 30 scaled units past root's left and right
        // edges, drawing a full-width line under the header.
        dividerParams.leftMargin = -realSize(30f);
        dividerParams.rightMargin = -realSize(30f);
        dividerParams.topMargin = realSize(22f);
        root.addView(divider, dividerParams);
    }

    private void buildTip(Context context, LinearLayout root) {
        TextView tvTip = new TextView(context);
        tvTip.setText(JMLang.getString("select_birth_date_notice"));
        tvTip.setTextColor(Color.parseColor("#B08A3E"));
        tvTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(26f));
        tvTip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.topMargin = realSize(46f);
        tipParams.leftMargin = realSize(40f);
        tipParams.rightMargin = realSize(40f);
        root.addView(tvTip, tipParams);
    }

    private void buildDateField(Context context, LinearLayout root) {
        TextView tvLabel = new TextView(context);
        tvLabel.setText(JMLang.getString("birth_date"));
        tvLabel.setTextColor(Color.parseColor("#111827"));
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(28f));
        tvLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = realSize(46f);
        labelParams.leftMargin = realSize(40f);
        root.addView(tvLabel, labelParams);

        LinearLayout dateRow = new LinearLayout(context);
        dateRow.setOrientation(LinearLayout.HORIZONTAL);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateRow.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16f)));
        dateRow.setPadding(realSize(28f), 0, realSize(28f), 0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(96f));
        rowParams.topMargin = realSize(20f);
        rowParams.leftMargin = realSize(40f);
        rowParams.rightMargin = realSize(40f);
        root.addView(dateRow, rowParams);

        tvDateValue = new TextView(context);
        tvDateValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30f));
        // Zero width with weight 1 gives the text all the row width left after the icon, which
        // pushes the icon to the row's end.
        dateRow.addView(tvDateValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView ivCalendar = new ImageView(context);
        int iconSize = realSize(40f);
        ivCalendar.setImageDrawable(new CalendarIconDrawable(Color.parseColor("#6B7280"), iconSize, realSize(3f)));
        dateRow.addView(ivCalendar, new LinearLayout.LayoutParams(iconSize, iconSize));
        // Tapping either the row or the icon opens the same picker.
        dateRow.setOnClickListener(v -> showDatePicker());
        ivCalendar.setOnClickListener(v -> showDatePicker());
    }

    private void buildConfirmButton(Context context, LinearLayout root) {
        btnConfirm = new TextView(context);
        btnConfirm.setText(JMLang.getString("accept"));
        btnConfirm.setTextColor(Color.parseColor("#111111"));
        btnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34f));
        btnConfirm.setTypeface(Typeface.DEFAULT_BOLD);
        btnConfirm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(100f));
        buttonParams.topMargin = realSize(56f);
        buttonParams.bottomMargin = realSize(40f);
        buttonParams.leftMargin = realSize(40f);
        buttonParams.rightMargin = realSize(40f);
        root.addView(btnConfirm, buttonParams);

        btnConfirm.setOnClickListener(v -> {
            // Re-checks the selection, so a click never reports the empty string that getBirthday
            // returns before a pick.
            if (!hasSelected()) {
                return;
            }
            if (callback != null) {
                callback.onConfirm(getBirthday());
            }
        });
    }

    private void showDatePicker() {
        Context context = getContext();
        // The picker is only shown from an Activity context; otherwise the tap just logs an error
        // and nothing opens.
        if (!(context instanceof Activity)) {
            JMLog.e(TAG, "[showDatePicker] context is not Activity");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // The first open starts on today's month and day, 18 years back; later opens start on the
        // last picked date.
        int initialYear = hasSelected() ? selectedYear : calendar.get(Calendar.YEAR) - 18;
        int initialMonth = hasSelected() ? selectedMonth : calendar.get(Calendar.MONTH);
        int initialDay = hasSelected() ? selectedDay : calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(
                context,
                (view, year, month, dayOfMonth) -> {
                    // All three fields are set together here, which is what lets hasSelected look
                    // at the year alone.
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = dayOfMonth;
                    updateDateText();
                    updateConfirmState();
                },
                initialYear,
                initialMonth,
                initialDay);
        // Caps the picker at the current moment so future dates can't be picked; no minimum is
        // set.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void updateDateText() {
        if (hasSelected()) {
            tvDateValue.setText(getBirthday());
            tvDateValue.setTextColor(Color.parseColor("#111827"));
        } else {
            tvDateValue.setText("");
            tvDateValue.setTextColor(Color.parseColor("#9CA3AF"));
        }
    }

    private void updateConfirmState() {
        boolean enabled = hasSelected();
        btnConfirm.setEnabled(enabled);
        // A new rounded background is made on each call: yellow when a date is picked and grey
        // when not.
        btnConfirm.setBackground(bg(Color.parseColor(enabled ? "#FFCD00" : "#E6E7EB"), realSize(20f)));
    }

    private boolean hasSelected() {
        // The year becomes positive only once the picker callback has run, since it starts at -1.
        return selectedYear > 0;
    }

    public String getBirthday() {
        if (!hasSelected()) {
            return "";
        }
        // Adds 1 to turn the 0-based month into a calendar month; Locale.US keeps the digits ASCII
        // whatever the device locale is.
        return String.format(Locale.US, DATE_FORMAT, selectedYear, selectedMonth + 1, selectedDay);
    }

    /**
     * Returns a solid-colour rectangle with rounded corners, the radius given in pixels.
     */
    public static Drawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Receives the dialog's two outcomes; onConfirm is only called once a date has been picked.
     */
    public interface Callback {
        void onClose();

        void onConfirm(String birthday);
    }
}
