package com.fennotro.wbt;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class MusicSearchActivityLambda3 implements SwipeRefreshLayout.OnRefreshListener {
    public final MusicSearchActivity activity;

    public MusicSearchActivityLambda3(MusicSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        MusicSearchActivity.onSwipeRefresh(this.activity);
    }
}
