/*
 * Runs the playback screen for one song. It shows a section list that marks the playing, next and
 * queued sections, a lyrics panel, pitch and speed steppers, and one mixer strip per track with a
 * fader, a pan knob, mute and solo. Almost all state lives in the Global singleton and its player,
 * so the methods here mostly read and write shared fields such as currentPlayingIndexA/B/C and the
 * rearranged-section lists. A posted runnable calls checkPosition while playing; it detects
 * section changes, queues the next section, updates lyrics and the mini player, and near a
 * playlist song's end starts the countdown that leads to loadNewSOng. The play button text cycles
 * Play, Fade and Cancel, and stopPlayers ends a fade 4000 ms later unless cancelFadeClicked runs
 * first.
 */
package com.fennotro.wbt;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import xmlwise.Plist;
import com.fennotro.wbt.pad.CrossfadePadPlayerManager;
import com.fennotro.wbt.pad.PitchHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnTouchListener so that one onTouch method serves every fader handle. Each
 * handle carries its track index as its view tag, which addLayout sets, and that is how onTouch
 * finds the right strip and track.
 */
public class PlayTabletActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Usable meter height, taken from the first strip's slider height minus 47 px about 100 ms
     * after addLayout runs. setMeter scales levels by it and falls back to a fixed 400 px while it
     * is still 0.
     */
    float meterInitialHeight;
    /**
     * Left and right meter bars per track. setMeter sizes them; addLayout fills these arrays,
     * indexed by the track's position in Global arTracks.
     */
    RelativeLayout[] arrLayoutMeter1, arrLayoutMeter2;
    /**
     * Mute and solo toggles per track, in arTracks order. They are replaced every time addLayout
     * rebuilds the strips.
     */
    ToggleButton[] arrmute, arrsolo;
    KnobView[] arrKnob;
    RelativeLayout[] arrlayoutMain, arrlayoutSlider;
    TextView[] arrTextView;

    /**
     * Root view of each inflated mixer strip, by track index. onTouch, buttonSoloClicked and
     * setMeter look child views up through these roots, so they must be filled before any of those
     * run.
     */
    View[] arrLinearLayout;
    /**
     * Green fill view of each strip, whose height mirrors the fader position.
     */
    View[] viewSlider;
    /**
     * Draggable fader handle of each strip. Its Y position within the slider encodes the track
     * volume.
     */
    View[] viewVOl;
    SectionAdapter adapter;
    /**
     * Offset between the handle's top and the finger's raw Y, taken at ACTION_DOWN, so a drag
     * keeps the point where the handle was grabbed.
     */
    float dY;
    Button btnDone, btnInfo, btnLyrics;
    RelativeLayout layoutLyrics;
    public Button btnPlay;
    /**
     * Set by selectNextRearrangedSection just before it fires a programmatic list click. The click
     * handler then skips the "Cancel Auto-Play" prompt and clears this flag.
     */
    boolean isSectionCalledprogramatically;
    ListView listView;
    TextView txtPitch;
    AutofitTextView txtName;
    /**
     * currentIndex is the shown key in arrPitchString after the pitch offset is applied.
     * selectedIndexPitchString is the song's own key index taken from its title, or -1 when no key
     * tag is found.
     */
    int currentIndex, selectedIndexPitchString;
    TextView txtLyrics,txtSubLyrics;
    private ViewGroup mLinearLayout;
    TextView txtNextLyrics, lblPlaying, txtPlayback;
    public static String strFolder, playlistName;
    /**
     * Twelve key names in semitone order. Pitch offsets wrap around this array; for example, index
     * 11 ("Ab") plus 1 wraps to 0 ("A").
     */
    String[] arrPitchString = new String[]{"A", "Bb", "B", "C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab"};
    RelativeLayout mainLayout, layoutProgress;
    /**
     * Polling task built in onCreate. It runs checkPosition and reposts itself while the song is
     * playing.
     */
    Runnable runnable;
    private Handler handler;
    /**
     * JSON entry of the current playlist song. Pitch, speed, the per-track mixer arrays and
     * RearrangeSection are read from it and written back into it, then persisted through
     * PlaylistManager.savePlaylistInfo.
     */
    public static JSONObject objSong;
    /**
     * The playlist's song entries. The code looks up the following song at
     * selectedSongIndexPlayList + 1, and loadNewSOng then advances that index.
     */
    public static JSONArray jsonArr;
    /**
     * Timestamp used by shouldExecute's 500 ms throttle. The play button also sets it when it
     * starts an arranged song, so an index increment in the first 500 ms after the start is
     * skipped.
     */
    private long lastExecutionTimeForIncreaseCurrentPlayingRearrangedSectionIndex = 0;
    /**
     * Must be true for showAutoPlayPopup to start a countdown. switchSectionImmediately also uses
     * it to refuse jumps into the last five seconds of the final section.
     */
    public static boolean isAutoPlayAllowed;
    /**
     * Pad player used between playlist songs. setAndCrossFadePad creates it and releases the
     * previous one first. The fade, cancel and auto-play buttons toggle its cancel flag.
     */
    CrossfadePadPlayerManager crossfadeManager;
    boolean shouldSetSectionRearrangeAfterStop;
    /**
     * True for the 1500 ms after switchSectionImmediately starts a jump. The play button,
     * btnPlayClicked and list taps are ignored during that time.
     */
    boolean isJumpCrossfading = false;
    /**
     * The song's RearrangeSection entries that have a nonzero count, built by
     * getFilterArrSectionRearrange. The adapter's row numbers and repeat counts index into this
     * filtered list.
     */
    JSONArray filteredRearrangedArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below reads Global state that Splash prepares. If Splash has not flagged the
        // app as initialized, the user is sent back to it and this screen closes before it
        // inflates any views.
        if(Splash.isAppInitialized==false) {
            Intent intent=new Intent(this,Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_play_tablet);

        hideBottomTaskbarOnly();

        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        // Published through Global so that code outside this activity can reach the running
        // instance.
        Global.objPlayTabletActivity = this;

        // Rebuilds the rearranged-section lists from objSong before any UI reads them. For songs
        // outside a playlist the lists are left empty.
        updateSectionRearrange();

        // Tablets may rotate freely; phones are held in portrait.
        if (Global.getInstance().isDeviceTablet == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A freshly chosen song starts at pitch 0 and normal speed 1. Inside a playlist, both
        // values are overwritten further down from objSong.
        if(Global.getInstance().isNewSong)
        {
            Global.getInstance().pitch = 0;
            Global.getInstance().playback = 1;
        }

        // Lets the polling runnable keep reposting itself while playback runs.
        shouldCheckPosCall = true;
        mainLayout = findViewById(R.id.mainlayout);
        layoutProgress = findViewById(R.id.layoutProgress1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The view wiring below runs only when MODIFY_AUDIO_SETTINGS is already granted. If it has
        // to be requested, the result handler only calls initialize.
        String[] permissions = {Manifest.permission.MODIFY_AUDIO_SETTINGS};

        // Check for permissions
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
        else
        {

            txtName = findViewById(R.id.textViewname);
            txtPitch = findViewById(R.id.textViewPitch);
            // Works out which key tag, if any, the title carries. The title then shows the shifted
            // key; for example, "Song [D]" at pitch +2 reads "Song [E]".
            setIndexPitchOfSong(Global.getInstance().selectedSongName);
            if (selectedIndexPitchString != -1) {
                txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
            } else {
                txtName.setText(Global.getInstance().selectedSongName);
            }
            setPitchInText();
            // Lyrics progress bar shared through Global. checkPosition, resumeLayer and the
            // adapter restart its animation.
            Global.getInstance().viewLyricsAnim = findViewById(R.id.progress);
            layoutLyrics = findViewById(R.id.layoutLyrics);
            final RelativeLayout layoutSetting = findViewById(R.id.layoutSetting);
            final Button btnLyricsAdd = findViewById(R.id.buttonlyricsadd);

            // CustomLyrics is read from the playlist copy of the song data inside a playlist and
            // from the library copy otherwise. A missing dictionary or key means custom lyrics are
            // off and the add button is hidden.
            boolean isCustomLyricsOn = false;
            if (Global.getInstance().isPlaylist) {
                if (Global.getInstance().dicPlaylistSong != null && Global.getInstance().dicPlaylistSong.containsKey("CustomLyrics")) {
                    isCustomLyricsOn = (boolean) Global.getInstance().dicPlaylistSong.get("CustomLyrics");
                } else {
                    isCustomLyricsOn = false;
                }
            } else {
                if (Global.getInstance().dicSong != null && Global.getInstance().dicSong.containsKey("CustomLyrics")) {
                    isCustomLyricsOn = (boolean) Global.getInstance().dicSong.get("CustomLyrics");
                } else {
                    isCustomLyricsOn = false;
                }
            }

            if (isCustomLyricsOn == false) {
                btnLyricsAdd.setVisibility(View.GONE);
            } else {
                btnLyricsAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), LyricsActivity.class);
                        // LyricsActivity receives the song folder through a static field, which is
                        // set before the activity starts.
                        LyricsActivity.strFolder = strFolder;
                        startActivity(intent);
                    }
                });
            }


            final Button btnAddToPlaylist = findViewById(R.id.buttonAddToPlaylist);
            // Adding to a playlist is offered only outside playlists. Section rearranging is
            // offered only inside them, because the arrangement is stored on the playlist entry.
            if (Global.getInstance().isPlaylist) {
                btnAddToPlaylist.setVisibility(View.GONE);
            } else {
                btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PlayTabletActivity.this, AddDirectToPlaylist.class);
                        AddDirectToPlaylist.strSong = Global.getInstance().selectedSongName;
                        AddDirectToPlaylist.songFolder = Global.getInstance().selectedSongFolder;
                        startActivity(intent);
                    }
                });
            }

            final Button btnSectioRearrange = findViewById(R.id.buttonectionReaarange);
            if (!Global.getInstance().isPlaylist)
                btnSectioRearrange.setVisibility(View.GONE);
            else {
                btnSectioRearrange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        // Rearranging is blocked while a song is playing. Choosing Stop stops the
                        // players and sets SectionRearrangeActivity.shouldReloadSong before
                        // opening the editor.
                        if (Global.getInstance().playing == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PlayTabletActivity.this);
                            builder.setTitle("Section Rearrange");
                            builder.setMessage("You need to stop song to rearrange sections");
                            builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopPlayers(false, true);
                                    SectionRearrangeActivity.shouldReloadSong = true;
                                    Intent intent = new Intent(PlayTabletActivity.this, SectionRearrangeActivity.class);
                                    SectionRearrangeActivity.activity = PlayTabletActivity.this;
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.create().show();
                        } else {
                            intent = new Intent(PlayTabletActivity.this, SectionRearrangeActivity.class);
                            SectionRearrangeActivity.activity = PlayTabletActivity.this;
                            startActivity(intent);
                        }
                    }
                });
            }
            Button btnMixer = findViewById(R.id.buttonmixer);
            btnMixer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            txtLyrics = findViewById(R.id.textViewLyrics);
            txtSubLyrics = findViewById(R.id.textViewSubLyrics);
            txtNextLyrics = findViewById(R.id.textViewNextLyrics);

            btnInfo = findViewById(R.id.buttoninfo);
            btnInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The settings panel cannot open while player.shouldPlay is false. When it
                    // opens, it takes the place of the three lyric lines and hides the info
                    // button.
                    if (Global.getInstance().player.shouldPlay == false) {
                        return;
                    }
                    txtLyrics.setVisibility(View.GONE);
                    txtSubLyrics.setVisibility(View.GONE);
                    txtNextLyrics.setVisibility(View.GONE);
                    layoutSetting.setVisibility(View.VISIBLE);

                    btnInfo.setVisibility(View.INVISIBLE);
                }
            });
            btnDone = findViewById(R.id.buttondone);
            btnDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Done reverses the info button: the lyrics are shown again and the settings
                    // panel is hidden.
                    txtLyrics.setVisibility(View.VISIBLE);
                    txtSubLyrics.setVisibility(View.VISIBLE);
                    txtNextLyrics.setVisibility(View.VISIBLE);

                    layoutSetting.setVisibility(View.INVISIBLE);
                    btnInfo.setVisibility(View.VISIBLE);

                }
            });
            final Button btnPlus = findViewById(R.id.buttonplus);

            final Button btnMinus = findViewById(R.id.buttonminus);

            final Button btnPlusPitch = findViewById(R.id.buttonpluspitch);
            final Button btnMinusPitch = findViewById(R.id.buttonminusPitch);
            final Button btnResetPitch = findViewById(R.id.buttonreset);

            btnPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pitch steps wrap from +6 to -5 (see increasePitch). The new value goes to
                    // the player and, in a playlist, into objSong as a string, which is then
                    // saved.
                    increasePitch();

                    Global.getInstance().player.setPitch(Global.getInstance().pitch);
                    if (Global.getInstance().isPlaylist) {
                        try {
                            objSong.put("pitch", Integer.toString(Global.getInstance().pitch));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }

                    // Sends the queued section's start time again after the pitch change.
                    // reloadNextSectionData skips this inside the committed end or start windows.
                    reloadNextSectionData();
                }
            });
            btnMinus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    decreasePitch();
                    Global.getInstance().player.setPitch(Global.getInstance().pitch);
                    if (Global.getInstance().isPlaylist) {
                        try {
                            objSong.put("pitch", Integer.toString(Global.getInstance().pitch));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                    reloadNextSectionData();
                }
            });
            btnPlusPitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Speed rises by 0.01 up to 1.10. Near the top the value is first set to 1.09,
                    // so adding 0.01 lands on 1.10. If the value did not change, nothing is sent
                    // or saved.
                    float temp = Global.getInstance().playback;
                    if ((Global.getInstance().playback + 0.01) > 1.1)
                        Global.getInstance().playback = (float) 1.09;
                    Global.getInstance().playback += 0.01;
                    if (temp == Global.getInstance().playback)
                        return;

                    Global.getInstance().player.changePlayBackValue(Global.getInstance().playback);

                    // Shows the offset from normal speed; for example, 1.03 gives round(103) −
                    // 100, shown as "3%".
                    int playbackPercent = Math.round(Global.getInstance().playback * 100);
                    txtPlayback.setText(Integer.toString((playbackPercent - 100)) + "%");

                    if (Global.getInstance().isPlaylist) {
                        try {
                            objSong.put("speed", Float.toString(Global.getInstance().playback));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                }
            });
            btnMinusPitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Speed falls by 0.01 down to 0.90. Near the bottom the value is first set to
                    // 0.91, so subtracting 0.01 lands on 0.90; for example, 0.95 shows "-5%".
                    float temp = Global.getInstance().playback;
                    if ((Global.getInstance().playback - 0.01) < 0.9)
                        Global.getInstance().playback = (float) 0.91;
                    Global.getInstance().playback -= 0.01;

                    if (temp == Global.getInstance().playback)
                        return;

                    Global.getInstance().player.changePlayBackValue(Global.getInstance().playback);
                    int playbackPercent = Math.round(Global.getInstance().playback * 100);
                    txtPlayback.setText(Integer.toString((playbackPercent - 100)) + "%");

                    if (Global.getInstance().isPlaylist) {
                        try {
                            objSong.put("speed", Float.toString(Global.getInstance().playback));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                }
            });
            btnResetPitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reset returns to normal speed 1 and shows "0%". In a playlist the value is
                    // also saved in objSong.
                    Global.getInstance().playback = 1;
                    Global.getInstance().player.changePlayBackValue(Global.getInstance().playback);
                    txtPlayback.setText("0%");
                    if (Global.getInstance().isPlaylist) {
                        try {
                            objSong.put("speed", Float.toString(Global.getInstance().playback));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                }
            });

            if (Build.VERSION.SDK_INT >= 11) {
                // Lets the lyrics view scroll its own text when it overflows.
                txtLyrics.setMovementMethod(new ScrollingMovementMethod());
            }
            txtPlayback = findViewById(R.id.textViewplayback);
            // Capture button clicks
            btnPlay = findViewById(R.id.buttonplay);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play presses are ignored during screen recording and while a section jump is
                    // crossfading.
                    if (Global.getInstance().isScreenRecording)
                        return;
                    if (isJumpCrossfading)
                        return;
                    // Pressing play closes the settings panel first, the same way Done does.
                    if (layoutSetting.getVisibility() == View.VISIBLE) {
                        btnDone.performClick();
                    }
                    // checkPosition sets isPlayButtonClickedProgramatical before its own
                    // performClick. Such clicks may run during an auto-play countdown and use up
                    // the flag, while a user press during the countdown is ignored.
                    boolean isProgramatically = Global.getInstance().isPlayButtonClickedProgramatical;
                    if (Global.getInstance().isPlayButtonClickedProgramatical == false) {
                        if (Global.getInstance().isAutoPlayCountdownStarted == true) {
                            return;
                        }
                    } else {
                        Global.getInstance().isPlayButtonClickedProgramatical = false;
                    }
                    if (Global.getInstance().player.shouldPlay == false) {
                        return;
                    }

                    // The button text holds the state. "Cancel" means a fade is pending and this
                    // press cancels it; "Fade" while playing starts a fade; any other case starts
                    // playback.
                    if (btnPlay.getText().equals("Cancel")) {
                        cancelFadeClicked();
                        Global.getInstance().isChangeStartTimerCalled = false;
                    } else if (Global.getInstance().player.isPlayerPlaying() == true) {
                        // User-started fades pass false as onPlayPause's second argument, and
                        // programmatic fades pass true.
                        if (isProgramatically == false)
                            Global.getInstance().player.onPlayPause(false, false);
                        else
                            Global.getInstance().player.onPlayPause(false, true);
                        btnPlay.setText("Cancel");
                        Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
                        Global.getInstance().btnPlayTitle = "Cancel";
                        if (crossfadeManager != null) {
                            crossfadeManager.setCancelCrossfade(true);
                        }


                        // Applies only when the queued section is simply the next one, no manual
                        // choice is pending and there is no arrangement. In that case a start of
                        // 0.0 is sent (for user presses only) and isChangeStartTimerCalled is set,
                        // which makes the later stopPlayers call pass false, false.
                        if (Global.getInstance().currentPlayingIndexB == (Global.getInstance().currentPlayingIndexA + 1) && Global.getInstance().isChangeStartTimerCalled == false && Global.getInstance().arrSectionRearranged.size() == 0) {
                            if (isProgramatically == false)
                                Global.getInstance().player.changeStartTimer(0.0);
                            Global.getInstance().isChangeStartTimerCalled = true;
                        }

                        // The stop runs 4000 ms later to give the fade time. If cancelFadeClicked
                        // ran in between, stopPlayers returns early through isFadeCancelClicked.
                        // If cancelPreviousLoading is set, the stop is skipped and the flag is
                        // cleared instead.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Global.getInstance().player.cancelPreviousLoading == false) {
                                    if (isProgramatically == false)
                                        stopPlayers(!Global.getInstance().isChangeStartTimerCalled, !Global.getInstance().isChangeStartTimerCalled);
                                    else
                                        stopPlayers(false, true);
                                } else {
                                    Global.getInstance().player.cancelPreviousLoading = false;
                                }

                            }
                        }, 4000);

                    } else {
                        // Starts playback: marks it as playing and starts the polling runnable
                        // after 40 ms.
                        Global.getInstance().playing = true;
                        handler.postDelayed(runnable, 40);

                        Global.objMainActivity.reloadMiniPlayerData = true;

                        // Without an arrangement, playback starts at section 0 with section 1
                        // queued. A choice made before pressing play (isNextAlreadyClicked) is
                        // kept, and that flag is used up further down.
                        if (Global.getInstance().arrSectionRearranged.size() == 0) {
                            Player.isSectionRearranged = false;
                            Global.getInstance().currentPlayingIndexA = 0;
                            if (Global.getInstance().currentPlayingIndexB == -1) {
                                Global.getInstance().currentPlayingIndexB = 1;
                            }

                            listView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Posted to the list so the scroll to the first row runs after
                                    // any pending layout pass.
                                    listView.smoothScrollToPositionFromTop(0, 0);
                                }
                            });
                        }


                        Global.getInstance().player.onPlayPause(true, true);

                        // With an arrangement, this sets the throttle timestamp and queues the
                        // arrangement's second entry 100 ms later through
                        // selectNextRearrangedSection.
                        if (Global.getInstance().arrSectionRearranged.size() != 0) {
                            lastExecutionTimeForIncreaseCurrentPlayingRearrangedSectionIndex = System.currentTimeMillis();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectNextRearrangedSection();
                                }
                            }, 100);
                        }

                        if (Global.getInstance().arrSectionRearranged.size() == 0) {
                            Global.getInstance().currentPlayingIndexA = 0;
                        }
                        if (Global.getInstance().isNextAlreadyClicked == false) {
                            if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                Global.getInstance().currentPlayingIndexB = 1;
                            }
                        } else {
                            Global.getInstance().isNextAlreadyClicked = false;
                        }
                        // shouldAnimate tells the adapter to start row A's progress animation on
                        // its next redraw, which is posted 100 ms later.
                        Global.getInstance().shouldAnimate = true;


                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, 100);

                        btnPlay.setText("Fade");
                        Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
                        Global.getInstance().btnPlayTitle = "Fade";
                    }
                }


            });
            // In a playlist, the stored pitch and speed strings replace the values set above. A
            // missing key or an unparsable value is caught and the current value stays.
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().pitch = Integer.parseInt(objSong.getString("pitch"));
                    if (selectedIndexPitchString != -1) {
                        txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
                    } else {
                        txtName.setText(Global.getInstance().selectedSongName);
                    }
                    setPitchInText();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception E) {
                    E.printStackTrace();
                }

                try {
                    Global.getInstance().playback = Float.parseFloat(objSong.getString("speed"));
                    // Speed label as an integer percent offset, made by a cast rather than by
                    // rounding.
                    txtPlayback.setText(Integer.toString((int) ((Global.getInstance().playback - 1) * 100)) + "%");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception E) {
                    E.printStackTrace();
                }
            } else {
                txtPlayback.setText(Integer.toString((int) ((Global.getInstance().playback - 1) * 100)) + "%");
            }

            // The list has to be found here, before the new-song branch below, because that branch
            // can reach stopPlayers and initialize.
            listView = findViewById(R.id.list);

            // The first song ever played initializes right away. For later songs, a playing
            // previous song is faded or its pending stop cancelled, the UI is locked, and after
            // 5010 ms it is stopped and the new song initialized; a silent player is stopped and
            // initialized after 200 ms.
            if (Global.getInstance().isNewSong) {
                if (Global.getInstance().isFirstSong) {
                    Global.getInstance().isFirstSong = false;
                    try {
                        initialize();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (Global.getInstance().player.isPlayerPlaying()) {
                        int count = mainLayout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = mainLayout.getChildAt(i);
                            child.setEnabled(false);
                        }
                        listView.setEnabled(false);
                        layoutProgress.setVisibility(View.VISIBLE);
                        // Indices of -1 make checkPosition and the adapter treat no section as
                        // playing during the handover.
                        Global.getInstance().currentPlayingIndexA = -1;
                        Global.getInstance().currentPlayingIndexB = -1;
                        Global.getInstance().currentPlayingIndexC = -1;
                        // If a fade-out is already running, cancelPreviousLoading is set so that
                        // the Fade button's pending 4000 ms stop skips itself. Otherwise a fade
                        // starts here.
                        if (Global.getInstance().player.boolFadeOut == false) {
                            Global.getInstance().player.onPlayPause(false, true);
                        } else {
                            Global.getInstance().player.cancelPreviousLoading = true;
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                stopPlayers(false, true);

                                try {
                                    initialize();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // If the player reports shouldPlay as false after loading, the
                                // controls stay disabled and the progress overlay stays on screen.
                                if (Global.getInstance().player.shouldPlay == false)
                                    return;

                                int count = mainLayout.getChildCount();
                                for (int i = 0; i < count; i++) {
                                    View child = mainLayout.getChildAt(i);
                                    child.setEnabled(true);
                                }
                                listView.setEnabled(true);
                                layoutProgress.setVisibility(View.INVISIBLE);
                            }
                        }, 5010);
                    } else {
                        stopPlayers(false, true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initialize();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    }
                }
            } else {
                // Reopening the song that is already loaded only gives the existing player this
                // activity as its context; the tracks are not reloaded.
                if (Global.getInstance().player != null)
                    Global.getInstance().player.changeContext(PlayTabletActivity.this);
            }

            mLinearLayout = findViewById(R.id.linear_layout);
            scrollViewLinear = findViewById(R.id.scrollViewLinear);
            // One mixer strip per track goes into linear_layout, which sits inside the horizontal
            // scroll view.
            addLayout();

            adapter = new SectionAdapter(this);
            listView.setAdapter(adapter);

            // Long-press jumping is offered only on devices that are not flagged as low-memory.
            if (!Global.getInstance().isLowMemoryDevice) {
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Jump to the long-pressed section right away
                        switchSectionImmediately(position, view);
                        animateViewPop(view); // Animate the view for visual feedback
                        provideHapticFeedback(view); // Provide haptic feedback
                        return true; // Return true to indicate the event is handled
                    }
                });
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // Taps are ignored while a jump is crossfading and while a fade is pending
                    // (button shows "Cancel").
                    if (isJumpCrossfading)
                        return;
                    if (btnPlay.getText().equals("Cancel"))
                        return;
                    // While an arranged song plays, a user tap first asks whether to drop the
                    // arrangement. Programmatic taps from selectNextRearrangedSection skip the
                    // prompt and clear their flag.
                    if (Global.getInstance().arrSectionRearranged.size() != 0) {
                        if (isSectionCalledprogramatically == true) {
                            isSectionCalledprogramatically = false;
                        } else {
                            if (Global.getInstance().player.isPlayerPlaying()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PlayTabletActivity.this);
                                builder.setMessage("Cancel Auto-Play").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Yes drops the arrangement for this run and replays the
                                        // same tap, which now takes the plain path.
                                        // shouldSetSectionRearrangeAfterStop is set as well.
                                        emptyReaarangSection();
                                        shouldSetSectionRearrangeAfterStop = true;
                                        Player.isSectionRearranged = false;
                                        adapter.notifyDataSetChanged();
                                        Toast toast = Toast.makeText(PlayTabletActivity.this, "Custom arrangement cancelled", Toast.LENGTH_SHORT);
                                        toast.show();
                                        listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                return;
                            }
                        }
                    }
                    // Without an arrangement, tapping the row already queued as next does nothing
                    // unless it is also the playing row. In that case boolJumpToSelectedSection
                    // skips sending the start time again, and the tap reaches the repeat/loop
                    // cycle.
                    boolean boolJumpToSelectedSection = false;
                    if (Global.getInstance().arrSectionRearranged.size() == 0) {
                        if (Global.getInstance().currentPlayingIndexB == position) {
                            boolJumpToSelectedSection = true;
                            if (Global.getInstance().currentPlayingIndexA != position)
                                return;
                        }
                    }


                    Map<String, String> map = Global.getInstance().arrSection.get(position);

                    // Before playback starts, a tap chooses where to go after the first section.
                    // Section 0 cannot be chosen, and arranged songs refuse the choice with a
                    // toast.
                    if (!Global.getInstance().player.isPlayerPlaying()) {
                        if (position == 0)
                            return;

                        if (Global.getInstance().arrSectionRearranged.size() != 0) {
                            Toast.makeText(PlayTabletActivity.this, "PrePlay selection disabled for custom arranged songs", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Resets the row previously queued as next. getChildAt needs an offset
                        // from the first visible row, so a row scrolled off screen returns null
                        // and is skipped.
                        int item = Global.getInstance().currentPlayingIndexB;

                        int firstListItemPosition = listView.getFirstVisiblePosition();
                        View view1 = listView.getChildAt(item - firstListItemPosition);
                        if (view1 != null) {
                            RelativeLayout rel = view1.findViewById(R.id.relative);
                            TextView txt = view1.findViewById(R.id.label);
                            TextView textViewSubTitle=view1.findViewById(R.id.labelSubTitle);
                            TextView textViewExtend = view1.findViewById(R.id.textViewExtend);
                            textViewExtend.setText("");

                            txt.setTextColor(Color.BLACK);
                            textViewSubTitle.setTextColor(Color.BLACK);
                            rel.setBackgroundColor(Color.WHITE);

                        }


                        // Any choice other than section 1 sends that section's start time and
                        // makes section 0's end the switch point. Choosing 1 restores the natural
                        // order with an infinite switch time.
                        Global.getInstance().currentPlayingIndexB = position;
                        if (Global.getInstance().currentPlayingIndexB != 1) {
                            Global.getInstance().isNextAlreadyClicked = true;
                            Global.getInstance().player.isNextClicked = true;
                            Log.d("wbt1", "switch 1");
                            Global.getInstance().player.changeStartTimer(digitalTimeToMilliSeconds(map.get("StartTime")));
                            float tempSwitchTimer = endPositionOfFirstSection();
                            Global.getInstance().player.changeSwitchTimer(tempSwitchTimer);
                        } else {
                            Global.getInstance().player.changeSwitchTimer(Global.INFINITE_TIME);
                        }
                        int temp = position;
                        // Marks the chosen row as "Next", again finding it relative to the first
                        // visible row.
                        int firstListItemPosition1 = listView.getFirstVisiblePosition();

                        view1 = listView.getChildAt(temp - firstListItemPosition1);

                        RelativeLayout rel1 = view1.findViewById(R.id.relative);
                        TextView txt1 = view1.findViewById(R.id.label);
                        TextView txtHiddenDetail = view1.findViewById(R.id.labelSubTitle);
                        TextView txtTextViewExtend = view1.findViewById(R.id.textViewExtend);
                        txtTextViewExtend.setText("Next");
                        txt1.setTextColor(Color.WHITE);
                        txtHiddenDetail.setTextColor(Color.WHITE);
                        rel1.setBackgroundColor(Color.LTGRAY);


                        return;
                    }


                    // In the last 1500 ms of a section the switch is already committed, so the tap
                    // is only stored in currentPlayingIndexC and shown as "Next..". checkPosition
                    // replays it as a click after the section changes.
                    if (Global.getInstance().player.isLastSecondOfSection == true) {

                        if (position != Global.getInstance().currentPlayingIndexA && position != Global.getInstance().currentPlayingIndexB) {
                            Global.getInstance().currentPlayingIndexC = position;

                            int firstListItemPosition = listView.getFirstVisiblePosition();
                            View view1 = listView.getChildAt(position - firstListItemPosition);

                            if (view1 != null) {
                                RelativeLayout rel = view1.findViewById(R.id.relative);
                                TextView txt = view1.findViewById(R.id.label);
                                TextView txtHiddenDetail = view1.findViewById(R.id.labelSubTitle);
                                TextView textViewExtend = view1.findViewById(R.id.textViewExtend);
                                textViewExtend.setText("Next..");
                                txt.setTextColor(Color.WHITE);
                                txtHiddenDetail.setTextColor(Color.WHITE);
                                rel.setBackgroundColor(Color.LTGRAY);
                            }
                        }

                        return;
                    }

                    // The switch point is the end of the section that is playing now; it is 0 if
                    // no section contains the current time.
                    float tempSwitchTime = endPositionOfCurrentPlayer();

                    if (boolJumpToSelectedSection == false) {
                        Log.d("wbt1", "switch 2");
                        Global.getInstance().player.changeStartTimer(digitalTimeToMilliSeconds(map.get("StartTime")));
                        Global.getInstance().player.changeSwitchTimer(tempSwitchTime);
                    }

                    // Picking the natural successor (A + 1) needs no forced switch, so the switch
                    // time becomes infinite. Any other pick switches at the current section's end.
                    if (position == Global.getInstance().currentPlayingIndexA + 1) {
                        Global.getInstance().player.changeSwitchTimer(Global.INFINITE_TIME);
                    } else {

                        Global.getInstance().player.changeSwitchTimer(tempSwitchTime);

                    }

                    // Remembered so that the row that was queued before can be restyled after B
                    // moves.
                    int previousPlayingIndexB = Global.getInstance().currentPlayingIndexB;

                    Global.getInstance().currentPlayingIndexB = position;

                    //logic for loop and repeat on single selection

                    if (Global.getInstance().currentPlayingIndexB == Global.getInstance().currentPlayingIndexA) {
                        // Tapping the playing section cycles its mode from plain to Repeat to
                        // Loop, and once Loop is on, further taps change nothing. Tapping any
                        // other section turns both modes off. repeatToogle is resynced so
                        // checkPosition does not count this as a pass.
                        if (Global.getInstance().player.isLoop() == false) {
                            if (Global.getInstance().player.isRepeat() == false) {
                                int firstListItemPosition = listView.getFirstVisiblePosition();

                                View view1 = listView.getChildAt(Global.getInstance().currentPlayingIndexA - firstListItemPosition);
                                if (view1 != null) {
                                    TextView txtTextViewExtend = view1.findViewById(R.id.textViewExtend);
                                    txtTextViewExtend.setText("Repeat");
                                }
                                Global.getInstance().player.setIsLoop(false);
                                Global.getInstance().player.setIsRepeat(true);
                                Global.getInstance().repeatToogle = Global.getInstance().player.isRepeatToogle();
                            } else {
                                int firstListItemPosition = listView.getFirstVisiblePosition();

                                View view1 = listView.getChildAt(Global.getInstance().currentPlayingIndexA - firstListItemPosition);
                                if (view1 != null) {
                                    TextView txtTextViewExtend = view1.findViewById(R.id.textViewExtend);
                                    txtTextViewExtend.setText("Loop");
                                }
                                Global.getInstance().player.setIsLoop(true);
                                Global.getInstance().player.setIsRepeat(false);
                                Global.getInstance().repeatToogle = Global.getInstance().player.isRepeatToogle();
                            }
                        }
                    } else {
                        Global.getInstance().player.setIsLoop(false);
                        Global.getInstance().player.setIsRepeat(false);
                    }

                    // When the playing row is in Repeat, the row previously marked Next goes back
                    // to plain white, but only without an arrangement.
                    if (Global.getInstance().currentPlayingIndexB == Global.getInstance().currentPlayingIndexA) {

                        if (Global.getInstance().player.isLoop() == false) {
                            int firstListItemPosition = listView.getFirstVisiblePosition();

                            View previousView = listView.getChildAt(previousPlayingIndexB - firstListItemPosition);

                            if (previousView != null && Global.getInstance().arrSectionRearranged.size() == 0) {
                                RelativeLayout rel = previousView.findViewById(R.id.relative);
                                TextView txt = previousView.findViewById(R.id.label);
                                TextView txtHiddenDetail = previousView.findViewById(R.id.labelSubTitle);
                                TextView txtTextViewExtend = previousView.findViewById(R.id.textViewExtend);
                                txtTextViewExtend.setText("");
                                txt.setTextColor(Color.BLACK);
                                txtHiddenDetail.setTextColor(Color.BLACK);
                                rel.setBackgroundColor(Color.WHITE);

                            }

                        }

                    } else if (Global.getInstance().player.isRepeat() == true) {
                        // lblPlaying is the label view of the playing row, captured by the
                        // adapter. With an arrangement it shows the current arrangement entry's
                        // label.
                        lblPlaying.setText("Playing");
                        if (Global.getInstance().arrSectionRearranged.size() != 0) {
                            if (Global.getInstance().nextRearrangedSectionIndex > 0) {
                                lblPlaying.setText(Global.getInstance().arrSectionRearrangedSectionString.get(Global.getInstance().nextRearrangedSectionIndex));
                            }
                        }
                        int firstListItemPosition = listView.getFirstVisiblePosition();

                        View nextView = listView.getChildAt(position - firstListItemPosition);

                        if (nextView != null) {
                            RelativeLayout rel = nextView.findViewById(R.id.relative);
                            TextView txt = nextView.findViewById(R.id.label);
                            TextView txtHiddenDetail = nextView.findViewById(R.id.labelSubTitle);
                            TextView txtTextViewExtend = nextView.findViewById(R.id.textViewExtend);
                            if (Global.getInstance().arrSectionRearranged.size() == 0)
                                txtTextViewExtend.setText("Next");
                            else
                                txtTextViewExtend.setText("(Auto) Next");
                            txt.setTextColor(Color.WHITE);
                            txtHiddenDetail.setTextColor(Color.WHITE);
                            rel.setBackgroundColor(Color.LTGRAY);
                        }

                    } else {
                        // Normal retarget. The previously queued row is reset, unless it was the
                        // playing row in Repeat or Loop, in which case it gets back its "Playing"
                        // or arrangement label. The tapped row is then marked as next.
                        int firstListItemPosition = listView.getFirstVisiblePosition();

                        View previousView = listView.getChildAt(previousPlayingIndexB - firstListItemPosition);

                        if (previousView != null) {
                            RelativeLayout rel = previousView.findViewById(R.id.relative);
                            TextView txt = previousView.findViewById(R.id.label);
                            TextView txtHiddenDetail = previousView.findViewById(R.id.labelSubTitle);
                            TextView txtTextViewExtend = previousView.findViewById(R.id.textViewExtend);
                            if (txtTextViewExtend.getText().equals("Loop") || txtTextViewExtend.getText().equals("Repeat")) {
                                txtTextViewExtend.setText("Playing");
                                if (Global.getInstance().arrSectionRearranged.size() != 0) {
                                    // nextRearrangedSectionIndex has already been advanced by
                                    // selectNextRearrangedSection, so the entry before it is the
                                    // one now playing.
                                    if (Global.getInstance().nextRearrangedSectionIndex > 0 && Global.getInstance().nextRearrangedSectionIndex < Global.getInstance().arrSectionRearrangedSectionString.size()) {
                                        txtTextViewExtend.setText(Global.getInstance().arrSectionRearrangedSectionString.get(Global.getInstance().nextRearrangedSectionIndex - 1));
                                    }
                                }
                            } else {
                                if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                    txtTextViewExtend.setText("");
                                    txt.setTextColor(Color.BLACK);
                                    txtHiddenDetail.setTextColor(Color.BLACK);
                                    rel.setBackgroundColor(Color.WHITE);
                                }
                            }
                        }

                        View view1 = listView.getChildAt(position - firstListItemPosition);

                        if (view1 != null) {
                            RelativeLayout rel1 = view1.findViewById(R.id.relative);
                            TextView txt1 = view1.findViewById(R.id.label);
                            TextView txt1HiddenDetail = view1.findViewById(R.id.labelSubTitle);
                            TextView txtTextViewExtend = view1.findViewById(R.id.textViewExtend);
                            if (Global.getInstance().arrSectionRearranged.size() == 0)
                                txtTextViewExtend.setText("Next");
                            else
                                txtTextViewExtend.setText("(Auto) Next");
                            txt1.setTextColor(Color.WHITE);
                            txt1HiddenDetail.setTextColor(Color.WHITE);
                            rel1.setBackgroundColor(Color.LTGRAY);
                        }

                    }


                    if (Global.getInstance().arrLyrics != null) {
                        if (Global.getInstance().arrLyrics.size() == 0) {

                            try {
                                if (Global.getInstance().currentPlayingIndexB < Global.getInstance().arrLyrics.size()) {
                                    Map<String, String> mapSection = Global.getInstance().arrLyrics.get(Global.getInstance().currentPlayingIndexB);

                                    if (!txtNextLyrics.getText().equals(mapSection.get("Name"))) {
                                        txtNextLyrics.setText(mapSection.get("Name"));
                                    }
                                }
                            } catch (final NullPointerException e) {

                            }
                        }
                    }
                }

            });


            // Reposts itself every Global.CHECK_POSITION_DELAY ms only while playing and
            // shouldCheckPosCall are both true. Once either is false, polling stops until play is
            // pressed or the resume path posts it again.
            runnable = new Runnable() {
                public void run() {
                    checkPosition();
                    if (Global.getInstance().playing == true && shouldCheckPosCall == true) {
                        handler.postDelayed(this, Global.CHECK_POSITION_DELAY);

                    }

                }
            };


            // Handler on the creating thread's looper (the main thread here). It is used for the
            // polling runnable.
            handler = new Handler();
            // Songs without timed lyrics show the first section's lyrics, or its name, right away.
            // Literal backslash-n sequences in the data become real line breaks before the
            // comparison and display.
            if (Global.getInstance().arrLyrics != null) {
                if (Global.getInstance().arrLyrics.size() == 0) {
                    if (Global.getInstance().arrSection != null) {
                        Map<String, String> mapSection = null;
                        if (Global.getInstance().arrSection.size() > 0) {
                            mapSection = Global.getInstance().arrSection.get(0);
                        }
                        String strNextLyrics = "";
                        String strLyrics = mapSection.get("Lyrics");
                        if (strLyrics != null && !strLyrics.isEmpty()) {
                            strNextLyrics = strLyrics.toString();
                        } else {
                            strNextLyrics = mapSection.get("Name").toString();
                        }

                        if (!txtLyrics.getText().equals(strNextLyrics.replace("\\n","\n"))) {
                            txtLyrics.setText(strNextLyrics);
                            txtLyrics.setText(txtLyrics.getText().toString().replace("\\n","\n"));
                            txtSubLyrics.setText(mapSection.get("Subtitle"));
                        }
                    }
                }
            }
            // For a new song nothing is marked as playing yet. When returning to a song that is
            // already playing, the Fade state, the row animation and the polling are restored
            // after 100 ms.
            if (Global.getInstance().isNewSong) {
                Global.getInstance().currentPlayingIndexA = -1;
                Global.getInstance().currentPlayingIndexB = -1;
                Global.getInstance().currentPlayingIndexC = -1;
                Global.getInstance().shouldAnimate = true;
                Global.getInstance().repeatToogle = false;
                Global.getInstance().animating = false;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Global.getInstance().player.isPlayerPlaying()) {
                            Global.getInstance().shouldAnimate = true;
                            Global.getInstance().animating = true;
                            adapter.notifyDataSetChanged();
                            btnPlay.setText("Fade");
                            Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
                            Global.getInstance().btnPlayTitle = "Fade";
                            Global.getInstance().playing = true;
                            handler.postDelayed(runnable, 40);
                        }
                    }
                }, 100);

            }

            // Low-memory devices hide the meter switch entirely, and addLayout hides their meters.
            if (Global.getInstance().isLowMemoryDevice == true) {
                Switch switchMeter = findViewById(R.id.switchDisableMeter);
                switchMeter.setVisibility(View.GONE);
            } else {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PlayTabletActivity.this);
                // Despite its name, a true DisableMeters preference means meters are off.
                // Global.isMeterDisabled is set directly as well, because setChecked fires the
                // listener only when the state actually changes.
                Boolean isMeterOn = pref.getBoolean("DisableMeters", false);
                Switch switchMeter = findViewById(R.id.switchDisableMeter);
                switchMeter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Global.isMeterDisabled = true;
                            pref.edit().putBoolean("DisableMeters", true).commit();
                        } else {
                            Global.isMeterDisabled = false;
                            pref.edit().putBoolean("DisableMeters", false).commit();
                        }
                    }
                });
                if (isMeterOn) {
                    Global.isMeterDisabled = true;
                    switchMeter.setChecked(true);
                } else {
                    Global.isMeterDisabled = false;
                    switchMeter.setChecked(false);
                }
            }
            // Applies the orientation-specific list width and panel weights once the views exist.
            applyDynamicLayout(getResources().getConfiguration());
        }


    }

    /**
     * Hides only the navigation bar. From API 30 the window draws edge to edge, and the content
     * root is padded by the status-bar inset so it stays below the status bar; a swipe shows the
     * bars briefly. Older versions use the immersive-sticky flags instead.
     */
    @SuppressWarnings("deprecation")
    private void hideBottomTaskbarOnly() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();

            window.setDecorFitsSystemWindows(false);

            View root = findViewById(android.R.id.content);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(0,
                        insets.getInsets(WindowInsets.Type.statusBars()).top,
                        0,
                        0);
                return insets;
            });

            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * End time in ms of section 0, used as the switch point for a choice made before playback.
     * Returns 0 when there are no sections.
     */
    public float endPositionOfFirstSection() {
        if (Global.getInstance().arrSection.size() != 0) {
            return digitalTimeToMilliSeconds(Global.getInstance().arrSection.get(0).get("EndTime"));
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings panel first and shows the info and play buttons. Only a second
        // press leaves the screen.
        RelativeLayout layoutSetting = findViewById(R.id.layoutSetting);
        if (layoutSetting.getVisibility() == View.VISIBLE) {
            layoutSetting.setVisibility(View.INVISIBLE);

            btnInfo.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Locks the screen while a song loads. It disables every direct child of mainLayout and the
     * list and greys the mini-player button. The visibility check makes a second call do nothing.
     */
    public void showProgressBar() {
        if (layoutProgress.getVisibility() == View.VISIBLE)
            return;
        int count = mainLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mainLayout.getChildAt(i);
            child.setEnabled(false);
        }
        listView.setEnabled(false);
        Global.objMainActivity.btnPlayMiniPlayer.setTextColor(Color.GRAY);
        layoutProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showProgressBar. It returns early only when the overlay is already GONE, so an
     * overlay that onCreate made INVISIBLE is still handled.
     */
    public void hideProgressBar() {
        if (layoutProgress.getVisibility() == View.GONE)
            return;
        int count = mainLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mainLayout.getChildAt(i);
            child.setEnabled(true);
        }
        listView.setEnabled(true);
        Global.objMainActivity.btnPlayMiniPlayer.setTextColor(Color.WHITE);

        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * After a pitch change, sends the queued section B's start time again so it is prepared at the
     * new pitch. It is skipped when the switch time is infinite, in the last 1.5 s of a section,
     * or inside the 1.5 s start and end windows of an arranged song. Errors, such as B being -1,
     * are swallowed.
     */
    public void reloadNextSectionData() {
        try {
            if (Global.getInstance().player.switchTimer != Global.INFINITE_TIME) {
                if (Global.getInstance().arrSectionRearranged.size() == 0) {
                    if (Global.getInstance().player.isLastSecondOfSection == false) {
                        Map<String, String> mapSection = Global.getInstance().arrSection.get(Global.getInstance().currentPlayingIndexB);
                        Log.d("wbt1", "switch 3");
                        Global.getInstance().player.changeStartTimer(digitalTimeToMilliSeconds(mapSection.get("StartTime")));
                    }
                } else {
                    if (!Global.getInstance().player.isPitchChangeRestrictedSectionTimeStart && !Global.getInstance().player.isPitchChangeRestrictedSectionTimeEnd) {
                        Map<String, String> mapSection = Global.getInstance().arrSection.get(Global.getInstance().currentPlayingIndexB);
                        Log.d("wbt999", "if");
                        Global.getInstance().player.changeStartTimer(digitalTimeToMilliSeconds(mapSection.get("StartTime")));
                    } else {
                        Log.d("wbt999", "else");
                    }
                }
            }
        } catch (Exception E) {

        }
    }

    /**
     * Builds one mixer strip per track and records its views in the parallel arrays. Saved volume,
     * pan, mute and solo are restored 500 ms later, once the views have real heights. Returns
     * without doing anything when there are no tracks.
     */
    private void addLayout() {
        if (Global.getInstance().arTracks == null)
            return;
        ArrayList<Map<String, String>> arTrack = Global.getInstance().arTracks;
        arrLinearLayout = new View[Global.getInstance().arTracks.size()];
        arrmute = new ToggleButton[Global.getInstance().arTracks.size()];
        arrsolo = new ToggleButton[Global.getInstance().arTracks.size()];
        arrKnob = new KnobView[Global.getInstance().arTracks.size()];
        viewVOl = new View[Global.getInstance().arTracks.size()];
        viewSlider = new View[Global.getInstance().arTracks.size()];
        arrlayoutMain = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrlayoutSlider = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrTextView = new TextView[Global.getInstance().arTracks.size()];
        arrLayoutMeter1 = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrLayoutMeter2 = new RelativeLayout[Global.getInstance().arTracks.size()];
        for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {

            final int index = i;
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            final View view = layoutInflater.inflate(R.layout.mixer_layout, mLinearLayout, false);
            final RelativeLayout llslider = view.findViewById(R.id.layoutslider);
            final KnobView knob = view.findViewById(R.id.knob);
            final RelativeLayout rellayoutGreen = view.findViewById(R.id.relativelayoutgreen);
            final RelativeLayout rellayoutMeter1 = view.findViewById(R.id.relativelayoutMeter1);
            final RelativeLayout rellayoutMeter2 = view.findViewById(R.id.relativelayoutMeter2);
            // Low-memory devices hide both meter bars.
            if (Global.getInstance().isLowMemoryDevice == true) {
                rellayoutMeter1.setVisibility(View.GONE);
                rellayoutMeter2.setVisibility(View.GONE);
            }
            // CHANGING transitions animate the meter height changes made by setMeter, over 100 ms.
            rellayoutMeter1.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            rellayoutMeter2.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            rellayoutMeter1.getLayoutTransition().setDuration(100);
            rellayoutMeter2.getLayoutTransition().setDuration(100);
            final RelativeLayout rellayout = view.findViewById(R.id.layoutmain);
            final TextView txt = view.findViewById(R.id.textViewtname);
            txt.setText(Global.getInstance().arTracks.get(i).get("FileName").replace(".m4a", ""));
            final RelativeLayout relMove = view.findViewById(R.id.relativelayoutmove);
            final ToggleButton imageButtonmute = view.findViewById(R.id.imageButtonmute);
            final ToggleButton imageButtonsolo = view.findViewById(R.id.imageButtonsolo);
            RelativeLayout layoutMove = view.findViewById(R.id.relativelayoutmove);
            layoutMove.setTag(i);
            // Only the first strip measures the slider; all strips share the same layout, so one
            // height serves setMeter for every track.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (index == 0) {
                        if (llslider != null) {
                            meterInitialHeight = llslider.getMeasuredHeight() - 47;
                            Log.d("wbt1: ", Double.toString(meterInitialHeight));
                        }
                    }
                }
            }, 100);

            // Meters start empty. This waits for the first layout pass, because earlier layout
            // params would be overwritten.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams1 = rellayoutMeter1.getLayoutParams();
                    layoutParams1.height = 0;
                    rellayoutMeter1.setLayoutParams(layoutParams1);

                    ViewGroup.LayoutParams layoutParams2 = rellayoutMeter2.getLayoutParams();
                    layoutParams2.height = 0;
                    rellayoutMeter2.setLayoutParams(layoutParams2);
                }
            }, 200);

            // Pan changes go to the player right away and are stored in the playlist JSON, which
            // is saved, or in Global arrPanTrack outside playlists.
            knob.setProgressChangeListener(this, new KnobView.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(boolean fromUser, float progress) {
                    Global.getInstance().player.setPanForIndex(index, progress);
                    if (Global.getInstance().isPlaylist) {
                        try {
                            // The handle's tag holds the same track index as index.
                            Global.getInstance().arrPlaylistPanTrack.put(((Integer) layoutMove.getTag()).intValue(), String.valueOf(progress));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    } else
                        Global.getInstance().arrPanTrack[(Integer) layoutMove.getTag()] = String.valueOf(progress);
                }

                @Override
                public void onStartTrackingTouch(KnobView view, float progress) {
                }

                @Override
                public void onStopTrackingTouch(KnobView view, float progress) {
                }
            });
            // Playlist restore from the JSON arrays. Without a saved volume it returns before
            // placing the fader or attaching the mute and solo listeners.
            if (Global.getInstance().isPlaylist) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Float progressVol = null;
                        if (Global.getInstance().arrPlaylistVolTrack != null) {
                            try {
                                progressVol = Float.valueOf(Global.getInstance().arrPlaylistVolTrack.getString(index));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (Global.getInstance().arrPlaylistPanTrack != null) {
                            try {
                                Float progressPan = Float.valueOf(Global.getInstance().arrPlaylistPanTrack.getString(index));
                                knob.setProgress(progressPan);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (progressVol == null)
                            return;
                        // Handle Y puts a volume of 1 at the top and 0 at the bottom. For a slider
                        // 500 px high with a 100 px handle, volume 0.75 gives 400 − 300 = 100.
                        Float tempTopMargin = (float) (llslider.getHeight() - relMove.getHeight() - progressVol * (llslider.getHeight() - relMove.getHeight()));

                        relMove.setY(tempTopMargin);
                        ViewGroup.LayoutParams layoutParams = rellayoutGreen.getLayoutParams();

                        // Fill height scales the handle's distance from the bottom to the strip's
                        // height minus its name label. For the example above with a 600 px strip
                        // and a 40 px label, 300 × 560 / 400 = 420.
                        int topMargin = (int) ((llslider.getHeight() - relMove.getHeight() - relMove.getY()) * ((float) (rellayout.getHeight() - txt.getHeight()) / (llslider.getHeight() - relMove.getHeight())));
                        layoutParams.height = topMargin;
                        rellayoutGreen.setLayoutParams(layoutParams);
                        // Mute and solo listeners are attached only after the toggles are set from
                        // saved state, so restoring them does not run btnMuteClicked or
                        // buttonSoloClicked and save everything again.
                        if(Global.getInstance().arrPlaylistMuteTrack!=null) {
                            try {
                                if (Global.getInstance().arrPlaylistMuteTrack.getString(index).equals("0"))
                                    imageButtonmute.setChecked(false);
                                else
                                    imageButtonmute.setChecked(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(Global.getInstance().arrPlaylistSoloTrack!=null) {
                            try {
                                if (Global.getInstance().arrPlaylistSoloTrack.getString(index).equals("1"))
                                    imageButtonsolo.setChecked(true);
                                else
                                    imageButtonsolo.setChecked(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        imageButtonmute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                btnMuteClicked(isChecked, index);
                            }
                        });
                        imageButtonsolo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                buttonSoloClicked(isChecked, index);
                            }
                        });
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Library restore reads the string arrays kept in Global for each track:
                        // pan, volume, solo and mute.
                        Float progress = Float.valueOf(Global.getInstance().arrPanTrack[index]);
                        knob.setProgress(progress);
                        Float progressVol = Float.valueOf(Global.getInstance().arrVolTrack[index]);
                        Float tempTopMargin = (float) (llslider.getHeight() - relMove.getHeight() - progressVol * (llslider.getHeight() - relMove.getHeight()));

                        relMove.setY(tempTopMargin);
                        ViewGroup.LayoutParams layoutParams = rellayoutGreen.getLayoutParams();

                        int topMargin = (int) ((llslider.getHeight() - relMove.getHeight() - relMove.getY()) * ((float) (rellayout.getHeight() - txt.getHeight()) / (llslider.getHeight() - relMove.getHeight())));
                        layoutParams.height = topMargin;
                        rellayoutGreen.setLayoutParams(layoutParams);
                        // For a new song, each saved solo adds to soloCounter, so fader moves
                        // afterwards affect only the soloed tracks. onConfigurationChanged resets
                        // the counter before it rebuilds, to avoid counting solos twice.
                        if (Global.getInstance().arrSoloTrack[index].equals("1")) {
                            if (Global.getInstance().isNewSong)
                                Global.getInstance().soloCounter++;
                            imageButtonsolo.setChecked(true);
                        } else {
                            imageButtonsolo.setChecked(false);
                        }
                        // For a new song, tracks the data lists as muted ("true" in strSongsMuted)
                        // start muted.
                        if (Global.getInstance().isNewSong) {
                            if (Global.getInstance().strSongsMuted[index].equals("true")) {
                                Global.getInstance().arrMuteTrack[index] = "1";
                            }
                        }
                        if (Global.getInstance().arrMuteTrack[index].equals("1")) {
                            imageButtonmute.setChecked(true);
                        } else {
                            imageButtonmute.setChecked(false);
                        }
                        // The listeners go on after setChecked for the same reason as in the
                        // playlist branch.
                        imageButtonmute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                btnMuteClicked(isChecked, index);
                            }
                        });
                        imageButtonsolo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                buttonSoloClicked(isChecked, index);
                            }
                        });
                    }
                }, 500);

            }


            // onTouch finds the strip through the handle's tag.
            layoutMove.setOnTouchListener(this);
            // Add the mixer strip to the layout.
            mLinearLayout.addView(view);
            arrLinearLayout[i] = view;
            arrmute[i] = imageButtonmute;
            arrsolo[i] = imageButtonsolo;
            viewSlider[i] = rellayoutGreen;
            viewVOl[i] = relMove;
            arrlayoutMain[i] = rellayout;
            arrlayoutSlider[i] = llslider;
            arrTextView[i] = txt;
            arrKnob[i] = knob;
            arrLayoutMeter1[i] = rellayoutMeter1;
            arrLayoutMeter2[i] = rellayoutMeter2;
        }
    }

    HorizontalScrollView scrollViewLinear;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The tag, set in addLayout, is the track index; the strip root comes from
        // arrLinearLayout.
        int i = (Integer) view.getTag();
        View layoutMain = arrLinearLayout[i];
        TextView txt = layoutMain.findViewById(R.id.textViewtname);
        RelativeLayout layoutSlider = layoutMain.findViewById(R.id.layoutslider);
        RelativeLayout rellayoutGreen = layoutMain.findViewById(R.id.relativelayoutgreen);
        RelativeLayout layout = layoutMain.findViewById(R.id.layoutmain);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Stops the horizontal scroll view from taking over vertical drags on a fader.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                dY = view.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:

                // The handle is clamped to the slider. At either end only the handle moves, and
                // the stored volume keeps the last in-range value.
                if (event.getRawY() + dY < 0) {
                    view.animate().x(view.getX()).y(0).setDuration(0).start();
                } else if (event.getRawY() + dY > layoutSlider.getHeight() - view.getHeight()) {
                    view.animate().x(view.getX()).y(layoutSlider.getHeight() - view.getHeight()).setDuration(0).start();
                } else {

                    view.setX(view.getX());

                    view.setY(event.getRawY() + dY);
                    // Volume is the handle's height above the bottom as a fraction of the travel.
                    // With a slider of 500 and a handle of 100 at y 100, that is 300 / 400 = 0.75.
                    float temp = (float) ((float) (layoutSlider.getHeight() - view.getHeight() - view.getY()) / (layoutSlider.getHeight() - view.getHeight()));

                    // While any track is soloed, the live volume reaches the player only for
                    // soloed tracks. The value is still stored for every track, so it applies once
                    // solo ends.
                    if (Global.getInstance().soloCounter == 0) {
                        Global.getInstance().player.setVolumeForIndex((Integer) view.getTag(), temp);
                    } else {
                        if (Global.getInstance().isPlaylist) {
                            try {
                                if (Global.getInstance().arrPlaylistSoloTrack.getString((Integer) view.getTag()).equals("1"))
                                    Global.getInstance().player.setVolumeForIndex((Integer) view.getTag(), temp);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (Global.getInstance().arrSoloTrack[(Integer) view.getTag()].equals("1")) {
                                Global.getInstance().player.setVolumeForIndex((Integer) view.getTag(), temp);
                            }
                        }
                    }
                    // Inside a playlist each drag event saves the playlist; outside, only the
                    // Global array is updated.
                    if (Global.getInstance().isPlaylist) {
                        try {
                            Global.getInstance().arrPlaylistVolTrack.put((Integer) view.getTag(), String.valueOf(temp));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    } else
                        Global.getInstance().arrVolTrack[(Integer) view.getTag()] = String.valueOf(temp);
                    ViewGroup.LayoutParams layoutParams = rellayoutGreen.getLayoutParams();

                    // Same fill formula as in addLayout, so the fill follows the handle.
                    int topMargin = (int) ((layoutSlider.getHeight() - view.getHeight() - view.getY()) * ((float) ((float) (layout.getHeight() - txt.getHeight()) / (layoutSlider.getHeight() - view.getHeight()))));
                    layoutParams.height = topMargin;
                    rellayoutGreen.setLayoutParams(layoutParams);
                    Log.d("", "value :" + topMargin);
                }
                break;

            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Divides by the density factor densityDpi / 160; for example, at 320 dpi, 100 px becomes 50
     * dp.
     */
    public static float convertPixelsToDp(float px, Context cnt) {

        DisplayMetrics metrics = cnt.getResources().getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Reverses convertPixelsToDp; at 320 dpi, 50 dp becomes 100 px.
     */
    public static float convertDpToPixel(float dp, Context cnt) {
        DisplayMetrics metrics = cnt.getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The player argument is the opposite of the stored flag: checking mute sends 0 and stores
     * "1", unchecking sends 1 and stores "0". setPlaylistData follows the same rule.
     */
    public void btnMuteClicked(boolean b, int i) {


        if (b == true) {
            // The toggle is enabled
            Global.getInstance().player.setMuteForIndex(i, 0);
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(i, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            } else
                Global.getInstance().arrMuteTrack[i] = "1";
        } else {
            // The toggle is disabled
            Global.getInstance().player.setMuteForIndex(i, 1);
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(i, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            } else
                Global.getInstance().arrMuteTrack[i] = "0";

        }
    }

    /**
     * Toggles solo for track i. The first solo silences every track and clears the other solo
     * flags. Each soloed track is unmuted and plays at its fader value. Removing the last solo
     * restores every track to its own fader volume. soloCounter counts active solos.
     */
    public void buttonSoloClicked(boolean boProgram, int i) {

        View layoutMain = (View) arrLinearLayout[i];
        ToggleButton tb = layoutMain.findViewById(R.id.imageButtonsolo);
        ToggleButton tbMute = layoutMain.findViewById(R.id.imageButtonmute);
        RelativeLayout slider = layoutMain.findViewById(R.id.layoutslider);
        RelativeLayout mover = layoutMain.findViewById(R.id.relativelayoutmove);
        // Current fader fraction of this track, read from the handle's position as in onTouch.
        float value = (float) ((slider.getHeight() - mover.getHeight() - mover.getY()) / (slider.getHeight() - mover.getHeight()));

        if (boProgram == true) {
            // The toggle is enabled
            if (Global.getInstance().soloCounter == 0) {
                Global.getInstance().player.setVolumeForAll(0);
                for (int j = 0; j < arrLinearLayout.length; j++) {
                    View vw = (View) arrLinearLayout[j];
                    ToggleButton tbSolo = vw.findViewById(R.id.imageButtonsolo);

                    if (j != i) {
                        if (Global.getInstance().isPlaylist) {
                            try {
                                Global.getInstance().arrPlaylistSoloTrack.put(j, "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PlaylistManager.getInstance().savePlaylistInfo();
                        } else
                            Global.getInstance().arrSoloTrack[j] = "0";

                        tbSolo.setChecked(false);
                    }
                }
            }
            // Soloing also unmutes the track. If mute was on, setChecked(false) fires its
            // listener, which runs btnMuteClicked(false).
            tbMute.setChecked(false);
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(i, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            } else
                Global.getInstance().arrMuteTrack[i] = "0";
            tb.setChecked(true);
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(i, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            } else
                Global.getInstance().arrSoloTrack[i] = "1";
            Global.getInstance().player.setMuteForIndex(i, 1);


            Global.getInstance().player.setVolumeForIndex(i, value);
            Global.getInstance().soloCounter = Global.getInstance().soloCounter + 1;
        } else {
            // The toggle is disabled
            Global.getInstance().player.setVolumeForIndex(i, 0);
            // When the last solo is removed, every track's volume is read back from its handle
            // position, since fader moves during solo reached only soloed tracks.
            if (Global.getInstance().soloCounter == 1) {
                for (int j = 0; j < arrLinearLayout.length; j++) {
                    View vw = (View) arrLinearLayout[j];
                    RelativeLayout sliderG = vw.findViewById(R.id.layoutslider);
                    RelativeLayout moverG = vw.findViewById(R.id.relativelayoutmove);
                    float valueG = (float) ((sliderG.getHeight() - moverG.getHeight() - moverG.getY()) / (sliderG.getHeight() - moverG.getHeight()));
                    Global.getInstance().player.setVolumeForIndex(j, valueG);
                }
            }
            tb.setChecked(false);
            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(i, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            } else
                Global.getInstance().arrSoloTrack[i] = "0";
            Global.getInstance().soloCounter = Global.getInstance().soloCounter - 1;
        }

    }

    /**
     * Same Play/Fade/Cancel cycle as the button's listener, without the programmatic-click,
     * arrangement or cancelPreviousLoading handling.
     */
    public void btnPlayClicked() {
        if (Global.getInstance().isScreenRecording)
            return;
        if (isJumpCrossfading)
            return;
        if (Global.getInstance().player.shouldPlay == false) {
            return;
        }

        if (btnPlay.getText().equals("Cancel")) {
            cancelFadeClicked();
        } else if (Global.getInstance().player.isPlayerPlaying() == true) {
            Global.getInstance().player.onPlayPause(false, false);
            btnPlay.setText("Cancel");
            Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
            Global.getInstance().btnPlayTitle = "Cancel";
            // As in the listener, sending a start of 0.0 when the natural next section is queued
            // changes the later stopPlayers arguments to false, false.
            if (Global.getInstance().currentPlayingIndexB == (Global.getInstance().currentPlayingIndexA + 1) && Global.getInstance().isChangeStartTimerCalled == false && Global.getInstance().arrSectionRearranged.size() == 0) {
                Global.getInstance().player.changeStartTimer(0.0);
                Global.getInstance().isChangeStartTimerCalled = true;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopPlayers(!Global.getInstance().isChangeStartTimerCalled, !Global.getInstance().isChangeStartTimerCalled);
                }
            }, 4000);

        } else {
            Global.getInstance().playing = true;
            handler.postDelayed(runnable, 40);
            Global.getInstance().player.onPlayPause(true, true);
            Global.getInstance().currentPlayingIndexA = 0;

            if (Global.getInstance().isNextAlreadyClicked == false) {
                Global.getInstance().currentPlayingIndexB = 1;
            } else
                Global.getInstance().isNextAlreadyClicked = false;
            Global.getInstance().shouldAnimate = true;
            adapter.notifyDataSetChanged();

            btnPlay.setText("Fade");
            Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
            Global.getInstance().btnPlayTitle = "Fade";
        }

    }

    public void btnLyricsClicked() {
        // Shows the lyrics layer and relabels the lyrics button "List".
        layoutLyrics.setVisibility(View.VISIBLE);
        btnLyrics.setText("List");
    }

    /**
     * Sets isFadeCancelClicked so that the stopPlayers call already scheduled for 4000 ms after
     * the fade returns early and clears the flag. It also cancels the player's fade-out, returns
     * the button to "Fade" and clears the pad manager's cancel flag.
     */
    public void cancelFadeClicked() {
        Global.getInstance().isFadeCancelClicked = true;
        Global.getInstance().player.cancelFadeoutClicked();
        btnPlay.setText("Fade");
        Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
        Global.getInstance().btnPlayTitle = "Fade";

        if (crossfadeManager != null) {
            crossfadeManager.setCancelCrossfade(false);
        }
    }

    /**
     * Full stop. It resets the playing, next and queued indices to -1, clears the end-of-section
     * and arrangement positions, and returns the play button, mini player and animations to idle.
     * If a fade was cancelled, this call is used up by the cancel and changes nothing.
     */
    public void stopPlayers(boolean boStopA, boolean boStopB) {
        if (Global.getInstance().isFadeCancelClicked == true) {
            Global.getInstance().isFadeCancelClicked = false;
            return;
        }
        Global.getInstance().isAutoPlayCountdownStarted = false;
        Global.getInstance().playing = false;
        Global.getInstance().currentPlayingIndexA = -1;
        Global.getInstance().currentPlayingIndexB = -1;
        Global.getInstance().currentPlayingIndexC = -1;
        Global.getInstance().player.isLastSecondOfSection = false;
        Global.getInstance().currentPlayingRearrangedSectionIndex = 0;
        Global.getInstance().player.stopPlayers(boStopA, boStopB);
        Global.getInstance().shouldAnimate = false;
        Global.getInstance().animating = false;
        btnPlay.setText("Play");
        Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
        Global.getInstance().btnPlayTitle = "Play";
        Global.objMainActivity.hideProgressBarMiniPlayer();
        Global.getInstance().viewLyricsAnim.clearAnimation();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        Global.getInstance().player.setIsLoop(false);
        Global.getInstance().player.setIsRepeat(false);

    }

    /**
     * Asks the adapter to bind position pos, passing the row currently on screen for it.
     * getChildAt needs the offset from the first visible row.
     */
    private void updateItemAtPosition(int pos) {
        int visiblePos = listView.getFirstVisiblePosition();
        int offset = pos - visiblePos;
        View view = listView.getChildAt(offset);
        listView.getAdapter().getView(pos, view, listView);
    }

    /**
     * Runs on every poll. It reads the active player's position, decides section changes and
     * queued moves, handles song-end and auto-play timing, and updates lyrics, the mini player and
     * row styling. count records whether anything changed, so the list is redrawn only then.
     */
    public void checkPosition() {
        int count = 0;
        float currentTimeA = 0;
        // With crossfade, whichever of the two players is audible gives the position; otherwise
        // player A does.
        if (Global.getInstance().isCrossfade) {
            if (Global.getInstance().player.isPlayerAPlayingNow()) {
                currentTimeA = Global.getInstance().player.getCurrentTimeA();
            } else {
                currentTimeA = Global.getInstance().player.getCurrentTimeB();
            }
        } else {
            currentTimeA = Global.getInstance().player.getCurrentTimeA();
        }
        // For an arrangement that must fade out early, the Fade button is clicked programmatically
        // once the position reaches 4100 ms before rearrangeSectionFadeTime. With a fade time of
        // 180000 ms, that is at 175900 ms; the flag drops so this happens once.
        if (Global.getInstance().arrSectionRearranged.size() != 0) {
            if (Global.getInstance().autoPlayGoNowClicked != true) {
                if (Global.getInstance().sectionRearrangedFadeNow == true) {
                    if (currentTimeA >= (Global.getInstance().rearrangeSectionFadeTime - 4100)) {
                        Global.getInstance().sectionRearrangedFadeNow = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Global.getInstance().isPlayButtonClickedProgramatical = true;
                                btnPlay.performClick();
                            }
                        });
                    }
                }
            }
        }
        // B of -1 means nothing is queued, so the song, or its arranged part, is running out.
        // duration is the song length, or the arrangement's fade point when one is set.
        if (Global.getInstance().currentPlayingIndexB == -1) {
            double duration = 0;
            if (Global.getInstance().arrSectionRearranged.size() == 0) {
                duration = Global.getInstance().player.getDuration();
            } else {
                if (Global.getInstance().sectionRearrangedFadeNow == true)
                    duration = Global.getInstance().rearrangeSectionFadeTime;
                else {
                    duration = Global.getInstance().player.getDuration();
                }
            }
            // In the last 5000 ms a playlist song shows the auto-play countdown, unless a fade is
            // pending. isAutoPlayCountdownStarted stops this from firing again.
            if (currentTimeA >= duration - 5000) {
                if (Global.getInstance().isAutoPlayCountdownStarted == false) {

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.getInstance().isPlaylist && !btnPlay.getText().equals("Cancel"))
                                showAutoPlayPopup();
                        }
                    });
                }
            }
            // In the last 3000 ms a start of 0.0 is sent once, only without an arrangement, and
            // for playlists only when no countdown is running.
            if (Global.willLoadNewSong == false) {
                if (Global.getInstance().player.isPlayerPlaying() == true) {
                    if (currentTimeA >= duration - 3000) {
                        if (Global.getInstance().isChangeStartTimerCalled == false) {
                            if (Global.getInstance().isPlaylist == true) {
                                if (Global.getInstance().isAutoPlayCountdownStarted == false) {
                                    if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                        Global.getInstance().player.changeStartTimer(0.0);
                                        Global.getInstance().isChangeStartTimerCalled = true;
                                    }
                                }
                            } else {
                                if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                    Global.getInstance().player.changeStartTimer(0.0);
                                    Global.getInstance().isChangeStartTimerCalled = true;
                                }
                            }

                        }
                    }
                }

            }
            // Within 25 ms of the end the song counts as finished. The stop arguments depend on
            // whether a countdown ran and whether it was cancelled; the stop is skipped while a
            // new song is loading.
            if (currentTimeA >= Global.getInstance().player.getDuration() - 25 && !btnPlay.getText().equals("Cancel")) {
                // The song has ended
                Global.getInstance().playing = false;

                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Global.willLoadNewSong == false) {
                            if (Global.getInstance().isAutoPlayCountdownStarted) {
                                if (Global.getInstance().autoPlayBtnCaceClicked) {
                                    stopPlayers(true, true);
                                } else {
                                    stopPlayers(false, true);
                                }

                            } else {
                                stopPlayers(!Global.getInstance().isChangeStartTimerCalled, !Global.getInstance().isChangeStartTimerCalled);
                            }
                        }
                    }
                }, 25);

            }
        }
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map<String, String> mapPlayer = Global.getInstance().arrSection.get(i);
            // The section whose StartTime–EndTime range holds the position is the one playing.
            // Start is inclusive and end exclusive, so a boundary time belongs to the later
            // section.
            if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime"))) {// if section changed

                // Without an arrangement, the last 1500 ms of a section set isLastSecondOfSection.
                // For a section ending at 30000 ms, that is 28500 to 29999.
                if (Global.getInstance().arrSectionRearranged.size() == 0) {
                    if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - 1500 && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime")))
                        Global.getInstance().player.isLastSecondOfSection = true;
                    else
                        Global.getInstance().player.isLastSecondOfSection = false;
                } else {
                    // With an arrangement, the first and last 1500 ms of a section are flagged
                    // instead. reloadNextSectionData checks these flags to hold back pitch-change
                    // reloads.
                    if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) + 1500)
                        Global.getInstance().player.isPitchChangeRestrictedSectionTimeStart = true;
                    else
                        Global.getInstance().player.isPitchChangeRestrictedSectionTimeStart = false;

                    if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - 1500 && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime")))
                        Global.getInstance().player.isPitchChangeRestrictedSectionTimeEnd = true;
                    else
                        Global.getInstance().player.isPitchChangeRestrictedSectionTimeEnd = false;
                }

                // A position in a section other than A, outside the committed last 1500 ms and
                // with loop and repeat off, means the section has changed.
                if (Global.getInstance().player.isLoop() == false && Global.getInstance().player.isRepeat() == false) {
                    if (i != Global.getInstance().currentPlayingIndexA && Global.getInstance().player.isLastSecondOfSection == false) {
                        if (Global.getInstance().player.isLoop() == false) {
                            if (Global.getInstance().arrSectionRearranged == null) {
                                Global.getInstance().arrSectionRearranged = new ArrayList<Integer>();
                            }
                            if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                // A section queued during the last 1500 ms is applied now by
                                // replaying its click. Otherwise the next section in order is
                                // queued.
                                if (Global.getInstance().currentPlayingIndexC != -1) {

                                    final int position = Global.getInstance().currentPlayingIndexC;

                                    listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
                                    Global.getInstance().currentPlayingIndexC = -1;
                                } else {
                                    Global.getInstance().currentPlayingIndexB = i + 1;
                                }
                            } else {
                                    // With an arrangement, the block index is advanced (throttled)
                                    // and the next entry is selected after 150 ms.
                                    increaseCurrentPlayingRearrangedSectionIndex();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectNextRearrangedSection();
                                        }
                                    }, 150);
                            }
                        }

                        // Queuing beyond the last section leaves nothing queued, which the
                        // end-of-song branch above reacts to.
                        if (Global.getInstance().currentPlayingIndexB == Global.getInstance().arrSection.size()) {
                            Global.getInstance().currentPlayingIndexB = -1;
                        }
                        Global.objMainActivity.reloadMiniPlayerData = true;
                        count++;
                    }

                } else if (Global.getInstance().repeatToogle != (Global.getInstance().player.isRepeatToogle())) {
                    // With repeat or loop on, a change of the player's isRepeatToogle value since
                    // the last poll counts as a pass through the section. With repeat, it then
                    // advances the queue the same way as a normal section change.
                    Global.objMainActivity.reloadMiniPlayerData = true;
                    if (Global.getInstance().player.isRepeat() == true) {
                        if (Global.getInstance().arrSectionRearranged.size() == 0) {
                            if (Global.getInstance().currentPlayingIndexC != -1) {

                                final int position = Global.getInstance().currentPlayingIndexC;

                                listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
                                Global.getInstance().currentPlayingIndexC = -1;
                            } else {
                                Global.getInstance().currentPlayingIndexB = Global.getInstance().currentPlayingIndexA + 1;
                            }
                        } else {
                            increaseCurrentPlayingRearrangedSectionIndex();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectNextRearrangedSection();
                                }
                            }, 100);
                        }

                    }
                    Global.getInstance().repeatToogle = Global.getInstance().player.isRepeatToogle();
                    count++;
                }

                // Records the new playing section, scrolls it to the top and lets triggerThePad
                // decide on a pad.
                if (Global.getInstance().player.isLoop() == false && Global.getInstance().player.isRepeat() == false) {
                    if (i != Global.getInstance().currentPlayingIndexA && Global.getInstance().player.isLastSecondOfSection == false) {

                        Global.getInstance().currentPlayingIndexA = i;
                        listView.post(new Runnable() {

                            @Override
                            public void run() {
                                listView.smoothScrollToPositionFromTop(Global.getInstance().currentPlayingIndexA, 0);
                            }
                        });
                        triggerThePad(mapPlayer, i);

                    } else if (Global.getInstance().currentPlayingIndexB == 0 && Global.getInstance().player.isLastSecondOfSection && Global.getInstance().isFirstSectionSelected == false) {
                        // Special case: the queue points back to section 0 during the last 1500
                        // ms. After 1500 ms, if A has not become 0, A is forced to 0 and, without
                        // an arrangement, B to 1. isFirstSectionSelected keeps this to one pending
                        // task.
                        Global.getInstance().isFirstSectionSelected = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Global.getInstance().currentPlayingIndexA != 0) {
                                    Global.getInstance().currentPlayingIndexA = 0;

                                    if (Global.getInstance().arrSectionRearranged.size() == 0) {
                                        Global.getInstance().currentPlayingIndexB = 1;
                                    }

                                    Global.getInstance().animating = false;
                                    adapter.notifyDataSetChanged();
                                    Global.getInstance().player.setIsRepeat(false);
                                }
                                Global.getInstance().isFirstSectionSelected = false;
                            }
                        }, 1500);
                    }
                }

            }

            if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime"))) {
                if (Global.getInstance().arrLyrics != null) {
                    // Without timed lyrics, the section's own lyrics, or its name, stand in. They
                    // are compared after unescaping so the TextView is only reset when the text
                    // really changes.
                    if (Global.getInstance().arrLyrics.size() == 0) {
                        String strNextLyrics = "";
                        String strLyrics = mapPlayer.get("Lyrics");
                        if (strLyrics != null && !strLyrics.isEmpty()) {
                            strNextLyrics = strLyrics.toString();
                        } else {
                            strNextLyrics = mapPlayer.get("Name").toString();
                        }


                        if (!txtLyrics.getText().equals(strNextLyrics.replace("\\n","\n"))) {
                            txtLyrics.setText(strNextLyrics);
                            txtLyrics.setText(txtLyrics.getText().toString().replace("\\n","\n"));
                            txtSubLyrics.setText(mapPlayer.get("Subtitle"));
                        }


                        try {
                            // The next line shows the queued section's lyrics or name. Index
                            // checks and the catches blank it when nothing valid is queued.
                            if (Global.getInstance().currentPlayingIndexB < Global.getInstance().arrSection.size() && Global.getInstance().currentPlayingIndexB >= 0) {
                                Map<String, String> mapSection = Global.getInstance().arrSection.get(Global.getInstance().currentPlayingIndexB);
                                String strNextLyricsNamed = mapSection.get("Lyrics");
                                if (strNextLyricsNamed == null || strNextLyricsNamed.isEmpty()) {
                                    strNextLyricsNamed = mapSection.get("Name");
                                }
                                if (!txtNextLyrics.getText().equals(strNextLyricsNamed)) {
                                    txtNextLyrics.setText(strNextLyricsNamed);
                                }
                            }
                        } catch (final ArrayIndexOutOfBoundsException e) {
                            if (!txtNextLyrics.getText().equals(""))
                                txtNextLyrics.setText("");
                        } catch (final NullPointerException e) {
                            if (!txtNextLyrics.getText().equals(""))
                                txtNextLyrics.setText("");
                        }

                    }
                }
                // While this screen is hidden, the mini player gets the section name once per
                // change, using reloadMiniPlayerData as the trigger.
                if (Global.isPlayScreenVisible == false && Global.objMainActivity.reloadMiniPlayerData == true && Global.getInstance().playing == true) {
                    Global.objMainActivity.reloadMiniPlayerData = false;
                    Global.objMainActivity.txtSectionMiniPlayer.setText(mapPlayer.get("Name"));
                    Global.objMainActivity.currentTextMiniPlayer = mapPlayer.get("Name");

                    long tempTime = (long) (digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - currentTimeA);
                    long duration = tempTime;

                    // Progress on a 0–1000 scale. For a section from 10000 to 30000 ms at 15000
                    // ms: (15 − 10) × 1000 / (30 − 10) = 250.
                    int progressValue = (int) (((currentTimeA / 1000) - (digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) / 1000)) * 1000 / ((digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) / 1000) - (digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) / 1000)));
                    Global.objMainActivity.setAnimationProgressMiniPlayer(duration, progressValue);

                }
            }

            // Inside the loop, so a change found for section i redraws rows and clears repeat
            // right away.
            if (count != 0) {
                Global.getInstance().animating = false;
                adapter.notifyDataSetChanged();
                Global.getInstance().player.setIsRepeat(false);
            }
        }
        // Timed lyrics take priority: each line with StartTime, EndTime and Words replaces the
        // text while the position is inside it.
        if (Global.getInstance().arrLyrics != null) {
            for (int j = 0; j < Global.getInstance().arrLyrics.size(); j++) {
                Map<String, String> mapLyrics = Global.getInstance().arrLyrics.get(j);
                if (currentTimeA >= digitalTimeToMilliSeconds(mapLyrics.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapLyrics.get("EndTime"))) {
                    String str = txtLyrics.getText().toString();
                    String strNamed = mapLyrics.get("Words");
                    // Words may contain literal backslash-n and U+2028 line separators; both
                    // become real newlines before display.
                    strNamed = strNamed.replace("\\n","\n");
                    strNamed = strNamed.toString();
                    strNamed = strNamed.replace("\u2028","\n");

                    if (!str.equals(strNamed)) {

                        txtLyrics.setText(strNamed);
                        txtSubLyrics.setText("");

                        ProgressBarAnimation anim1;
                        long tempTime = (long) (digitalTimeToMilliSeconds(mapLyrics.get("EndTime")) - digitalTimeToMilliSeconds(mapLyrics.get("StartTime")));
                        // The bar's duration is divided by the speed. A 4000 ms line at speed 1.1
                        // animates in about 3636 ms.
                        long duration = (long) (tempTime / Global.getInstance().playback);
                        anim1 = new ProgressBarAnimation(Global.getInstance().viewLyricsAnim, 0, 1000);
                        Global.getInstance().viewLyricsAnim.setProgress(0);
                        Global.getInstance().viewLyricsAnim.setMax(1000);
                        anim1.setDuration(duration);
                        anim1.setInterpolator(new LinearInterpolator());
                        Global.getInstance().viewLyricsAnim.startAnimation(anim1);


                        try {
                            // Shows the following line, if any, as a preview.
                            if ((j + 1) < Global.getInstance().arrLyrics.size()) {
                                Map<String, String> mapSection = Global.getInstance().arrLyrics.get(j + 1);
                                String strLyricsNamed = mapSection.get("Words");
                                strLyricsNamed = strLyricsNamed.replace("\u2028","\n");
                                if (!txtNextLyrics.getText().equals(strLyricsNamed)) {

                                    txtNextLyrics.setText(strLyricsNamed);
                                }
                            }
                        } catch (final NullPointerException e) {
                            if (!txtNextLyrics.getText().equals(""))
                                txtNextLyrics.setText("");
                        }


                    }

                }

            }
        }

    }


    /**
     * Starts a pad for the move to the next playlist song. It runs only for playlists that have a
     * following song, on devices not flagged low-memory, when no fade is pending and no pad is
     * playing. The pad covers the last section, or the last two when the final one is a release.
     */
    private void triggerThePad(Map<String, String> mapPlayer, int i) {
        if (Global.getInstance().isLowMemoryDevice)
            return;
        if (btnPlay.getText().equals("Cancel"))
            return;
        if (crossfadeManager != null && crossfadeManager.isPadPlaying == true)
            return;
        if (Global.getInstance().isPlaylist) {
            if ((Global.getInstance().selectedSongIndexPlayList + 1) <= PlayTabletActivity.jsonArr.length() - 1) {


                if (Global.getInstance().arrSectionRearranged.isEmpty()) {
                    boolean hasRelease = PlayTabletActivity.lastSectionHasRelease(Global.getInstance().arrSection);
                    // With a release, the second-to-last section already qualifies. With 10
                    // sections, that means i ≥ 8 instead of i ≥ 9.
                    if (i >= Global.getInstance().arrSection.size() - (hasRelease ? 2 : 1)) {
                        float padSeconds = 0;
                        // The release case spans both sections. For a section starting at 120000
                        // ms and a release ending at 160000 ms, padSeconds = 40.
                        if (hasRelease && i == Global.getInstance().arrSection.size() - 2) {
                            Map<String, String> mapNextPlayer = Global.getInstance().arrSection.get(i + 1);
                            float sectionStart = digitalTimeToMilliSeconds(mapPlayer.get("StartTime"));
                            float sectionEnd = digitalTimeToMilliSeconds(mapNextPlayer.get("EndTime"));
                            padSeconds = (sectionEnd - sectionStart) / 1000;
                        } else {
                            float sectionEnd = digitalTimeToMilliSeconds(mapPlayer.get("EndTime"));
                            float sectionStart = digitalTimeToMilliSeconds(mapPlayer.get("StartTime"));
                            padSeconds = (sectionEnd - sectionStart) / 1000;
                        }

                        setAndCrossFadePad(padSeconds);
                    }
                } else {
                    // With an arrangement, the pad starts once the current block is the last one,
                    // and it lasts for the length of the playing section.
                    if (Global.getInstance().currentPlayingRearrangedSectionIndex + 1 >= Global.getInstance().arrSectionRearrangedSectionString.size()) {
                        float sectionStart = digitalTimeToMilliSeconds(mapPlayer.get("StartTime"));
                        float sectionEnd = digitalTimeToMilliSeconds(mapPlayer.get("EndTime"));
                        float sectionDuration = (sectionEnd - sectionStart) / 1000;

                        setAndCrossFadePad(sectionDuration);
                    }
                }
            }
        }
    }

    /**
     * True when the final section's Name contains "(Release)". Returns false for an empty list or
     * a missing map or name.
     */
    public static boolean lastSectionHasRelease(ArrayList<Map<String, String>> arrSection) {
        if (arrSection == null || arrSection.isEmpty()) return false;
        Map<String, String> lastSection = arrSection.get(arrSection.size() - 1);
        if (lastSection == null) return false;
        String name = lastSection.get("Name");
        if (name == null) return false;
        return name.contains("(Release)");
    }

    /**
     * Starts the pad crossfade between this song's key and the next one's, after checking the
     * playlist's settings. IsAutoPlay defaults to "yes". A missing IsAutoPad counts as allowed,
     * while any value other than "yes" stops here. Any older pad manager is released first.
     */
    private void setAndCrossFadePad(float padPlayDuration) {

        JSONObject keyInfo = PlaylistManager.getInstance()
                .findInfoForKey(playlistName);

        if (!"yes".equalsIgnoreCase(keyInfo.optString("IsAutoPlay", "yes"))) {
            return;
        }

        String isAutoPad = keyInfo.optString("IsAutoPad", null);

        if (isAutoPad != null && !("yes".equalsIgnoreCase(isAutoPad))) {
            // AutoPad flag exists AND is not "yes" → do nothing
            return;
        }


        // Fade lengths handed to the pad manager: 3.0 for the fade-out and 6.0 for the fade-in.
        double fadeOutDuration = 3.0;
        double fadeInDuration = 6.0;

        PitchHelper pitchHelper = new PitchHelper(playlistName, jsonArr, Global.getInstance().arrPitchString, Global.getInstance().arrSection);

        float currentSongPitch = 0;
        // A JSONException while reading either song's pitch for the pad is rethrown unchecked, so
        // it is not swallowed here.
        try {
            currentSongPitch = pitchHelper.getPitchOfCurrentSongForPad();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        float nextSongPitch = 0;
        try {
            nextSongPitch = pitchHelper.getPitchOfNextSongForPad();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if(crossfadeManager!=null)
        {
            crossfadeManager.release();
        }
        crossfadeManager = new CrossfadePadPlayerManager(this);
        // The pad file name comes from the playlist's PadName, with a built-in default, and the
        // pad volume from PlaylistManager for this playlist.
        crossfadeManager.startCrossfade(keyInfo.optString("PadName", "Calm Pad [F] 50s.m4a"),
                currentSongPitch,
                nextSongPitch,
                padPlayDuration,
                fadeOutDuration,
                fadeInDuration,
                PlaylistManager.getInstance().getCurrentPadVolume(playlistName));
    }


    private void provideHapticFeedback(View v) {
        // Long-press haptic pulse as feedback that the jump was accepted.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Three 100 ms scale steps around the view's centre, started at offsets 0, 100 and 200 ms:
     * down to 0.95, up to 1.05, then back to 1.0.
     */
    private void animateViewPop(View v) {
        // Step 1 - scale down
        ScaleAnimation scaleDown = new ScaleAnimation(
                1.0f, 0.95f, 1.0f, 0.95f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleDown.setDuration(100);
        scaleDown.setInterpolator(new AccelerateInterpolator());

        // Step 2 - scale up with overshoot
        ScaleAnimation scaleUp = new ScaleAnimation(
                0.95f, 1.05f, 0.95f, 1.05f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleUp.setDuration(100);
        scaleUp.setInterpolator(new DecelerateInterpolator());
        scaleUp.setStartOffset(100);

        // Step 3 - snap back to normal
        ScaleAnimation scaleBack = new ScaleAnimation(
                1.05f, 1.0f, 1.05f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleBack.setDuration(100);
        scaleBack.setInterpolator(new DecelerateInterpolator());
        scaleBack.setStartOffset(200);

        // false lets each step keep its own accelerate or decelerate interpolator instead of
        // sharing the set's.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scaleDown);
        set.addAnimation(scaleUp);
        set.addAnimation(scaleBack);

        v.startAnimation(set);
    }

    /**
     * Jumps to section i at the same offset as the current position within the playing section, by
     * sending a new start time and a switch in 1500 ms. It refuses arranged songs, idle or
     * crossfading playback, the committed last 1500 ms, a pending fade, targets too short for the
     * offset, and the playing section itself.
     */
    public void switchSectionImmediately(int i, View view) {
        if (Global.getInstance().arrSectionRearranged != null && !Global.getInstance().arrSectionRearranged.isEmpty())
            return;
        if (Global.getInstance().player == null)
            return;
        if (btnPlay == null || btnPlay.getText() == null)
            return;
        // Check if audio is currently playing
        if (!Global.getInstance().player.isPlaying)
            return;
        // Prevent switching if we're already in the last second of a section
        if (Global.getInstance().player.isLastSecondOfSection)
            return;
        // Prevent multiple switches while crossfading
        if (Global.getInstance().player.startedCrossfading)
            return;
        // Prevent switching while in Cancel state
        if ("Cancel".equals(btnPlay.getText().toString()))
            return;
        // Get current playback position
        float currentTimeA = 0;
        if (Global.getInstance().isCrossfade) {
            if (Global.getInstance().player.isPlayerAPlayingNow()) {
                currentTimeA = Global.getInstance().player.getCurrentTimeA();
            } else {
                currentTimeA = Global.getInstance().player.getCurrentTimeB();
            }
        } else {
            currentTimeA = Global.getInstance().player.getCurrentTimeA();
        }

        // Validate arrays and indices
        if (Global.getInstance().arrSection == null || Global.getInstance().arrSection.isEmpty() || i < 0 || i >= Global.getInstance().arrSection.size())
            return;
        // Get current and next section maps
        Map<String, String> mapCurrentPlayer = Global.getInstance().arrSection.get(Global.getInstance().currentPlayingIndexA);
        // A must be a valid index into arrSection here; the playing state checked above is what
        // stands behind that.
        Map<String, String> mapNextPlayer = Global.getInstance().arrSection.get(i);
        if (mapCurrentPlayer == null || mapNextPlayer == null || !mapCurrentPlayer.containsKey("StartTime") || !mapCurrentPlayer.containsKey("EndTime") || !mapNextPlayer.containsKey("StartTime") || !mapNextPlayer.containsKey("EndTime"))
            return;

        float currSectionStartTimeInSeconds = digitalTimeToMilliSeconds(mapCurrentPlayer.get("StartTime")) / 1000;
        float currSectionEndTimeInSeconds = digitalTimeToMilliSeconds(mapCurrentPlayer.get("EndTime")) / 1000;
        float nextSectionStartTimeInSeconds = digitalTimeToMilliSeconds(mapNextPlayer.get("StartTime")) / 1000;
        float nextSectionEndTimeInSeconds = digitalTimeToMilliSeconds(mapNextPlayer.get("EndTime")) / 1000;
        // Validate time values
        if (Float.isNaN(currSectionStartTimeInSeconds) || Float.isNaN(currSectionEndTimeInSeconds) || Float.isNaN(nextSectionStartTimeInSeconds) || Float.isNaN(nextSectionEndTimeInSeconds))
            return;
        // offset = position − current section start. For example, a section starting at 30 s with
        // the position at 40 s gives 10 s.
        float nextSectionDuration = nextSectionEndTimeInSeconds - nextSectionStartTimeInSeconds;
        float timeIntoCurrent = (currentTimeA / 1000f) - currSectionStartTimeInSeconds;
        // The target must still have at least 1.5 s left at that offset. A 30 s target allows
        // offsets up to 28.5 s.
        if (timeIntoCurrent > nextSectionDuration - 1.5)
            return;
        // Additional check for the last section
        if (i == Global.getInstance().arrSection.size() - 1 && isAutoPlayAllowed == true && (nextSectionDuration - timeIntoCurrent < 5))
            return;
        // Prevent switching to the same section
        if (i == Global.getInstance().currentPlayingIndexA)
            return;

        // Ensure loop/repeat modes are off to allow section progression
        Global.getInstance().player.setIsLoop(false);
        // Loop and repeat are cleared so the jump is not turned into a loop of the old section.
        Global.getInstance().player.setIsRepeat(false);
        // Perform the section switch with crossfade
        float crossfadeDuration = Global.getInstance().player.isCrossfade ? 1.0f : 0;
        // Blocks the play button and list taps until the 1500 ms reset below.
        isJumpCrossfading = true;
        // With the 10 s offset, a target starting at 90 s and a 1 s crossfade give 101 s.
        float nextSectionTime = (nextSectionStartTimeInSeconds + timeIntoCurrent) + crossfadeDuration;
        // Converted to ms with 500 added: 101 s becomes 101500 ms.
        double newStartTime = (nextSectionTime * 1000.0) + (1500 - 1000.0);
        Global.getInstance().player.changeStartTimer(newStartTime);
        // The switch happens 1500 ms from now, the same as the lock time and the committed-window
        // length.
        Global.getInstance().player.changeSwitchTimer(currentTimeA + 1500);
        // The row is tinted lavender for the 1500 ms jump and then set back to white.
        view.setBackgroundColor(Color.rgb(230, 204, 255));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isJumpCrossfading = false;
                view.setBackgroundColor(Color.WHITE);
            }
        }, 1500);
    }


    /**
     * End time in ms of the section containing the current position, used as the switch point for
     * manual picks. Returns 0 when the position is in no section.
     */
    public float endPositionOfCurrentPlayer() {
        float currentTimeA = 0;
        if (Global.getInstance().isCrossfade) {
            if (Global.getInstance().player.isPlayerAPlayingNow()) {
                currentTimeA = Global.getInstance().player.getCurrentTimeA();
            } else {
                currentTimeA = Global.getInstance().player.getCurrentTimeB();
            }
        } else {
            currentTimeA = Global.getInstance().player.getCurrentTimeA();
        }
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map<String, String> mapPlayer = Global.getInstance().arrSection.get(i);
            if (currentTimeA >= digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime"))) {
                float startPosition = digitalTimeToMilliSeconds(mapPlayer.get("EndTime"));
                return (float) startPosition;
            }
        }
        return 0;
    }

    /**
     * Restarts the row and lyrics progress bars partway through, at the current position. It uses
     * viewAnim, which the adapter sets. Does nothing when the player is not playing. Unlike the
     * adapter's fresh start, the remaining time here is not divided by the speed.
     */
    public void resumeLayer() {
        if (Global.getInstance().player.isPlayerPlaying() == false)
            return;
        float currentTimeA = 0;
        if (Global.getInstance().isCrossfade) {
            if (Global.getInstance().player.isPlayerAPlayingNow()) {
                currentTimeA = Global.getInstance().player.getCurrentTimeA();
            } else {
                currentTimeA = Global.getInstance().player.getCurrentTimeB();
            }
        } else {
            currentTimeA = Global.getInstance().player.getCurrentTimeA();
        }
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map<String, String> mapPlayer = Global.getInstance().arrSection.get(i);

            // The start is excluded here (>), unlike checkPosition's >=, so a position exactly on
            // a start time matches no section.
            if (!(currentTimeA > digitalTimeToMilliSeconds(mapPlayer.get("StartTime")))) {
                continue;
            }

            if (!(currentTimeA < digitalTimeToMilliSeconds(mapPlayer.get("EndTime")))) {
                continue;
            } else {

                // Same 0–1000 progress formula as checkPosition; with the 10–30 s example at 15 s,
                // the bar starts at 250.
                int progressValue = (int) (((currentTimeA / 1000) - (digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) / 1000)) * 1000 / ((digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) / 1000) - (digitalTimeToMilliSeconds(mapPlayer.get("StartTime")) / 1000)));
                Global.getInstance().viewAnim.setProgress(progressValue);
                Global.getInstance().viewAnim.setMax(1000);
                // The animation runs to 1000 over the remaining ms of the section.
                long duration = (long) (digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - currentTimeA);
                ProgressBarAnimation anim1 = new ProgressBarAnimation(Global.getInstance().viewAnim, (float) progressValue, 1000);
                anim1.setDuration(duration);
                anim1.setInterpolator(new LinearInterpolator());
                Global.getInstance().viewAnim.startAnimation(anim1);

                if (Global.getInstance().arrLyrics != null) {
                    // Without timed lyrics, the lyrics bar mirrors the section bar. With timed
                    // lyrics, it follows the current line.
                    if (Global.getInstance().arrLyrics.size() == 0) {
                        long tempTime = (long) (digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - currentTimeA);
                        long anim1Duration = tempTime;
                        Global.getInstance().viewLyricsAnim.clearAnimation();
                        ProgressBarAnimation anim2 = new ProgressBarAnimation(Global.getInstance().viewLyricsAnim, (float) progressValue, 1000);
                        Global.getInstance().viewLyricsAnim.setProgress(progressValue);
                        Global.getInstance().viewLyricsAnim.setMax(1000);
                        anim2.setInterpolator(new LinearInterpolator());
                        anim2.setDuration(anim1Duration);
                        Global.getInstance().viewLyricsAnim.startAnimation(anim2);
                    } else {
                        for (int j = 0; j < Global.getInstance().arrLyrics.size(); j++) {
                            Map<String, String> mapLyrics = Global.getInstance().arrLyrics.get(j);
                            if (currentTimeA >= digitalTimeToMilliSeconds(mapLyrics.get("StartTime")) && currentTimeA < digitalTimeToMilliSeconds(mapLyrics.get("EndTime"))) {

                                ProgressBarAnimation anim2;
                                progressValue = (int) (((currentTimeA / 1000) - (digitalTimeToMilliSeconds(mapLyrics.get("StartTime")) / 1000)) * 1000 / ((digitalTimeToMilliSeconds(mapLyrics.get("EndTime")) / 1000) - (digitalTimeToMilliSeconds(mapLyrics.get("StartTime")) / 1000)));

                                long tempTime = (long) (digitalTimeToMilliSeconds(mapLyrics.get("EndTime")) - currentTimeA);
                                Global.getInstance().viewLyricsAnim.clearAnimation();
                                anim2 = new ProgressBarAnimation(Global.getInstance().viewLyricsAnim, (float) progressValue, 1000);
                                Global.getInstance().viewLyricsAnim.setProgress((int) progressValue);
                                Global.getInstance().viewLyricsAnim.setMax(1000);
                                anim2.setInterpolator(new LinearInterpolator());
                                anim2.setDuration(tempTime);
                                Global.getInstance().viewLyricsAnim.startAnimation(anim2);
                                break;
                            }
                        }
                    }


                }

                break;
            }
        }
    }

    /**
     * Reacts to the audio-settings request made in onCreate (request code 0). A toast appears for
     * each denied permission, and initialize runs only when all were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length >= 1 && grantResults.length == permissions.length) {
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                int grantResult = grantResults[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    Toast.makeText(getApplicationContext(), "Please allow all permissions for the app.", Toast.LENGTH_LONG).show();

                }
            }
            if (granted) {
                try {
                    initialize();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits 100 ms so the new configuration's sizes apply, then resizes the panels and rebuilds
     * the mixer strips so the faders are placed from the new heights.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyDynamicLayout(newConfig);
                if (mLinearLayout != null) {
                    // addLayout counts saved solos again for a new library song, so the counter is
                    // reset first to avoid counting them twice.
                    if (!Global.getInstance().isPlaylist && Global.getInstance().isNewSong) {
                        Global.getInstance().soloCounter = 0;
                    }
                    mLinearLayout.removeAllViews();
                    try {
                        // Exceptions during the rebuild are swallowed.
                        addLayout();
                    } catch (Exception E) {

                    }
                }
            }
        }, 100);
    }

    // Resizes the section list and the top/mixer split for the current orientation
    private void applyDynamicLayout(Configuration configuration) {
        try {
            RelativeLayout layoutLeft = findViewById(R.id.relativeLayout3);
            ListView sectionList = findViewById(R.id.list);
            Button playButton = findViewById(R.id.buttonplay);
            LinearLayout layoutMixer = findViewById(R.id.linMixer);
            RelativeLayout layoutTop = findViewById(R.id.relativeLayoutTop);
            int listWidthDp;
            int playMarginDp;
            float topWeight;
            float mixerWeight;
            // Landscape gives a list 300 dp wide, the play button 310 dp from the start, and a
            // 55/45 split between the top panel and the mixer. Portrait gives 250 dp, 260 dp and
            // 65/35.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listWidthDp = 300;
                playMarginDp = 310;
                topWeight = 55;
                mixerWeight = 45;
            } else {
                listWidthDp = 250;
                playMarginDp = 260;
                topWeight = 65;
                mixerWeight = 35;
            }
            int listWidth = dpToPx(listWidthDp);
            int playMargin = dpToPx(playMarginDp);
            ViewGroup.LayoutParams leftParams = layoutLeft.getLayoutParams();
            leftParams.width = listWidth;
            layoutLeft.setLayoutParams(leftParams);
            ViewGroup.LayoutParams listParams = sectionList.getLayoutParams();
            listParams.width = listWidth;
            sectionList.setLayoutParams(listParams);
            RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
            playParams.setMarginStart(playMargin);
            playButton.setLayoutParams(playParams);
            LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) layoutTop.getLayoutParams();
            LinearLayout.LayoutParams mixerParams = (LinearLayout.LayoutParams) layoutMixer.getLayoutParams();
            topParams.weight = topWeight;
            mixerParams.weight = mixerWeight;
            // Any missing view or unexpected layout-params type throws and is swallowed, which
            // leaves the layout as inflated.
            layoutTop.setLayoutParams(topParams);
            layoutMixer.setLayoutParams(mixerParams);
        } catch (Exception E) {

        }
    }

    private int dpToPx(int dp) {
        // Converts dp to whole pixels using the display metrics; the cast drops the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Meter heights follow the level, the pan split and the fader position of each track
    public void setMeter(double[] levels, float[] pans) {
        // Each bar height is meterInitialHeight × 4 × level × its pan factor × fader volume, or a
        // fixed 400 px before the height is measured. Nothing changes if levels has a different
        // length from the strips.
        for (int i = 0; i < arrLayoutMeter1.length; i++) {
            if (levels.length != arrLayoutMeter1.length)
                return;
            float pan = pans[i];
            float leftFactor = 1.0f;
            float rightFactor;
            // Panning right shrinks the left bar by 1 − pan, and panning left shrinks the right
            // bar by 1 + pan. At pan 0.25 the left factor is 0.75 and the right is 1.
            if (pan > 0) {
                leftFactor = Math.abs(pan - 1.0f);
                rightFactor = 1.0f;
            } else {
                rightFactor = Math.abs(pan + 1.0f);
            }
            View vw = arrLinearLayout[i];
            RelativeLayout slider = vw.findViewById(R.id.layoutslider);
            RelativeLayout mover = vw.findViewById(R.id.relativelayoutmove);
            // Fader fraction from the handle position, as in onTouch, so a lowered fader also
            // lowers the meter.
            float volume = (slider.getHeight() - mover.getHeight() - mover.getY()) / (slider.getHeight() - mover.getHeight());
            ViewGroup.LayoutParams layoutParams1 = arrLayoutMeter1[i].getLayoutParams();
            // For example, with a height of 200, level 0.1, factor 0.75 and volume 0.8: 200 × 4 ×
            // 0.1 × 0.75 × 0.8 = 48 px.
            layoutParams1.height = (int) (meterInitialHeight == 0 ? 400.0 : meterInitialHeight * 4.0f * levels[i] * leftFactor * volume);
            arrLayoutMeter1[i].setLayoutParams(layoutParams1);
            ViewGroup.LayoutParams layoutParams2 = arrLayoutMeter2[i].getLayoutParams();
            double height2 = 400.0;
            if (meterInitialHeight != 0) {
                height2 = meterInitialHeight * 4.0f * levels[i] * rightFactor * volume;
            }
            layoutParams2.height = (int) height2;
            arrLayoutMeter2[i].setLayoutParams(layoutParams2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Parses colon-separated time strings into ms. With three fields, the first is multiplied by
     * 60000, the second by 1000, and the third has its dot removed and is integer-divided by 10,
     * so "1:05:500" gives 65050. With two fields, "2:30" gives 150000. Other shapes return 0, and
     * a null string throws at split.
     */
    public float digitalTimeToMilliSeconds(String digitalTime) {
        String[] tokens = digitalTime.split(":");
        if (tokens.length == 3) {
            Integer hours = Integer.parseInt(tokens[0]) * 60 * 1000;
            Integer minutes = Integer.parseInt(tokens[1]) * 1000;
            float mil = (Integer.parseInt(tokens[2].replace(".", "")) / 10);
            return hours + minutes + mil;
        } else if (tokens.length == 2) {
            Integer hours = Integer.parseInt(tokens[0]) * 60 * 1000;
            Integer minutes = Integer.parseInt(tokens[1]) * 1000;
            return hours + minutes;
        }
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // checkPosition reads this flag to feed the mini player only while this screen is hidden.
        Global.isPlayScreenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.isPlayScreenVisible = true;
    }

    /**
     * Second condition for the polling runnable to repost. onCreate sets it to true.
     */
    public boolean shouldCheckPosCall;


    /**
     * Starts the 5-second countdown before the next playlist song. It is guarded by new-song
     * loading, isAutoPlayAllowed and the presence of a following song. Mixer and main screens that
     * are showing get their own popups. When the countdown ends and neither button was pressed, it
     * calls afterCountDownFinished.
     */
    public void showAutoPlayPopup() {
        if (Global.willLoadNewSong == true)
            return;
        if(isAutoPlayAllowed==false)
            return;
        if (jsonArr == null)
            return;
        if ((Global.getInstance().selectedSongIndexPlayList + 1) > jsonArr.length() - 1)
            return;
        if (Global.getInstance().isMixerShown) {
            Global.getInstance().objMixerViewActivity.showAutoPlayPopup();
        }
        if (Global.isMainActivityVisible) {
            Global.objMainActivity.showAutoPlayPopup();
        }
        Global.getInstance().isAutoPlayCountdownStarted = true;
        String songName = "";
        try {
            JSONObject songPlayList = (JSONObject) jsonArr.get(Global.getInstance().selectedSongIndexPlayList + 1);
            // The title is shown with ".mp3" removed. A lookup failure leaves it empty and the
            // countdown still runs.
            songName = songPlayList.getString("title").replace(".mp3", "");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {

        }

        Global.getInstance().autoPlayGoNowClicked = false;
        Global.getInstance().autoPlayBtnCaceClicked = false;

        String msg = "Song \"" + songName + "\"";
        TextView text = findViewById(R.id.textViewAutoPlay);
        text.setText(msg);
        RelativeLayout layout = findViewById(R.id.relativeProgress);
        layout.setVisibility(View.VISIBLE);
        CircularProgressBar bigCircularProgressBar = findViewById(R.id.circularProgressBar);
        bigCircularProgressBar.setProgress(0f);
        // The ring fills over 5000 ms, while the check below waits 5500 ms, so the ring is full
        // before the next song loads.
        bigCircularProgressBar.setProgressWithAnimation(100f, 5000L);
        bigCircularProgressBar.setProgressMax(100f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Go Now and Cancel set these flags, which stops this delayed load.
                if (Global.getInstance().autoPlayGoNowClicked == false && Global.getInstance().autoPlayBtnCaceClicked == false) {
                    layout.setVisibility(View.GONE);
                    afterCountDownFinished();
                }

            }
        }, 5500);
    }

    /**
     * Loads the following playlist song, unless the playlist is missing or already at its last
     * song. isAutoPlay is set before loading.
     */
    public void afterCountDownFinished() {
        JSONObject temp = null;
        try {
            temp = (JSONObject) jsonArr.get(Global.getInstance().selectedSongIndexPlayList + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {

        }
        int tempIndex = Global.getInstance().selectedSongIndexPlayList + 1;
        if (jsonArr == null)
            return;
        if (tempIndex > jsonArr.length() - 1)
            return;
        Global.getInstance().isAutoPlay = true;
        if (temp != null) {
            loadNewSOng(temp);
        }
    }

    /**
     * Closes the countdown popup and sets autoPlayBtnCaceClicked, so the pending load is skipped
     * and the song-end path stops both players. The pad manager's cancel flag is set.
     */
    public void btnCancelClicked(View v) {
        RelativeLayout layout = findViewById(R.id.relativeProgress);
        layout.setVisibility(View.GONE);
        Global.getInstance().isAutoPlay = false;
        Global.getInstance().autoPlayBtnCaceClicked = true;
        if (crossfadeManager != null) {
            crossfadeManager.setCancelCrossfade(true);
        }
    }

    /**
     * Skips the rest of the countdown. With more than 1000 ms left before the end or fade point,
     * it starts a fade, shows "Cancel", and after 2000 ms plays the next song. Otherwise it only
     * closes the popup.
     */
    public void btnDoNowClicked(View v) {
        RelativeLayout layout = findViewById(R.id.relativeProgress);
        layout.setVisibility(View.GONE);
        Global.getInstance().autoPlayGoNowClicked = true;
        Global.getInstance().isAutoPlay = false;
        float currentPosition = getCurrentPos();
        double duration = 0;

        {
            if (Global.getInstance().arrSectionRearranged.size() == 0) {
                duration = Global.getInstance().player.getDuration();
            } else {
                if (Global.getInstance().sectionRearrangedFadeNow == true)
                    duration = Global.getInstance().rearrangeSectionFadeTime;
                else {
                    duration = Global.getInstance().player.getDuration();
                }
            }

            if (duration - currentPosition > 1000) {
                Global.getInstance().player.btnFadeOutClicked(1, true);
                btnPlay.setText("Cancel");
                Global.objMainActivity.btnPlayMiniPlayer.setText(btnPlay.getText());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playNextSong();
                    }
                }, 2000);
            }

        }

        if (crossfadeManager != null) {
            crossfadeManager.setCancelCrossfade(false);
        }
    }

    /**
     * Position in ms of the audible player: A or B with crossfade, otherwise A.
     */
    public float getCurrentPos() {
        float currentTimeA = 0;
        if (Global.getInstance().isCrossfade) {
            if (Global.getInstance().player.isPlayerAPlayingNow()) {
                currentTimeA = Global.getInstance().player.getCurrentTimeA();
            } else {
                currentTimeA = Global.getInstance().player.getCurrentTimeB();
            }
        } else {
            currentTimeA = Global.getInstance().player.getCurrentTimeA();
        }
        return currentTimeA;
    }

    /**
     * Stops playback and loads the following playlist song, if there is one.
     */
    public void playNextSong() {
        stopPlayers(false, true);
        int indexOfNextSong = Global.getInstance().selectedSongIndexPlayList + 1;
        if (jsonArr == null)
            return;
        if (indexOfNextSong > jsonArr.length() - 1)
            return;
        Global.getInstance().isAutoPlay = true;
        JSONObject temp = null;
        try {
            temp = (JSONObject) jsonArr.get(Global.getInstance().selectedSongIndexPlayList + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }

        if (temp != null) {
            loadNewSOng(temp);
        }
    }

    /**
     * Switches this screen to another playlist song while staying on the same activity. It loads
     * song.plist from the song's folder, replaces the Global section, lyric and track data, makes
     * sure the mixer arrays exist, updates the title and mini player, advances the playlist index,
     * reinitializes the player and, after 3000 ms, presses play. It does nothing while another
     * load is pending or when the plist is missing.
     */
    public void loadNewSOng(JSONObject temp) {
        if (Global.willLoadNewSong == true)
            return;
        if (Global.getInstance().playingSongName == null)
            Global.getInstance().playingSongName = "null";
        try {
            String tempFolder = "";
            try {
                tempFolder = temp.getString("folder");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            File file = new File(getApplicationContext().getFilesDir() + "/Songs/", tempFolder + "/song.plist");
            if (!file.exists()) {
                return;
            }
            // Names and folder change only after the plist file is found, so a missing song leaves
            // the current one untouched.
            Global.getInstance().playingSongName = temp.getString("title");
            Global.getInstance().selectedSongName = temp.getString("title");
            strFolder = tempFolder;
            Global.getInstance().selectedSongFolder = tempFolder;
            Global.objMainActivity.setDataInMiniPlayer(temp.getString("title"), getBitmapSongImageFromSongTitle(temp.getString("title")));
            Global.objMainActivity.objPlaylistFragment.layoutDetailView.strSelectedSongName = temp.getString("title");
            try {

                Map<String, Object> dic = (Map<String, Object>) Plist.load(file);
                Global.getInstance().dicPlaylistSong = dic;
                if (dic == null)
                    return;
                Global.getInstance().arrSection = (ArrayList<Map<String, String>>) dic.get("Sections");
                if (dic.get("Lyrics") != null)
                    Global.getInstance().arrLyrics = (ArrayList<Map<String, String>>) dic.get("Lyrics");
                else {
                    Global.getInstance().arrLyrics = new ArrayList<>();
                }
                Global.getInstance().arTracks = (ArrayList<Map<String, String>>) dic.get("Tracks");
                // Makes sure the playlist entry has per-track mixer arrays before initialize and
                // addLayout read them.
                checkIfDataMissing(temp, Global.getInstance().arTracks);

                File directory;
                directory = new File(getApplicationContext().getFilesDir() + "/Songs/", tempFolder);
                // Playlist songs always load with crossfade on.
                Global.getInstance().isCrossfade = true;
                directory.listFiles();
                // Track file names and their pitch-shift flags, in arTracks order; other code
                // indexes tracks by these positions.
                Global.getInstance().strSongs = new String[Global.getInstance().arTracks.size()];
                Global.getInstance().strSongsPitch = new String[Global.getInstance().arTracks.size()];

                for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {
                    Map<String, String> mapTracks = Global.getInstance().arTracks.get(i);
                    Global.getInstance().strSongsPitch[i] = String.valueOf(mapTracks.get("PitchShiftable"));

                    Global.getInstance().strSongs[i] = mapTracks.get("FileName");
                    if (i == 0) {
                        Global.getInstance().selectedSongPath = getApplicationContext().getFilesDir() + "/Songs/" + tempFolder;
                    }
                }

                setIndexPitchOfSong(Global.getInstance().selectedSongName);
                if (selectedIndexPitchString != -1) {
                    txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
                } else {
                    txtName.setText(Global.getInstance().selectedSongName);
                }
                setPitchInText();

                System.out.println(dic.toString());
                adapter.notifyDataSetChanged();

                // The index advances only after a successful parse. objSong must be the new entry
                // before initialize runs, because updateSectionRearrange reads the arrangement
                // from it.
                Global.getInstance().selectedSongIndexPlayList = Global.getInstance().selectedSongIndexPlayList + 1;
                objSong = temp;
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(0, 0);
                    }
                });

                try {
                    initialize();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Strips are rebuilt 500 ms later so the new track count and saved mixer state
                // take effect.
                loadPlaylistUI();

                // A mixer screen that is showing is closed and reopened with the new song's data.
                if (Global.isMixerShown) {
                    Global.objMixerViewActivity.finish();
                    MixerActivity.jsonArr = jsonArr;
                    MixerActivity.objSong = objSong;

                    Intent intent = new Intent(getBaseContext(), MixerActivity.class);
                    MixerActivity.activityTablet = PlayTabletActivity.this;
                    startActivity(intent);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the new song 3000 ms after the load, through the normal play
                        // path.
                        btnPlay.performClick();
                    }
                }, 3000);


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the mixer strips from scratch 500 ms after a song change.
     */
    public void loadPlaylistUI() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLinearLayout.removeAllViews();
                addLayout();
            }
        }, 500);
    }

    /**
     * Finds the song by exact name and decodes Images/<id>.jpg. Returns null when no song matches,
     * the file cannot be read, or the image does not decode. try-with-resources closes the stream.
     */
    public Bitmap getBitmapSongImageFromSongTitle(String strTitle) {
        for (int i = 0; i < Global.getInstance().songList.size(); i++) {
            Song s = Global.getInstance().songList.get(i);
            if (strTitle.equals(s.name)) {
                File file = new File(getFilesDir() + "/Images");
                File imageFile = new File(file, getVideoId(s.videoUrl) + ".jpg");
                Bitmap b = null;
                try (FileInputStream in = new FileInputStream(imageFile)) {
                    b = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return b;
            }
        }
        return null;

    }

    /**
     * Takes the last 11 characters of the URL as the image id. Returns an empty string for a null,
     * empty or shorter URL.
     */
    public static String getVideoId(String videoUrl) {
        if (videoUrl == null || videoUrl.length() == 0) return "";

        if (videoUrl.length() >= 11) {
            return videoUrl.substring(videoUrl.length() - 11);
        }
        return "";
    }

    /**
     * Prepares the player for the current song. It rebuilds the arrangement lists, mirrors their
     * state into Player.isSectionRearranged, resets soloCounter, and creates the player or rebinds
     * the existing one before loadPlayers. With an arrangement it then seeks to the first arranged
     * section.
     */
    private void initialize() throws JSONException {
        updateSectionRearrange();
        if (Global.getInstance().arrSectionRearranged != null) {
            if (Global.getInstance().arrSectionRearranged.size() != 0) {
                Player.isSectionRearranged = true;
            } else
                Player.isSectionRearranged = false;
        }
        Global.getInstance().soloCounter = 0;
        if (Global.getInstance().player == null) {
            Global.getInstance().player = new Player(this);
            Global.getInstance().player.loadPlayers();
        } else {
            Global.getInstance().player.isOncePlayed = false;
            Global.getInstance().player.changeContext(PlayTabletActivity.this);
            Global.getInstance().player.isPlaylistDataLoaded = false;
            Global.getInstance().player.loadPlayers();
        }
        if (Global.getInstance().arrSectionRearranged != null)
            resetRearrangedSection();



    }

    /**
     * Adds empty volume, pan, solo and mute arrays to the entry if they are missing. When volume
     * already has entries it stops there. Otherwise it appends per-track defaults (volume "1", pan
     * "0", solo "0", mute from the track's Mute flag) and saves the playlist.
     */
    public void checkIfDataMissing(JSONObject temp, ArrayList<Map<String, String>> arTrack) {
        JSONArray arrPlaylistVolTrack = null, arrPlaylistPanTrack = null, arrPlaylistSoloTrack = null, arrPlaylistMuteTrack = null;
        try {
            if (!temp.has("volume")) temp.put("volume", new JSONArray());
            arrPlaylistVolTrack = temp.getJSONArray("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (arrPlaylistVolTrack != null && arrPlaylistVolTrack.length() != 0)
            return;
        try {
            if (!temp.has("pan")) temp.put("pan", new JSONArray());
            arrPlaylistPanTrack = temp.getJSONArray("pan");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!temp.has("solo")) temp.put("solo", new JSONArray());
            arrPlaylistSoloTrack = temp.getJSONArray("solo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!temp.has("mute")) temp.put("mute", new JSONArray());
            arrPlaylistMuteTrack = temp.getJSONArray("mute");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < arTrack.size(); i++) {
            arrPlaylistVolTrack.put("1");
            arrPlaylistPanTrack.put("0");
            arrPlaylistSoloTrack.put("0");
            if (String.valueOf(arTrack.get(i).get("Mute")).equals("true"))
                arrPlaylistMuteTrack.put("1");
            else
                arrPlaylistMuteTrack.put("0");
        }
        PlaylistManager.getInstance().savePlaylistInfo();
    }

    /**
     * Applies a playlist entry's stored mixer, pitch and speed settings to Global and the player.
     * Pan defaults to zeros if missing. Speed is clamped to 0.9–1.1 and saved when clamped.
     * Volume, pan and mute go to each track, and then stored solos are applied through
     * btnSoloClicked.
     */
    public void setPlaylistData() {
        try {
            Global.getInstance().arrPlaylistSoloTrack = objSong.getJSONArray("solo");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        try {
            Global.getInstance().arrPlaylistMuteTrack = objSong.getJSONArray("mute");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        try {
            Global.getInstance().arrPlaylistVolTrack = objSong.getJSONArray("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        try {
            Global.getInstance().arrPlaylistPanTrack = objSong.getJSONArray("pan");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        if (Global.getInstance().arrPlaylistPanTrack == null) {
            Global.getInstance().arrPlaylistPanTrack = new JSONArray();
            for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {
                Global.getInstance().arrPlaylistPanTrack.put("0");
            }
            try {
                objSong.put("pan", Global.getInstance().arrPlaylistPanTrack);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception E) {
                E.printStackTrace();
            }
            PlaylistManager.getInstance().savePlaylistInfo();
        }

        try {
            Global.getInstance().pitch = Integer.parseInt(objSong.getString("pitch"));
            if (selectedIndexPitchString != -1) {
                txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
            } else {
                txtName.setText(Global.getInstance().selectedSongName);
            }
            setPitchInText();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }

        try {
            Global.getInstance().playback = Float.parseFloat(objSong.getString("speed"));
            // A stored speed above 1.1 is clamped and saved back, for example 1.25 becomes 1.1.
            // The same applies below 0.9.
            if (Global.getInstance().playback > 1.1) {
                Global.getInstance().playback = (float) 1.1;
                try {
                    objSong.put("speed", Float.toString(Global.getInstance().playback));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception E) {
                    E.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            if (Global.getInstance().playback < 0.9) {
                Global.getInstance().playback = (float) 0.9;
                try {
                    objSong.put("speed", Float.toString(Global.getInstance().playback));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception E) {
                    E.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            txtPlayback.setText(Integer.toString((int) ((Global.getInstance().playback - 1) * 100)) + "%");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }

        for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
            try {
                float fltVolume = Float.parseFloat(Global.getInstance().arrPlaylistVolTrack.getString(i));
                Global.getInstance().player.setVolumeForIndex(i, fltVolume);

                float fltPan = Float.parseFloat(Global.getInstance().arrPlaylistPanTrack.getString(i));
                Global.getInstance().player.setPanForIndex(i, fltPan);

                // Mute "1" sends 0 to the player, the same mapping as btnMuteClicked.
                if (Global.getInstance().arrPlaylistMuteTrack.getString(i).equals("1")) {
                    Global.getInstance().player.setMuteForIndex(i, 0);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // Solos are applied last, after all volumes are set, so the first solo can silence every
        // track.
        for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
            try {
                if (Global.getInstance().arrPlaylistSoloTrack.getString(i).equals("1")) {
                    btnSoloClicked(true, i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Applies solo without touching any views, for restoring stored state. The first solo silences
     * every track, and each soloed track is unmuted at its stored volume. Removing the last solo
     * restores every track's stored volume. soloCounter counts active solos.
     */
    public void btnSoloClicked(boolean boProgram, int i) throws JSONException {

        if (boProgram == true) {
            // The toggle is enabled
            if (Global.getInstance().soloCounter == 0) {
                Global.getInstance().player.setVolumeForAll(0);
            }
            Global.getInstance().player.setMuteForIndex(i, 1);
            try {
                float fltVol = Float.parseFloat(Global.getInstance().arrPlaylistVolTrack.getString(i));
                Global.getInstance().player.setVolumeForIndex(i, fltVol);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Global.getInstance().soloCounter = Global.getInstance().soloCounter + 1;
        } else {
            // The toggle is disabled
            Global.getInstance().player.setVolumeForIndex(i, 0);
            if (Global.getInstance().soloCounter == 1) {
                for (int j = 0; j < Global.getInstance().strSongs.length; j++) {
                    try {
                        float fltVol = Float.parseFloat(Global.getInstance().arrPlaylistVolTrack.getString(j));
                        Global.getInstance().player.setVolumeForIndex(j, fltVol);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Global.getInstance().soloCounter = Global.getInstance().soloCounter - 1;
        }

    }

    /**
     * Only flips the global playing flag; the player is not touched.
     */
    public void CrossExample_PlayPause(View view) {
        Global.getInstance().playing = !Global.getInstance().playing;
    }


    //region SectionRearrange Code

    private boolean shouldExecute() {
        // Returns true at most once per 500 ms and records the time of each accepted call. For
        // example, calls at 0, 300 and 600 ms return true, false, true.
        long now = System.currentTimeMillis();
        if (now - lastExecutionTimeForIncreaseCurrentPlayingRearrangedSectionIndex >= 500) {
            lastExecutionTimeForIncreaseCurrentPlayingRearrangedSectionIndex = now;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throttled step through the arrangement. The entry index always advances. The block index
     * advances only when the upcoming label starts a block ("Playing" or "Loop 1/N"), so for
     * [Playing, Loop 1/2, Loop 2/2] the block index reaches 1 once and stays there for the repeat.
     */
    public void increaseCurrentPlayingRearrangedSectionIndex() {
        try {
            if (shouldExecute()) {
                Global.getInstance().currentRearrangedSectionIndex++;
                if (Global.getInstance().nextRearrangedSectionIndex >= 0) {
                    if (Global.getInstance().nextRearrangedSectionIndex < Global.getInstance().arrSectionRearrangedSectionString.size()) {
                        if (containsLoopOnePatternOrNonLoop(Global.getInstance().arrSectionRearrangedSectionString.get(Global.getInstance().nextRearrangedSectionIndex))) {
                            Global.getInstance().currentPlayingRearrangedSectionIndex++;
                        }
                    }
                }
            } else {
                System.out.println("Execution skipped to prevent calling within 0.5 seconds.");
            }
        } catch (Exception e) {
            System.err.println("Error in increaseCurrentPlayingRearrangedSectionIndex: " + e.getMessage());
        }
    }

    /**
     * True for labels without "Loop" and for "Loop 1/" followed by digits. "Loop 2/3" gives false,
     * and so does "Loop 11/12", because the digit after "Loop 1" is not "/". Null or empty gives
     * false.
     */
    private boolean containsLoopOnePatternOrNonLoop(String input) {
        if (input == null || input.isEmpty()) {
            System.err.println("Error: Input string is null or empty.");
            return false;
        }
        try {
            System.out.println("index string " + input);
            if (!input.contains("Loop")) {
                return true;
            }
            return Pattern.compile("Loop 1/\\d+").matcher(input).find();
        } catch (Exception e) {
            System.err.println("Error in containsLoopOnePatternOrNonLoop: " + e.getMessage());
            return false;
        }
    }

    /**
     * Clears the arrangement, then rebuilds it from objSong.
     */
    public void updateSectionRearrange() {
        emptyReaarangSection();
        SetTheRearrangedSectionArray();
    }

    /**
     * With an arrangement, seeks to its first section, with fading on. Without one, it does
     * nothing.
     */
    public void resetRearrangedSection() {
        if (Global.getInstance().arrSectionRearranged.size() != 0) {
            setTheStartingSectionPosition(true);
            return;
        }
    }

    /**
     * Reopens the 500 ms gate in selectNextRearrangedSection.
     */
    public void allowNextSection() {
        Global.getInstance().isAllowNextSection = true;
    }

    /**
     * Resets every arrangement index to the start, makes the first arranged section the playing
     * one with nothing queued, and hands its start time to the player both as the jump time and as
     * the first player's start. Does nothing when there is no arrangement.
     */
    public void setTheStartingSectionPosition(boolean fading) {
        if (Global.getInstance().arrSectionRearranged.size() != 0) {
            Global.getInstance().currentPlayingIndexB = -1;
            Global.getInstance().currentPlayingIndexC = -1;
            Log.d("wbt1", "setTheStartingSectionPosition");
            Global.getInstance().isAllowNextSection = true;
            Global.getInstance().nextRearrangedSectionIndex = 0;
            Global.getInstance().currentRearrangedSectionIndex = 0;
            Global.getInstance().currentPlayingRearrangedSectionIndex = 0;
            Global.getInstance().currentPlayingIndexA = Global.getInstance().arrSectionRearranged.get(Global.getInstance().nextRearrangedSectionIndex).intValue();

            Map<String, String> mapSection = Global.getInstance().arrSection.get(Global.getInstance().currentPlayingIndexA);
            Global.getInstance().player.startTimeForSectionRearranged = digitalTimeToMilliSeconds(mapSection.get("StartTime"));
            Global.getInstance().player.changeJumptimeToTime(Global.getInstance().player.startTimeForSectionRearranged);
            Global.getInstance().player.changeStartTimerFirstPlayer(Global.getInstance().player.startTimeForSectionRearranged, fading);
        }
    }

    /**
     * Moves the queue to the next arrangement entry by replaying a list click on its section. It
     * is gated to once per 500 ms and only while playing. After the last entry it leaves nothing
     * queued and sets the fade point to the last entry's end. An early fade is needed unless that
     * entry is the song's final section.
     */
    public void selectNextRearrangedSection() {
        Log.d("wbt1", "selectNextRearrangedSection");
        if (Global.getInstance().playing == false)
            return;
        if (Global.getInstance().isAllowNextSection == false)
            return;
        else
        {
            Log.d("wbt1", "Global.getInstance().isAllowNextSection");
        }
        Global.getInstance().isAllowNextSection = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                allowNextSection();
            }
        }, 500);
        Global.getInstance().nextRearrangedSectionIndex++;
        final int tempNextRearrangedSectionIndex = Global.getInstance().nextRearrangedSectionIndex;

        if (tempNextRearrangedSectionIndex >= Global.getInstance().arrSectionRearranged.size()) {
            Global.getInstance().currentPlayingIndexB = -1;
            Map<String, String> mapSection = Global.getInstance().arrSection.get(Global.getInstance().arrSectionRearranged.get(Global.getInstance().arrSectionRearranged.size() - 1));
            // For example, if the last entry is section 3 of 5, 3 is not 4, so the song fades at
            // section 3's end instead of playing on.
            if (getThesectionNumberForRearrangedSectionForMap(mapSection) == Global.getInstance().arrSection.size() - 1)
                Global.getInstance().sectionRearrangedFadeNow = false;
            else
                Global.getInstance().sectionRearrangedFadeNow = true;
            Global.getInstance().rearrangeSectionFadeTime = digitalTimeToMilliSeconds(mapSection.get("EndTime"));
            return;
        }
        final int tempCurrentPlayingIndexB = Global.getInstance().arrSectionRearranged.get(tempNextRearrangedSectionIndex).intValue();
        isSectionCalledprogramatically = true;
        listView.performItemClick(listView.getAdapter().getView(tempCurrentPlayingIndexB, null, null), tempCurrentPlayingIndexB, listView.getAdapter().getItemId(tempCurrentPlayingIndexB));

    }

    /**
     * Keeps only entries with a nonzero count, in their original order. A null array leaves the
     * previous filtered list in place.
     */
    public void getFilterArrSectionRearrange(JSONArray arr) {
        if (arr == null || !(arr instanceof JSONArray))
            return;
        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                if (obj.optInt("count", 0) != 0) {
                    filteredArray.put(obj);
                }
            }
        }
        filteredRearrangedArray =filteredArray;
    }


    /**
     * For section n, finds the arrangement entry with the same StartTime and EndTime, preferring
     * the first at or after the current block index and otherwise the closest one before it. It
     * returns a 1-based index and that entry's count, or null when the section is not used. For
     * entries [Verse, Chorus, Verse] with Verse at n and block 1, the matches are 0 and 2, and it
     * returns index 3.
     */
    public static Map<String, Integer> findImmediateIndexAndCountInArrSectionRearrangeForIndex(
            int n,
            List<Map<String, String>> arrSection,
            JSONArray arrSectionRearrange,
            int currentPlayingRearrangedSectionIndex) {
        Log.d("Rearrange1-currentIndex", String.valueOf(currentPlayingRearrangedSectionIndex));

        if (arrSection == null || arrSectionRearrange == null || n < 0 || n >= arrSection.size()) {
            return null;
        }

        Map<String, String> e1 = arrSection.get(n);
        if (!(e1.get("StartTime") instanceof String) || !(e1.get("EndTime") instanceof String)) {
            return null;
        }

        String e1StartTime = (String) e1.get("StartTime");
        String e1EndTime = (String) e1.get("EndTime");

        List<Integer> validIndices = new ArrayList<>();

        for (int j = 0; j < arrSectionRearrange.length(); j++) {
            JSONObject e2 = arrSectionRearrange.optJSONObject(j);
            if (e2 == null) {
                continue;
            }
            if (e1StartTime.equals(e2.optString("StartTime"))
                    && e1EndTime.equals(e2.optString("EndTime"))) {
                validIndices.add(j);
            }
        }

        int bestIndex = -1;

        // Try to find index starting from currentIndex
        for (int index : validIndices) {
            if (index >= currentPlayingRearrangedSectionIndex) {
                bestIndex = index;
                break;
            }
        }

        // If no index found, search backwards from last
        if (bestIndex == -1) {
            for (int i = validIndices.size() - 1; i >= 0; i--) {
                int index = validIndices.get(i);
                if (index < currentPlayingRearrangedSectionIndex) {
                    bestIndex = index;
                    break;
                }
            }
        }

        // If we found a valid match
        if (bestIndex != -1) {
            JSONObject matchedObj = arrSectionRearrange.optJSONObject(bestIndex);
            if (matchedObj != null) {
                int count = matchedObj.optInt("count", 0);
                Map<String, Integer> map = new HashMap<>();
                map.put("index", bestIndex + 1); // 1-based index
                map.put("count", count);
                return map;
            }
        }

        return null;
    }

    /**
     * Expands the stored arrangement into one list entry per play, with matching labels. For
     * example, {Intro ×1, Chorus ×2} gives sections [0, c, c] and labels [Playing, Loop 1/2, Loop
     * 2/2]. Entries with count 0 add nothing. Outside playlists both lists stay empty.
     */
    public void SetTheRearrangedSectionArray() {
        Global.getInstance().arrSectionRearranged = new ArrayList<>();
        Global.getInstance().arrSectionRearrangedSectionString = new ArrayList<>();
        if (Global.getInstance().isPlaylist == false)
            return;
        JSONArray json = getRearrangedSection();
        getFilterArrSectionRearrange(json);
        if (json == null)
            return;
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject obj1 = json.getJSONObject(i);
                // Sections are matched by time range; an entry that matches no section maps to
                // section 0.
                int sectionIndex = getThesectionNumberForRearrangedSection(obj1);
                int value = obj1.getInt("count");
                for (int j = 0; j < value; j++) {
                    Global.getInstance().arrSectionRearranged.add(sectionIndex);
                    if (value == 1)
                        Global.getInstance().arrSectionRearrangedSectionString.add("Playing");
                    else
                        Global.getInstance().arrSectionRearrangedSectionString.add("Loop " + (j + 1) + "/" + Integer.toString(value));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the arrangement list in place, so every holder of the same list sees it empty.
     */
    public void emptyReaarangSection() {
        if (Global.getInstance().arrSectionRearranged != null)
            Global.getInstance().arrSectionRearranged.clear();
    }


    /**
     * Stores the arrangement on the playlist entry and saves it; null is stored as an empty array.
     */
    public void saveRearrangeSection(JSONArray jsonArray) {
        if (jsonArray == null)
            jsonArray = new JSONArray();
        try {
            objSong.put("RearrangeSection", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        PlaylistManager.getInstance().savePlaylistInfo();
    }

    /**
     * Removes the stored arrangement, saves, and empties the in-memory list. Any failure, such as
     * a missing objSong, is only printed.
     */
    public void removeSectionRearrange() {
        try {
            objSong.remove("RearrangeSection");
            PlaylistManager.getInstance().savePlaylistInfo();
            Global.getInstance().arrSectionRearranged.clear();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * Index of the section with the same StartTime and EndTime strings as the given map. Returns 0
     * when none matches, which cannot be told apart from a real match at 0.
     */
    public int getThesectionNumberForRearrangedSectionForMap(Map<String, String> obj1) {
        int n = 0;
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map<String, String> mapSection = Global.getInstance().arrSection.get(i);
            String strStart = mapSection.get("StartTime");
            String strEnd = mapSection.get("EndTime");
            String strStart1 = obj1.get("StartTime");
            String strEnd1 = obj1.get("EndTime");
            if (strStart.equals(strStart1) && strEnd.equals(strEnd1))
                return n;
            n++;
        }
        return 0;
    }


    /**
     * Same time-range match for a JSON arrangement entry. Missing keys compare as empty strings,
     * and the result is 0 when nothing matches.
     */
    public int getThesectionNumberForRearrangedSection(JSONObject obj) {
        int n = 0;
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map<String, String> mapSection = Global.getInstance().arrSection.get(i);
            String strStart = mapSection.get("StartTime");
            String strEnd = mapSection.get("EndTime");
            String strStart1 = "", strEnd1 = "";
            try {
                strStart1 = obj.getString("StartTime");
                strEnd1 = obj.getString("EndTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (strStart.equals(strStart1) && strEnd.equals(strEnd1))
                return n;
            n++;
        }
        return 0;
    }

    /**
     * The entry's RearrangeSection array, or null when objSong is missing or has no such array.
     */
    public JSONArray getRearrangedSection() {
        try {
            return objSong.getJSONArray("RearrangeSection");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the song's key shifted by the pitch, wrapped into the 12 names, or the raw pitch
     * number when the title has no key. For example, "[E]" (7) at +6 gives 13 − 12 = 1, shown as
     * "Bb".
     */
    public void setPitchInText() {

        if (selectedIndexPitchString != -1) {
            currentIndex = selectedIndexPitchString + Global.getInstance().pitch;
            if (currentIndex > arrPitchString.length - 1)
                currentIndex = currentIndex - arrPitchString.length;
            if (currentIndex < 0) {
                currentIndex = arrPitchString.length + currentIndex;
            }
        } else
            currentIndex = selectedIndexPitchString;
        if (currentIndex != -1)
            txtPitch.setText(arrPitchString[currentIndex]);
        else
            txtPitch.setText(Integer.toString(Global.getInstance().pitch));
    }

    /**
     * Rewrites the title's key tag to the shifted key. "[C#]" is normalised to "[Db]" first. For
     * example, "Song [D]" (5) at pitch +2 gives index 7 and "Song [E]". Pitch 0 or an unknown key
     * returns the name unchanged.
     */
    public String getChangedPitchStringOfSong(String strSongName, float fltPitch) {
        if (fltPitch == 0)
            return strSongName;
        try {
            int index = getIndexOfPitchSong(strSongName);

            if (index != -1) {
                index = (int) (index + fltPitch);
                if (index > arrPitchString.length - 1)
                    index = index - arrPitchString.length;
                if (index < 0) {
                    index = arrPitchString.length + index;
                }
                String strNowHighLightIndex = arrPitchString[index];
                String strPreviousHighLightIndex = arrPitchString[getIndexOfPitchSong(strSongName)];
                strSongName = strSongName.replace("[C#]", "[Db]").replace("[" + strPreviousHighLightIndex + "]", "[" + strNowHighLightIndex + "]");
            }
        } catch (Exception E) {

        }
        return strSongName;
    }

    /**
     * First looks for an exact bracketed key such as "[Eb]", then treats "[C#" as Db, then tries
     * the "[%@-" prefix form. Returns -1 when nothing matches.
     */
    public int getIndexOfPitchSong(String strSongName) {

        try {
            int n = 0;
            for (String element : arrPitchString) {
                String strPitch = element;
                if (strSongName.contains("[" + strPitch + "]"))
                    return n;
                n++;
            }

            if (strSongName.contains("[C#")) {
                return java.util.Arrays.asList(arrPitchString).indexOf("Db");
            }
            n = 0;
            for (String element : arrPitchString) {
                String strPitch = element;
                if (strSongName.contains("[%@-" + strPitch))
                    return n;
                n++;
            }
        } catch (Exception E) {

        }

        return -1;
    }

    public void setIndexPitchOfSong(String strSongName) {
        // Caches the song's key index for setPitchInText and the stepper methods; this must run
        // again whenever the selected song changes.
        selectedIndexPitchString = getIndexOfPitchSong(strSongName);
    }

    /**
     * Pitch runs from -6 to +6 and wraps from +6 to -5, then the key label and title are updated.
     */
    public void increasePitch() {
        if ((Global.getInstance().pitch + 1) > +6)
            Global.getInstance().pitch = -5;
        else
            Global.getInstance().pitch = Global.getInstance().pitch + 1;
        stepperValueDidChange();
        if (selectedIndexPitchString != -1) {
            txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
        } else {
            txtName.setText(Global.getInstance().selectedSongName);
        }
    }

    /**
     * Mirror of increasePitch: from -6 the pitch wraps to +5.
     */
    public void decreasePitch() {
        if ((Global.getInstance().pitch - 1) < -6)
            Global.getInstance().pitch = 5;
        else
            Global.getInstance().pitch = Global.getInstance().pitch - 1;
        stepperValueDidChange();
        if (selectedIndexPitchString != -1) {
            txtName.setText(getChangedPitchStringOfSong(Global.getInstance().selectedSongName, Global.getInstance().pitch));
        } else {
            txtName.setText(Global.getInstance().selectedSongName);
        }

    }

    /**
     * Same key calculation as setPitchInText, run after each pitch step.
     */
    public void stepperValueDidChange() {
        if (selectedIndexPitchString != -1) {
            currentIndex = selectedIndexPitchString + Global.getInstance().pitch;
            if (currentIndex > arrPitchString.length - 1)
                currentIndex = currentIndex - arrPitchString.length;
            if (currentIndex < 0) {
                currentIndex = arrPitchString.length + currentIndex;
            }
        } else
            currentIndex = selectedIndexPitchString;
        if (currentIndex != -1)
            txtPitch.setText(arrPitchString[currentIndex]);
        else
            txtPitch.setText(Integer.toString(Global.getInstance().pitch));
    }
//endregion

    public class SectionAdapter extends BaseAdapter {

        /**
         * Used only to get the layout inflater for rows.
         */
        private final Context context;

        public SectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count follows Global arrSection directly, so notifyDataSetChanged must follow
            // any change to it.
            if (Global.getInstance().arrSection == null)
                return 0;
            return Global.getInstance().arrSection.size();
        }

        @Override
        public Map<String, String> getItem(int i) {
            Map<String, String> map = Global.getInstance().arrSection.get(i);
            return map;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; callers of performItemClick pass this value through.
            return 0;
        }

        /**
         * Inflates a new row on each call instead of reusing convertView. That is why other code
         * can call getView(position, null, null) to get a throwaway row for performItemClick. Row
         * styling comes from the playing (A), next (B) and queued (C) indices, and row A may start
         * the progress animations.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.section_layout, parent, false);
            RelativeLayout rel = rowView.findViewById(R.id.relative);
            TextView txt = rowView.findViewById(R.id.label);
            TextView txtHiddenDetail = rowView.findViewById(R.id.labelSubTitle);
            TextView textViewExtend = rowView.findViewById(R.id.textViewExtend);
            ProgressBar progressBar = rowView.findViewById(R.id.progress);
            Map<String, String> mapPlayer = getItem(i);
            // Sections left out of a custom arrangement are greyed out
            boolean isVisible = true;
            // With an arrangement, rows show "n : Name" or "n : Name (Nx)", with n the 1-based
            // position in the filtered arrangement. Sections it does not use are marked for grey
            // text.
            if (Global.getInstance().arrSectionRearranged.size() != 0) {
                Map<String, Integer> result2 = findImmediateIndexAndCountInArrSectionRearrangeForIndex(i,Global.getInstance().arrSection,filteredRearrangedArray,Global.getInstance().currentPlayingRearrangedSectionIndex);
                Integer immediateindex2 = null;
                Integer count2 = null;
                if (result2 != null) {
                    immediateindex2 = result2.get("index");
                    count2 = result2.get("count");
                    if (count2==0) {
                        txt.setText(mapPlayer.get("Name"));
                        isVisible = false;
                    } else {
                        if (count2 == 1)
                            txt.setText(String.format("%d : %s", immediateindex2, mapPlayer.get("Name")));
                        else
                            txt.setText(String.format("%d : %s (%dx)", immediateindex2, mapPlayer.get("Name"), count2));
                    }
                }
                else {
                    txt.setText(mapPlayer.get("Name"));
                    isVisible=false;
                }
            } else
                txt.setText(mapPlayer.get("Name"));
            // The subtitle is preferred as detail text; the section lyrics are the fallback.
            String subTitleStr = mapPlayer.get("Subtitle");
            String lyricsStr = mapPlayer.get("Lyrics");
            if (subTitleStr != null && !subTitleStr.isEmpty())
                txtHiddenDetail.setText(subTitleStr);
            else
                txtHiddenDetail.setText(lyricsStr);

            txt.setTextColor(Color.BLACK);
            txtHiddenDetail.setTextColor(Color.BLACK);
            rel.setBackgroundColor(Color.WHITE);
            // Row labels are cleared only with loop and repeat off, so a Loop or Repeat label set
            // by the click handler survives a redraw.
            if (Global.getInstance().player.isLoop() == false && Global.getInstance().player.isRepeat() == false)
                textViewExtend.setText("");
            // When not playing, every row is plain, apart from greying sections the arrangement
            // leaves out.
            if (Global.getInstance().playing == false) {
                if (!isVisible)
                    txt.setTextColor(Color.LTGRAY);

                return rowView;
            }
            // The playing row shows its mode, or its arrangement label, on cyan, or on light green
            // for arranged songs. Its label view is kept in lblPlaying for the click handler.
            if (i == Global.getInstance().currentPlayingIndexA) {
                if (Global.getInstance().player.isLoop())
                    textViewExtend.setText("Loop");
                else if (Global.getInstance().player.isRepeat())
                    textViewExtend.setText("Repeat");
                else
                    textViewExtend.setText("Playing");

                if (Global.getInstance().arrSectionRearranged.size() != 0) {
                    if (Global.getInstance().currentRearrangedSectionIndex >= 0) {
                        if (Global.getInstance().currentRearrangedSectionIndex < Global.getInstance().arrSectionRearrangedSectionString.size())
                            textViewExtend.setText(Global.getInstance().arrSectionRearrangedSectionString.get(Global.getInstance().currentRearrangedSectionIndex));
                    }
                }


                lblPlaying = textViewExtend;
                txt.setTextColor(Color.WHITE);
                txtHiddenDetail.setTextColor(Color.WHITE);
                if (Global.getInstance().arrSectionRearranged.size() == 0)
                    rel.setBackgroundColor(Color.CYAN);
                else
                    rel.setBackgroundColor(Color.rgb(143, 238, 143));


                // Only the first redraw after shouldAnimate is set starts the animation; animating
                // blocks a restart on later redraws.
                if (Global.getInstance().animating == false && Global.getInstance().shouldAnimate == true) {
                    Global.getInstance().animating = true;

                    Global.getInstance().viewAnim = progressBar;

                    //start animating;

                    float currentTimeA = 0;
                    if (Global.getInstance().isCrossfade) {
                        if (Global.getInstance().player.isPlayerAPlayingNow()) {
                            currentTimeA = Global.getInstance().player.getCurrentTimeA();
                        } else {
                            currentTimeA = Global.getInstance().player.getCurrentTimeB();
                        }
                    } else {
                        currentTimeA = Global.getInstance().player.getCurrentTimeA();
                    }
                    float sectionTime = currentTimeA - digitalTimeToMilliSeconds(mapPlayer.get("StartTime"));

                    // More than 300 ms into the section, the bars resume partway through.
                    // Otherwise they run 0 to 1000 over the section length.
                    if (sectionTime > 300) {
                        resumeLayer();
                    } else {
                        ProgressBarAnimation anim;
                        progressBar.setProgress(0);
                        progressBar.setMax(1000);
                        // The section length is divided by the speed. A 20000 ms section at speed
                        // 0.95 animates in about 21052 ms.
                        long duration = (long) ((long) (digitalTimeToMilliSeconds(mapPlayer.get("EndTime")) - digitalTimeToMilliSeconds(mapPlayer.get("StartTime"))) / Global.getInstance().playback);
                        anim = new ProgressBarAnimation(progressBar, 0, 1000);


                        anim.setDuration(duration);
                        anim.setInterpolator(new LinearInterpolator());
                        progressBar.startAnimation(anim);

                        if (Global.getInstance().arrLyrics.size() == 0) {
                            ProgressBarAnimation anim1;
                            anim1 = new ProgressBarAnimation(Global.getInstance().viewLyricsAnim, 0, 1000);
                            Global.getInstance().viewLyricsAnim.setProgress(0);
                            Global.getInstance().viewLyricsAnim.setMax(1000);
                            anim1.setInterpolator(new LinearInterpolator());
                            anim1.setDuration(duration);
                            Global.getInstance().viewLyricsAnim.startAnimation(anim1);
                        }
                    }

                } else if (Global.getInstance().shouldAnimate == false) {
                    // With shouldAnimate off, stopPlayers has run, so the bar stops and the next
                    // start animates again.
                    progressBar.clearAnimation();
                    Global.getInstance().animating = false;
                } else {
                    Global.getInstance().viewAnim = progressBar;
                    resumeLayer();
                }
            }
            // The queued row is marked unless it is the playing row or loop or repeat is on.
            if (i == Global.getInstance().currentPlayingIndexB) {
                if (Global.getInstance().player.isLoop() == false && Global.getInstance().player.isRepeat() == false && Global.getInstance().currentPlayingIndexB != Global.getInstance().currentPlayingIndexA) {
                    if (Global.getInstance().arrSectionRearranged.size() == 0)
                        textViewExtend.setText("Next");
                    else
                        textViewExtend.setText("(Auto) Next");
                    txt.setTextColor(Color.WHITE);
                    txtHiddenDetail.setTextColor(Color.WHITE);
                    rel.setBackgroundColor(Color.LTGRAY);
                }
            }


            // The row queued during the last 1500 ms keeps its "Next.." mark until checkPosition
            // applies it.
            if (i == Global.getInstance().currentPlayingIndexC) {
                textViewExtend.setText("Next..");
                txt.setTextColor(Color.WHITE);
                txtHiddenDetail.setTextColor(Color.WHITE);
                rel.setBackgroundColor(Color.LTGRAY);
            }
            // Greying is applied last so it also covers rows styled above.
            if (!isVisible)
            {
                txt.setTextColor(Color.LTGRAY);
            }
            return rowView;
        }
    }
}
