/*
 * Mutable tree node for the agreement checkboxes. state holds the tri-state value, children are
 * added straight to the public list, and TreeCheckboxView fills in parent while it builds the
 * views. direction sets how the node's children are laid out.
 */
package com.calteren.jm.agreement.model;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    public enum State {
        UNCHECKED,
        CHECKED,
        INDETERMINATE
    }

    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    public String id;

    public TreeNode parent;

    public State state = State.UNCHECKED;

    public String content;                     // 节点文案
    public Direction direction = Direction.VERTICAL;

    public List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id) {
        this.id = id;
    }

    public TreeNode(String id, String content, Direction direction) {
        this.id = id;
        this.content = content;
        this.direction = direction;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

}
