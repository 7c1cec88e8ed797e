package com.fennotro.wbt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The play screen on a phone: PlayTabletActivity's screen in one column (activity_play), whose mixer
 * button opens the mixer on a screen of its own (MixerActivity), fed with the meters while it shows,
 * and whose lyrics button brings the lyrics back into view.
 */
public class PlayActivity extends PlayTabletActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so both point at this screen while it builds its views.
        Global.objPlayActivity = this;
        MixerActivity.activity = this;
        super.onCreate(savedInstanceState);
        View btnMixer = findViewById(R.id.buttonmixer);
        btnLyrics = findViewById(R.id.buttonlyrics);
        // Both buttons are set up only when the layout has the mixer button; without it neither is
        // shown.
        if (btnMixer != null) {
            btnMixer.setVisibility(View.VISIBLE);
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(v -> btnLyricsClicked());
            btnMixer.setOnClickListener(v -> {
                // The mixer reads its tracks and song from these statics, taken at the moment of
                // the tap.
                MixerActivity.jsonArr = jsonArr;
                MixerActivity.objSong = objSong;
                startActivity(new Intent(this, MixerActivity.class));
            });
        }
    }

    /** The phone's arrangement of the play screen's views. */
    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout is asked for, the phone layout is used.
        super.setContentView(R.layout.activity_play);
    }

    /**
     * Meters go only to the mixer, and only while it shows; otherwise they are dropped.
     */
    @Override
    public void setMeter(double[] levels, float[] pans) {
        if (Global.isMixerShown && Global.objMixerViewActivity != null) {
            Global.objMixerViewActivity.setMeter(levels, pans);
        }
    }
}
