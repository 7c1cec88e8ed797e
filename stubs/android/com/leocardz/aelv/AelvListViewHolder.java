/*
 * Stand-in for the expanding-list library com.leocardz.aelv, which no registry serves. Written from its
 * callers: the holder of a row's views, with the wrapping view whose height expands and collapses.
 */
package com.leocardz.aelv;

import android.view.View;

public class AelvListViewHolder {
    private View viewWrap;

    public View getViewWrap() {
        return viewWrap;
    }

    public void setViewWrap(View viewWrap) {
        this.viewWrap = viewWrap;
    }
}
