/*
 * Builds a centred, rounded white card for a region agreement: a title, a grey region banner, a
 * scrolling checkbox tree built from the sections and items, and a confirm button.
 * buildAgreementView fills the card from a DataBean. While buildTree creates the TreeNode
 * hierarchy and its TreeCheckboxViews, it collects the ids of required sections and items. Every
 * checkbox change reaches onSelectedIdChangeListener, which enables the button only when
 * selectedIds contains every required id. Pressing the enabled button passes a copy of selectedIds
 * to the OnAgreementCheckedListener.
 */
package com.calteren.jm.agreement.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calteren.jm.agreement.model.DataBean;
import com.calteren.jm.agreement.model.TreeNode;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.view.JMSizeAdapter;
import com.calteren.jm.base.view.JMViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgreementView extends JMViewGroup<AgreementView> {

    private static final String TAG = "AgreementView";

    public static final String GROUP_ID = "jm_region_agreement_view"; // 编码的枚举值，请在一个模块类根据业务写死, 赋值给 groupId

    /**
     * WIDTH and HEIGHT size a separate adapter that is used only for the card's corner radius and
     * stroke.
     */
    private static final int WIDTH = 1332;
    private static final int HEIGHT = 750;
    private static final float MARGIN_FACTOR = 1.2f;


    private LinearLayout agContent;

    private RelativeLayout contentLayout;

    private DataBean data;

    /**
     * Shared with every TreeCheckboxView, which adds and removes ids as boxes change. Besides item
     * ids it can hold "root" and section ids.
     */
    private final Set<String> selectedIds = new HashSet<>();

    /**
     * Ids of the sections and items flagged required. The confirm button stays disabled until
     * selectedIds contains all of them.
     */
    private final Set<String> requiredIds = new HashSet<>();

    /**
     * Maps node id to view and is filled as each TreeCheckboxView constructor runs. buildTree uses
     * it to restyle sections and items.
     */
    private final Map<String, TreeCheckboxView> checkboxMap = new HashMap<>();

    private Button confirmButton;

    private JMSizeAdapter hlSizeAdapter;

    public AgreementView(Context context, String viewId) {
        super(context);
        // setAxureSize gets 1598 by 900 in landscape and the swapped pair in portrait.
        final boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            setAxureSize(1598, 900);
        } else {
            setAxureSize(900, 1598);
        }

        setGroupAndViewId(GROUP_ID, viewId);
        initView();
    }

    /**
     * contentLayout must exist before buildAgreementView runs, because that method clears and
     * refills it.
     */
    private void initView() {
        // 加入 view rootView
        contentLayout = createView(800, 660);

        // 拿到宽高属性配置的接口
        hlSizeAdapter = getSizeAdapter();
    }


    private RelativeLayout  createView(int layoutWidth, int layoutHeight) {
        final Context context = getContext();
        RelativeLayout baseView = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        baseView.setLayoutParams(lp);
        addView(baseView);

        LinearLayout rootView = new LinearLayout(context);
        // Positive sizes go through realSize. Zero or negative values such as MATCH_PARENT or
        // WRAP_CONTENT pass through unchanged.
        int realWidth = layoutWidth > 0 ? getSizeAdapter().realSize(layoutWidth) : layoutWidth;
        int realHeight = layoutHeight > 0 ? getSizeAdapter().realSize(layoutHeight) : layoutHeight;
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(realWidth, realHeight);
        rootLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.setLayoutParams(rootLp);
        baseView.addView(rootView, rootLp);
        {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);

            bg.setCornerRadius(JMSizeAdapter.obtain(WIDTH, HEIGHT).realSize(15.0F));

            bg.setColor(0xFFFFFFFF);

            // The stroke uses the same white as the fill, so the two match.
            bg.setStroke(JMSizeAdapter.obtain(WIDTH, HEIGHT).realSize(30.0F), 0xFFFFFFFF);

            rootView.setBackground(bg);

        }


        RelativeLayout container = new RelativeLayout(context);
        rootView.addView(container);
        // The inner container, not the card itself, is returned and becomes contentLayout.
        return container;

    }

    /**
     * Expects data.sections to be non-null, because buildTree iterates it directly.
     */
    public void buildAgreementView(DataBean data, OnAgreementCheckedListener listener) {
        this.data = data;
        this.checkedListener = listener;

        // Clearing the views and all three collections lets the card be rebuilt from new data
        // without stale ids or views.
        contentLayout.removeAllViews();
        checkboxMap.clear();
        selectedIds.clear();
        requiredIds.clear();

        final Context context = getContext();
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(rootLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView agTitle = new TextView(context);
        agTitle.setText(data.title);
        agTitle.setTypeface(Typeface.DEFAULT_BOLD);
        agTitle.setTextColor(Color.parseColor("#000000"));
        agTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(36.0F));
        agTitle.setPadding(realSize(30.0F), realSize(24.0F), realSize(24.0F), realSize(8.0F));

        rootLayout.addView(agTitle);

        LinearLayout subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F2F2F2"));
        bg.setCornerRadius(realSize(20.0F));
        subLayout.setBackground(bg);

        subLayout.setPadding(realSize(50.0F), 0, 0, 0 );

        TextView regionPrefixView = new TextView(context);
        regionPrefixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(38.0F));
        regionPrefixView.setText(data.region_prefix + ": ");
        int color;
        // Any parse failure, including a missing colour string, falls back to black.
        try {
            color = Color.parseColor(data.region_prefix_color);
        } catch (Exception e) {
            color = Color.BLACK;
        }
        regionPrefixView.setTextColor(color);
        subLayout.addView(regionPrefixView);
        TextView regionNameView = new TextView(context);
        regionNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(38.0F));
        regionNameView.setText(data.region);
        regionNameView.setTextColor(Color.parseColor("#000000"));
        regionNameView.setTypeface(Typeface.DEFAULT_BOLD);
        subLayout.addView(regionNameView);

        LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                realSize(84.0F));
        subLayoutParams.setMargins(realSize(35.0F), 0, realSize(30.0F), 0);
        rootLayout.addView(subLayout, subLayoutParams);

        agContent = new LinearLayout(context);
        agContent.setOrientation(LinearLayout.VERTICAL);
        // buildTree fills requiredIds here, before the listener call below reads it.
        buildTree(context, agContent);

        ScrollView scrollView = new ScrollView(context);
        // The tree scrolls inside a fixed height taken from realSize(350).
        int realHeight = realSize(350.0F);
        scrollView.addView(agContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                realHeight
        );
        layoutParams.setMargins(realSize(30.0F), realSize(15.0F), realSize(30.0F), realSize(15.0F));
        rootLayout.addView(scrollView, layoutParams);

        confirmButton = new Button(context);
        confirmButton.setText(data.confirm_button_text);
        confirmButton.setPadding(0,0,0,0);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(36.0F));
        confirmButton.setTextColor(Color.parseColor("#000000"));

        int buttonHeight = realSize(84.0F);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeight);

        buttonParams.setMargins(realSize(40.0F), realSize(24.0F), realSize(40.0F), realSize(16.0F));

        // Initial disabled state
        confirmButton.setEnabled(false);
        // Afterwards the enabled state changes only through onSelectedIdChangeListener, which runs
        // once after building and after each checkbox click.
        confirmButton.setBackground(bg(Color.parseColor("#E6E7EB"), realSize(40.0F)));

        rootLayout.addView(confirmButton, buttonParams);
        // Must run after confirmButton exists, because the listener sets the button's state. With
        // no required ids, containsAll is true and the button starts enabled.
        onSelectedIdChangeListener.onSelectedIdChange(selectedIds);

        confirmButton.setOnClickListener(v -> {
            if (checkedListener != null) {
                // A copy is passed so that later checkbox clicks do not change the set the
                // listener received.
                checkedListener.onResult(new HashSet<>(selectedIds));
            }
        });

    }


    private void buildTree(Context context, ViewGroup container) {
        // 根节点
        TreeNode root = new TreeNode("root", data.content, TreeNode.Direction.VERTICAL);

        for (DataBean.SectionBean section : data.sections) {
            if (section == null) continue;
            // Each section lays out its item children in a row.
            TreeNode sectionNode = new TreeNode(section.id, section.content, TreeNode.Direction.HORIZONTAL);
            root.children.add(sectionNode);

            if (section.required) {
                requiredIds.add(section.id);
            }

            // Only multiple_selection sections get item children; sections of other types stay
            // leaves.
            if ("multiple_selection".equals(section.type)) {
                if (section.items != null && !section.items.isEmpty()) {
                    for (DataBean.ItemBean item : section.items) {
                        TreeNode itemNode = new TreeNode(item.id, item.content, TreeNode.Direction.HORIZONTAL);
                        sectionNode.children.add(itemNode);
                        // A required section that has items counts as selected only when all of
                        // its items are checked, because syncParentState marks it CHECKED only
                        // then.
                        if (item.required) {
                            requiredIds.add(item.id);
                        }
                    }
                }

            }
        }

        // The root view's constructor recursively creates every child view and fills checkboxMap.
        TreeCheckboxView rootView = new TreeCheckboxView(
                context, root, checkboxMap, hlSizeAdapter, selectedIds, onSelectedIdChangeListener
        );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(realSize(30.0F), 0, 0, 0);
        container.addView(rootView, lp);
        rootView.getCheckBox().setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(32.0F));

        // after initial building, update each view using original section data
        for (DataBean.SectionBean section : data.sections ) {
            if (section == null) continue;
            TreeCheckboxView nodeView = checkboxMap.get(section.id);
            if (nodeView != null) {
                TriStateCheckBox cb = nodeView.getCheckBox();
                if (cb != null) {
                    cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(32.0F));
                    // Link sections need LinkMovementMethod so that the ClickableSpan from
                    // buildSpannable receives taps.
                    if ("single_selection_with_link".equals(section.type)) {
                        SpannableString ss = buildSpannable(section, context);
                        cb.setText(ss);
                        cb.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        cb.setText(section.content);
                    }
                    if ("multiple_selection".equals(section.type)) {
                        if (section.items != null && !section.items.isEmpty()) {
                            for (DataBean.ItemBean item : section.items) {
                                TreeCheckboxView itemView = checkboxMap.get(item.id);
                                if (itemView != null) {
                                    TriStateCheckBox icb = itemView.getCheckBox();
                                    if (icb != null) {
                                        // Items use smaller text than sections, 27 against 32.
                                        icb.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(27.0F));
                                        icb.setText(item.content);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins prefix, content and suffix, then makes only the content a coloured, clickable link.
     * For example, prefix "Read the " (9 chars) and content "Terms" give a link on characters 9 to
     * 14. A null prefix or suffix becomes empty, and without a link the plain text is returned
     * unstyled.
     */
    private SpannableString buildSpannable(DataBean.SectionBean section, Context context) {
        String prefix = section.content_prefix == null ? "" : section.content_prefix;
        String suffix = section.content_suffix == null ? "" : section.content_suffix;
        String fullContent = prefix + section.content + suffix;
        SpannableString ss = new SpannableString(fullContent);

        if (!TextUtils.isEmpty(section.link)) {
            int start = prefix.length();
            int end = start + section.content.length();
            int linkColor;
            try {
                // Falls back to a fixed link colour when link_color is missing or invalid.
                linkColor = Color.parseColor(section.link_color);
            } catch (Exception e) {
                linkColor = Color.parseColor("#0099FF");
            }
            ss.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Asks the system to handle an ACTION_VIEW intent for the link. If starting it
                    // throws, a toast and a log entry are shown instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.link));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "Cannot open link", Toast.LENGTH_SHORT).show();
                        JMLog.e(TAG, "[buildSpannable] open link failed: " + e.getMessage());
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false); // 不显示下划线
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Shared helper that makes the rounded, solid backgrounds of the confirm button.
     */
    public static Drawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }


    /**
     * Called once from buildAgreementView and again from each refreshed TreeCheckboxView. It reads
     * confirmButton, so it must not fire before the button is created.
     */
    private final OnSelectedIdChangeListener onSelectedIdChangeListener = new OnSelectedIdChangeListener() {
        @Override
        public void onSelectedIdChange(Set<String> selectedIds) {
            // For example, required {a, b} with selected {a} disables the button, and selecting b
            // as well enables it.
            if (selectedIds.containsAll(requiredIds)) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(bg(Color.parseColor("#FFCD00"), realSize(40.0F)));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setBackground(bg(Color.parseColor("#E6E7EB"), realSize(40.0F)));
            }
        }
    };


    public interface OnSelectedIdChangeListener {
        void onSelectedIdChange(Set<String> selectedIds);
    }

    /**
     * Set on each buildAgreementView call. The click handler reads it at click time.
     */
    private OnAgreementCheckedListener checkedListener;

    public interface OnAgreementCheckedListener {
        void onResult(Set<String> selectedIds);
    }

}
