/*
 * Shows and edits one playlist's settings: two yes/no switches, a pad picked from the bundled
 * "Pads" assets, and a pad volume. onCreate reads each current value from the playlist info that
 * PlaylistManager holds for the name in the intent, then wires every control's change listener to
 * save. save writes the value into that playlist's JSON, updates its modified date and persists
 * all playlist info. If the app isn't initialized yet, the screen hands off to Splash and builds
 * nothing.
 */
package com.fennotro.wbt.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennotro.wbt.Global;
import com.fennotro.wbt.PlaylistManager;
import com.fennotro.wbt.R;
import com.fennotro.wbt.Splash;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A playlist's auto-play and transition-pad settings (extra "playlistName"). */
public class PlaylistSettingActivity extends AppCompatActivity {

    private String playlistName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until Splash has marked the app initialized, the screen restarts from Splash with
        // CLEAR_TOP and finishes, returning before any layout or playlist lookup.
        if (!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_playlist_setting);
        playlistName = getIntent().getStringExtra("playlistName");
        // info is used below with no null check, so the intent must name a playlist that
        // findInfoForKey knows.
        JSONObject info = PlaylistManager.getInstance().findInfoForKey(playlistName);
        ((TextView) findViewById(R.id.settingTitle)).setText(playlistName);

        Switch autoPlay = findViewById(R.id.switchAutoPlay);
        // A missing key counts as "yes", and the match ignores case, so "YES" also checks the
        // switch; any other value leaves it off.
        autoPlay.setChecked("yes".equalsIgnoreCase(info.optString(Global.AUTO_PLAY, "yes")));
        // The setting is stored as the string "yes" or "no", not a boolean, which matches how it
        // is read above.
        autoPlay.setOnCheckedChangeListener((button, checked) -> save(Global.AUTO_PLAY, checked ? "yes" : "no"));
        Switch autoPad = findViewById(R.id.switchAutoPad);
        autoPad.setChecked("yes".equalsIgnoreCase(info.optString(Global.IS_AUTO_PAD, "yes")));
        autoPad.setOnCheckedChangeListener((button, checked) -> save(Global.IS_AUTO_PAD, checked ? "yes" : "no"));

        List<String> pads;
        try {
            // The file names in the assets "Pads" folder become the choices; if listing fails, a
            // one-entry list with the default pad name is used.
            pads = Arrays.asList(getAssets().list("Pads"));
        } catch (IOException e) {
            pads = Arrays.asList("Calm Pad [F] 50s.m4a");
        }
        final List<String> padNames = pads;
        Spinner spinner = findViewById(R.id.spinnerPad);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, padNames));
        // indexOf gives -1 when the stored pad (or the default, if none is stored) isn't among the
        // choices, and max turns that into 0, the first pad.
        spinner.setSelection(Math.max(0, padNames.indexOf(info.optString(Global.PAD_NAME, "Calm Pad [F] 50s.m4a"))));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                save(Global.PAD_NAME, padNames.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SeekBar volume = findViewById(R.id.seekPadVolume);
        // The stored volume is a fraction scaled by 100 and rounded for the bar: 0.5 shows as 50,
        // 0.333 as 33.
        volume.setProgress(Math.round(PlaylistManager.getInstance().getCurrentPadVolume(playlistName) * 100));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags save, so the setProgress above never writes back; progress 75 is
                // stored as the Double 0.75.
                if (fromUser) save(Global.PAD_VOLUME_KEY, progress / 100.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Does nothing if the playlist can't be found, and writes nothing when the stored value
     * already equals the new one.
     */
    private void save(String key, Object value) {
        JSONObject playlist = PlaylistManager.getInstance().getPlaylist(playlistName);
        if (playlist == null) return;
        try {
            // The new value's equals decides: "no" against a stored "no" skips the write, while a
            // stored null or a value of another type counts as changed.
            if (value.equals(playlist.opt(key))) return;
            playlist.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The date is set before the single save, so the new value and the new date are persisted
        // together.
        PlaylistManager.getInstance().updateModifiedDate(playlistName);
        PlaylistManager.getInstance().savePlaylistInfo();
    }
}
