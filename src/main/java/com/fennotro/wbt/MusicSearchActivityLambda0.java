package com.fennotro.wbt;

public final class MusicSearchActivityLambda0 implements MusicSearchAdapter.OnSongClickListener {
    public final MusicSearchActivity activity;

    public MusicSearchActivityLambda0(MusicSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSongClicked(MusicSong musicSong, int i) {
        this.activity.onAdapterSongClicked(musicSong, i);
    }
}
