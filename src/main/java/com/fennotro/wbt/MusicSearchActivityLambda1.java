package com.fennotro.wbt;

public final class MusicSearchActivityLambda1 implements Runnable {
    public final MusicSearchActivity activity;
    public final String query;

    public MusicSearchActivityLambda1(MusicSearchActivity activity, String str) {
        this.activity = activity;
        this.query = str;
    }

    @Override
    public final void run() {
        this.activity.runQueryChange(this.query);
    }
}
