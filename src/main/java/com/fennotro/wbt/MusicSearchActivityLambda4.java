package com.fennotro.wbt;

import android.view.View;

public final class MusicSearchActivityLambda4 implements View.OnClickListener {
    public final MusicSearchActivity activity;

    public MusicSearchActivityLambda4(MusicSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onCloseButtonClicked(view);
    }
}
