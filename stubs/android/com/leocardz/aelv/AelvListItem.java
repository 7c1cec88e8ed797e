/*
 * Stand-in for the expanding-list library com.leocardz.aelv, which no registry serves. Written from its
 * callers (ListItem, ListAdapter, MainActivity): a row item that is collapsed or expanded, with the height
 * each state has and the holder whose wrapping view takes that height.
 */
package com.leocardz.aelv;

import android.view.View;
import android.view.ViewGroup;

public class AelvListItem {
    private int collapsedHeight;
    private int expandedHeight;
    private boolean open;
    private AelvListViewHolder holder;

    public int getCurrentHeight() {
        return open ? expandedHeight : collapsedHeight;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public boolean isOpen() {
        return open;
    }

    public void setHolder(AelvListViewHolder holder) {
        this.holder = holder;
    }

    /** Expands a collapsed row or collapses an expanded one, resizing its view if it is shown. */
    public void toggle() {
        open = !open;
        View wrap = holder == null ? null : holder.getViewWrap();
        if (wrap == null) return;
        ViewGroup.LayoutParams params = wrap.getLayoutParams();
        params.height = getCurrentHeight();
        wrap.setLayoutParams(params);
    }
}
