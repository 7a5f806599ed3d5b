package com.privatro.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.privatro.android.model.NavItem;

/**
 * Clickable title of one navigation node. The chosen node is drawn opaque, the others faded.
 */
public class NavItemView extends AntonioFontTextView {
    private final NavItem node;

    public NavItemView(Context context, NavItem node, boolean selected) {
        super(context);
        this.node = node;
        setText(node.getTitle());
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        setClickable(true);
        setSelected(selected);
    }

    /**
     * Marks this node as chosen and clears the mark on its sibling nodes.
     */
    public void select() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setSelected(false);
        }
        setSelected(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.5f);
    }

    public NavItem getNode() {
        return node;
    }
}
