/*
 * Recursively builds one checkbox view per TreeNode, nests child views in a container laid out by
 * the node's direction, and registers every view in the shared id map. All views in one tree share
 * the same selectedIds set and change listener. A click first sets the clicked node's whole
 * subtree to the new state in the model. It then recomputes each ancestor as checked, unchecked or
 * indeterminate. Last, it refreshes the clicked view and its descendants, which writes their ids
 * into selectedIds and calls the listener.
 */
package com.calteren.jm.agreement.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.calteren.jm.agreement.model.TreeNode;
import com.calteren.jm.base.view.JMSizeAdapter;

import java.util.Map;
import java.util.Set;

public class TreeCheckboxView extends LinearLayout {

    private final TriStateCheckBox checkBox;

    private final TreeNode node;

    private TreeCheckboxView parentView;

    private final LinearLayout childContainer;

    private final Set<String> selectedIds;

    private final AgreementView.OnSelectedIdChangeListener listener;


    private final JMSizeAdapter hlSizeAdapter;

    public TreeCheckboxView(Context context, TreeNode node,
                            Map<String, TreeCheckboxView> checkboxMap,
                            JMSizeAdapter hlSizeAdapter,
                            Set<String> selectedIds,
                            AgreementView.OnSelectedIdChangeListener listener) {
        this(context, node, checkboxMap, hlSizeAdapter, selectedIds, listener,  null);
    }

    public TreeCheckboxView(Context context, TreeNode node,
                            Map<String, TreeCheckboxView> checkboxMap,
                            JMSizeAdapter hlSizeAdapter,
                            Set<String> selectedIds,
                            AgreementView.OnSelectedIdChangeListener listener,
                            TreeCheckboxView parentView) {
        super(context);
        this.selectedIds = selectedIds;
        this.listener = listener;
        this.parentView = parentView;
        this.hlSizeAdapter = hlSizeAdapter;
        this.node = node;
        setOrientation(VERTICAL);

        /* -------- CheckBox -------- */
        checkBox = new TriStateCheckBox(context, hlSizeAdapter);
        checkBox.setText(node.content);
        addView(checkBox);
        checkboxMap.put(node.id, this);

        /* -------- 交互 -------- */
        checkBox.setOnClickListener(v -> {

            // CheckBox flips its checked flag before the click listener runs, so this reads the
            // new value. An indeterminate box reads as unchecked and therefore becomes checked.
            TreeNode.State target =
                    checkBox.isChecked() ? TreeNode.State.CHECKED : TreeNode.State.UNCHECKED;

            // 同步整棵子树的状态
            syncSubtree(node, target);

            // 同步所有父节点
            syncParentState(node.parent);

            updateAllView();
        });

        childContainer = new LinearLayout(context);
        childContainer.setOrientation(node.direction == TreeNode.Direction.VERTICAL
                ? VERTICAL : HORIZONTAL);
        addView(childContainer);

        if (!node.isLeaf()) {
            for (TreeNode child : node.children) {
                // Parent links are set only here, so syncParentState can walk upward only after
                // the views have been built.
                child.parent = node;  // 初始化 parent

                TreeCheckboxView childView = new TreeCheckboxView(
                        context, child, checkboxMap, hlSizeAdapter, selectedIds, listener,this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(hlSizeAdapter.realSize(30.0F), hlSizeAdapter.realSize(10.0F), 0, 0);
                childContainer.addView(childView, lp);
            }
        }

        // Only the checkbox is refreshed here. selectedIds and the listener are left untouched
        // until a click.
        updateViewState();
    }


    private void updateAllView() {
        // 1. 更新自身
        updateViewState();
        // Read back after updateViewState, so CHECKED maps to true, while both UNCHECKED and
        // INDETERMINATE remove the id.
        TreeNode.State state = checkBox.isChecked() ? TreeNode.State.CHECKED : TreeNode.State.UNCHECKED;
        if (state == TreeNode.State.CHECKED) {
            selectedIds.add(node.id);
        } else {
            selectedIds.remove(node.id);
        }
        if (listener != null) {
            // Fires once per node in the refreshed subtree, for example three times for a section
            // with two items.
            listener.onSelectedIdChange(selectedIds);
        }

        // 2. 递归更新子节点
        if (!node.isLeaf()) {
            for (int i = 0; i < childContainer.getChildCount(); i++) {
                TreeCheckboxView childView = (TreeCheckboxView) childContainer.getChildAt(i);
                childView.updateAllView();
            }
        }
    }

    /* -------- 递归同步状态 -------- */
    private void syncSubtree(TreeNode n, TreeNode.State target) {
        n.state = target;
        for (TreeNode c : n.children) {
            syncSubtree(c, target);
        }
    }

    /* -------- 向上同步父节点 -------- */
    private void syncParentState(TreeNode parent) {
        // Reached at the top of the chain, where the root view refreshes itself. Each call below
        // refreshes its own view only after computing the state of the node above it.
        if (parent == null) {
            updateViewState();
            return;
        }

        int checked = 0, unchecked = 0;
        for (TreeNode c : parent.children) {
            switch (c.state) {
                case CHECKED: checked++; break;
                case UNCHECKED: unchecked++; break;
                default:break;
            }
        }
        TreeNode.State oldParentState = parent.state;

        // Indeterminate children count toward neither total, so a single indeterminate child makes
        // the parent indeterminate. For example, two items with one checked give checked 1 of 2
        // and so INDETERMINATE.
        if (checked == parent.children.size()) {
            parent.state = TreeNode.State.CHECKED;
        } else if (unchecked == parent.children.size()) {
            parent.state = TreeNode.State.UNCHECKED;
        } else {
            parent.state = TreeNode.State.INDETERMINATE;
        }

        // Only ancestors whose state changed are added or removed. Moving from CHECKED to
        // INDETERMINATE removes the id.
        if (parent.state != oldParentState) {
            if (parent.state == TreeNode.State.CHECKED) {
                selectedIds.add(parent.id);
            } else {
                selectedIds.remove(parent.id);
            }
        }



        updateViewState();

        // parentView holds the view for parent, so the next call refreshes that view and evaluates
        // the grandparent.
        if (parentView != null) {
            parentView.syncParentState(parent.parent);
        }
    }

    /* -------- 更新 UI -------- */
    public void updateViewState() {
        checkBox.setTriState(node.state);
    }

    public TriStateCheckBox getCheckBox() {
        return checkBox;
    }
}
