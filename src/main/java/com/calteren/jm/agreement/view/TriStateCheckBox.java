/*
 * CheckBox that shows one of three fixed-size icons for a TreeNode.State. It keeps the platform
 * checked flag in step, so callers can still read isChecked.
 */
package com.calteren.jm.agreement.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.calteren.jm.agreement.R;
import com.calteren.jm.agreement.model.TreeNode;
import com.calteren.jm.base.view.JMSizeAdapter;

public class TriStateCheckBox extends CheckBox {
    private TreeNode.State state = TreeNode.State.UNCHECKED;

    private final Drawable checked, unchecked, indeterminate;

    private final int iconSize;  // 图标尺寸

    public TriStateCheckBox(Context context, JMSizeAdapter hlSizeAdapter) {
        super(context);
        setPadding(hlSizeAdapter.realSize(20.0F), 0, 0, 0);
        // The left padding and the icon edge both come from realSize, given 20 and 30.
        iconSize = hlSizeAdapter.realSize(30.0F);
        checked = new FixedSizeDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.cb_checked),
                iconSize, iconSize);

        unchecked = new FixedSizeDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.cb_unchecked),
                iconSize, iconSize);

        indeterminate = new FixedSizeDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.cb_selected),
                iconSize, iconSize);

    }

    public void setTriState(TreeNode.State s) {
        state = s;
        if (state == TreeNode.State.CHECKED) {
            setChecked(true);
            setButtonDrawable(checked);
        } else if (state == TreeNode.State.UNCHECKED) {
            setChecked(false);
            setButtonDrawable(unchecked);
        } else {
            // Indeterminate reports unchecked, so the next click flips it to checked and
            // TreeCheckboxView then selects the whole subtree.
            setChecked(false);
            setButtonDrawable(indeterminate);
        }
    }

    public TreeNode.State getTriState() {
        return state;
    }
}
