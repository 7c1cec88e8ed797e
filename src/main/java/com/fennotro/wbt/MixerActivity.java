/*
 * Shows one mixer strip per track listed in Global's arTracks and keeps each strip's volume
 * handle, pan knob, mute toggle and solo toggle in step with Global's player and with the stored
 * per-track settings. addLayout inflates the strips and caches their views in parallel arrays
 * indexed by track number, and onTouch, setMeter, stopMeter and the *DataChanged and btn*Clicked
 * methods later read those arrays. Each control change goes two ways: to the player through
 * setVolumeForIndex, setPanForIndex or setMuteForIndex, and into storage. Global's isPlaylist flag
 * picks the storage: the playlist JSON arrays followed by savePlaylistInfo, or the plain string
 * arrays. Active solos are counted in Global's soloCounter, so solo changes go through the solo
 * methods one at a time to keep that count matching the checked solo toggles.
 */
package com.fennotro.wbt;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the touch listener for every strip's volume handle; each handle's tag holds its track
 * index, which onTouch uses to find the strip it belongs to.
 */
public class MixerActivity extends AppCompatActivity implements View.OnTouchListener{

    /**
     * Horizontal container that receives one inflated strip per track in addLayout.
     */
    private ViewGroup mLinearLayout;
    HorizontalScrollView scrollViewLinear;
    /**
     * Per-track caches filled in addLayout, each sized to arTracks.size() and indexed by track
     * number; viewVOl holds each draggable volume handle and viewSlider the green fill drawn
     * beneath it.
     */
    View arrLinearLayout[],viewVOl[],viewSlider[];
    /**
     * arrLayoutMeter1 and arrLayoutMeter2 are the left and right level bars whose heights setMeter
     * drives and stopMeter zeroes.
     */
    RelativeLayout arrlayoutMain[],arrlayoutSlider[],arrLayoutMeter1[],arrLayoutMeter2[];
    TextView arrTextView[];
    ToggleButton arrmute[],arrsolo[];
    KnobView arrKnob[];

    /**
     * isFadeCancelClicked is set by cancelFadeClicked and consumed by the next stopPlayers call,
     * which then returns without resetting anything.
     */
    boolean playing,isFadeCancelClicked =false;
    /**
     * dY is the offset between a volume handle's top and the finger's raw Y, captured on
     * ACTION_DOWN so the handle does not jump when a drag starts.
     */
    float dX, dY;
    Button clickButtonPlay;
    /**
     * Measured height of track 0's first meter, read 100 ms after the strips are added; until then
     * it stays 0, and setMeter uses a fixed 400 px height in that case.
     */
    float meterInitialHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without app initialization there is no track data to show, so control returns to Splash,
        // this activity finishes and the layout is never built.
        if (!Splash.isAppInitialized) {
            Intent i = new Intent(MixerActivity.this, Splash.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        setContentView(R.layout.activity_mixer);
        mLinearLayout = findViewById(R.id.linear_layout);

        // FLAG_SECURE keeps the window out of screenshots and the recents preview; KEEP_SCREEN_ON
        // stops the display sleeping while the mixer is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Publishes this instance globally; onDestroy clears the reference only if it still points
        // here, so a newer mixer is not unset by an older one closing.
        Global.objMixerViewActivity = this;

        scrollViewLinear = findViewById(R.id.scrollViewLinear);

        Button clickButtonmixer = findViewById(R.id.buttonmixer);
        clickButtonmixer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MixerActivity.this.finish();
            }
        });
        Button clickButtonlyrics = findViewById(R.id.buttonlyrics);
        clickButtonlyrics.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Forwards the lyrics request to the play screen, then closes the mixer.
                activity.btnLyricsClicked();
                MixerActivity.this.finish();
            }
        });
        clickButtonPlay = findViewById(R.id.buttonplay);
        if(activity != null) {
            // Starts with the same label as the play screen's button, because the click handler
            // below compares this label to decide what the press meant.
            clickButtonPlay.setText(activity.btnPlay.getText());
        }
        clickButtonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The play screen handles the press first; this button's label still holds the
                // pre-press text, so "Cancel" means a fade was running and is being cancelled. If
                // the player is still playing, the new label is copied and stopPlayers runs after
                // 5010 ms unless cancelFadeClicked marks it to be skipped.
                activity.btnPlayClicked();
                if(clickButtonPlay.getText().equals("Cancel"))
                {
                    cancelFadeClicked();
                }
                else if(Global.getInstance().player.isPlayerPlaying()) {
                    clickButtonPlay.setText(activity.btnPlay.getText());
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayers();
                        }
                    }, 5010);
                }
                else
                {
                    clickButtonPlay.setText(activity.btnPlay.getText());
                }

            }
        });
        addLayout();
    }
    /**
     * Static links set from outside before this screen opens; activity is called directly by
     * several handlers here, and jsonArr supplies song titles for showAutoPlayPopup.
     */
    public static PlayActivity activity;
    public static PlayTabletActivity activityTablet;
    public static JSONArray jsonArr;
    public static JSONObject objSong;

    /**
     * Converts per-track levels into left and right bar heights. Pan splits the level: for pan > 0
     * the left factor is 1 - pan and the right stays 1; otherwise the right factor is 1 + pan. For
     * example, meterInitialHeight 200, level 0.1, pan 0.25 (left 0.75) and a handle halfway up
     * (heightScale 0.5) give a left bar of 200*4*0.1*0.75*0.5 = 30 px. Does nothing while Global
     * reports not playing.
     */
    @SuppressLint("WrongConstant")
    public void setMeter(double arrVol[] , float arrPanNew[]) {

        if(!Global.getInstance().playing) return;

        for (int i = 0; i < arrLayoutMeter1.length; i++) {
            // A level array whose length differs from the strip count stops the loop before any
            // bar changes, so arrPanNew is only indexed when the lengths match.
            if(arrVol.length != arrLayoutMeter1.length ) break;
            float pan = arrPanNew[i];
            float left = 1.0f;
            float right = 1.0f;
            if(pan > 0) {
                left = Math.abs(pan - 1.0f);
            }else {
                right = Math.abs(pan + 1.0f);
            }

            View childView = arrLinearLayout[i];
            RelativeLayout layoutSlider = childView.findViewById(R.id.layoutslider);
            RelativeLayout layoutMove = childView.findViewById(R.id.relativelayoutmove);
            // Handle position as a 0-to-1 fraction of its travel, 1 at the top, so the bars scale
            // with the track's fader; this is the same formula onTouch uses for volume.
            float heightScale = (layoutSlider.getHeight() - layoutMove.getHeight() - layoutMove.getY()) / (layoutSlider.getHeight() - layoutMove.getHeight());

            ViewGroup.LayoutParams params1 = arrLayoutMeter1[i].getLayoutParams();
            // The ternary wraps the whole product, so while meterInitialHeight is still 0 the bar
            // is set to 400 px whatever the level.
            params1.height =(int) ((meterInitialHeight== 0 ? 400 : meterInitialHeight * 4*arrVol[i]*left*heightScale));
            // Duration is set again before each height change so the CHANGING transition enabled
            // in addLayout animates the bar over 100 ms.
            arrLayoutMeter1[i].getLayoutTransition().setDuration(100);
            arrLayoutMeter1[i].setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = arrLayoutMeter2[i].getLayoutParams();
            params2.height =(int) ((meterInitialHeight== 0 ? 400 : meterInitialHeight * 4*arrVol[i]*right*heightScale));
            arrLayoutMeter2[i].getLayoutTransition().setDuration(100);
            arrLayoutMeter2[i].setLayoutParams(params2);
        }
    }

    /**
     * Drops both bars of every track to zero height, skipping setLayoutParams where the height is
     * already 0 to avoid a needless relayout; it loops over arTracks.size(), so it relies on the
     * arrays built in addLayout having that same length.
     */
    public void stopMeter()
    {
        for (int i = 0; i < Global.getInstance().arTracks.size(); i++)
        {
            ViewGroup.LayoutParams params1 = arrLayoutMeter1[i].getLayoutParams();
            if(params1.height != 0)
            {
                params1.height = 0;
                arrLayoutMeter1[i].setLayoutParams(params1);
            }
            ViewGroup.LayoutParams params2 = arrLayoutMeter2[i].getLayoutParams();
            if(params2.height != 0)
            {
                params2.height = 0;
                arrLayoutMeter2[i].setLayoutParams(params2);
            }
        }
    }

    /**
     * Shows the auto-play overlay for the next song, jsonArr at selectedSongIndexPlayList + 1. Any
     * failure reading it leaves the title empty and the overlay still appears. The ring animates
     * from 0 to 100 over 5000 ms, and after 5500 ms the overlay is hidden unless Global shows that
     * go-now or cancel was pressed, since those handlers hide it themselves.
     */
    public void showAutoPlayPopup() {
        String songTitle = "";
        try {
            JSONObject jsonObject = (JSONObject) jsonArr.get(Global.getInstance().selectedSongIndexPlayList+1);
            songTitle = jsonObject.getString("title").replace(".mp3","");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView playTitle = findViewById(R.id.textViewAutoPlay);
        playTitle.setText("Song " + "\"" + songTitle + "\"");
        RelativeLayout progressLayout = findViewById(R.id.relativeProgress);
        progressLayout.setVisibility(View.VISIBLE);
        CircularProgressBar circularProgressBar = findViewById(R.id.circularProgressBar);
        circularProgressBar.setProgress(0f);
        circularProgressBar.setProgressWithAnimation(100f, (long) 5000);
        circularProgressBar.setProgressMax(100f);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Global.getInstance().autoPlayGoNowClicked || Global.getInstance().autoPlayBtnCaceClicked){
                }else
                    progressLayout.setVisibility(View.GONE);
            }
        }, 5500);
    }

    /**
     * Hides the overlay here, then lets the play screen carry out the go-now action.
     */
    public void btnDoNowClicked(View v){
        RelativeLayout layout = findViewById(R.id.relativeProgress);
        layout.setVisibility(View.GONE);
        activity.btnDoNowClicked(v);
    }

    /**
     * Hides the overlay here, then lets the play screen carry out the cancel.
     */
    public void btnCancelClicked(View v){
        RelativeLayout layout = findViewById(R.id.relativeProgress);
        layout.setVisibility(View.GONE);
        activity.btnCancelClicked(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isMixerShown is true only between onResume and onPause, so other code can tell whether
        // the mixer is in the foreground.
        Global.isMixerShown = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.isMixerShown = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Global.objMixerViewActivity == this) Global.objMixerViewActivity = null;
    }

    /**
     * Marks the pending delayed stopPlayers call to be skipped once, and restores the play
     * screen's current label.
     */
    public void cancelFadeClicked(){
        isFadeCancelClicked = true;
        clickButtonPlay.setText(activity.btnPlay.getText());
    }

    public void stopPlayers(){
        // A cancelled fade consumes the flag and leaves the label and meters untouched; otherwise
        // the label is synced and the level bars collapse.
        if(isFadeCancelClicked)
        {
            isFadeCancelClicked = false;
            return;
        }
        clickButtonPlay.setText(activity.btnPlay.getText());
        stopMeter();
    }

    /**
     * Drags a strip's volume handle vertically within its slider. The handle's tag is the track
     * index, used to find the strip's views and the player channel.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View childView = arrLinearLayout[(int)view.getTag()];
        TextView textView = childView.findViewById(R.id.textViewtname);
        RelativeLayout layoutSlider = childView.findViewById(R.id.layoutslider);
        RelativeLayout layoutGreen = childView.findViewById(R.id.relativelayoutgreen);
        RelativeLayout layoutMain = childView.findViewById(R.id.layoutmain);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the horizontal scroll view from taking over the gesture while the handle
                // is dragged; ACTION_UP gives it back.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                dY = view.getY() - event.getRawY();
            break;
            case MotionEvent.ACTION_MOVE:
                // The two edge branches only pin the handle at the top (y 0) or the bottom (slider
                // height minus handle height); the volume, the stored value and the fill are
                // updated only in the else branch.
                if(event.getRawY() + dY < 0){
                    view.animate().x(view.getX()).y(0).setDuration(0).start();
                }
                else if(event.getRawY() + dY > layoutSlider.getHeight() - view.getHeight()){
                    view.animate().x(view.getX()).y(layoutSlider.getHeight() - view.getHeight()).setDuration(0).start();
                }
                else{
                    view.setX(view.getX());
                    view.setY(event.getRawY() + dY);
                    // Volume is the fraction of travel above the handle: slider 500 px, handle 100
                    // px and y 100 give (500 - 100 - 100) / 400 = 0.75.
                    float volume = ((layoutSlider.getHeight() - view.getHeight()- view.getY())/ (layoutSlider.getHeight() - view.getHeight()));

                    // With no solo active the new volume goes straight to the player; while any
                    // solo is active, only a soloed track ("1") is sent to the player, so silenced
                    // tracks stay silent. The value is stored in both cases.
                    if(Global.getInstance().soloCounter == 0)
                    {
                        Global.getInstance().player.setVolumeForIndex((int)view.getTag(), volume);
                    }
                    else {
                        if (Global.getInstance().isPlaylist) {
                            try {
                                if (Global.getInstance().arrPlaylistSoloTrack.getString((int) view.getTag()).equals("1")) {
                                    Global.getInstance().player.setVolumeForIndex((int) view.getTag(), volume);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (Global.getInstance().arrSoloTrack[(int) view.getTag()].equals("1")) {
                                Global.getInstance().player.setVolumeForIndex((int) view.getTag(), volume);
                            }
                        }
                    }
                    // Playlist mode writes into the JSON array and saves the playlist on every
                    // move event; otherwise only the in-memory string array changes.
                    if(Global.getInstance().isPlaylist) {
                        try {
                            Global.getInstance().arrPlaylistVolTrack.put((int)view.getTag(),String.valueOf(volume));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                    else {
                        Global.getInstance().arrVolTrack[(int)view.getTag()] = String.valueOf(volume);
                    }
                    ViewGroup.LayoutParams params = layoutGreen.getLayoutParams();
                    // Fill height maps remaining travel onto the strip height minus its name
                    // label: with travel 400, y 100, main 600 and label 50, (400 - 100) * 550 /
                    // 400 = 412 px.
                    params.height = (int) ((layoutSlider.getHeight() - view.getHeight()- view.getY()) * ((float) (layoutMain.getHeight() - textView.getHeight())/ (layoutSlider.getHeight() - view.getHeight())));
                    layoutGreen.setLayoutParams(params);
                    Log.d("", "value :" + (int) ((layoutSlider.getHeight() - view.getHeight()- view.getY()) * ((float) (layoutMain.getHeight() - textView.getHeight())/ (layoutSlider.getHeight() - view.getHeight()))));
                }
                break;

            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);
            break;

            // Other actions are reported as not handled.
            default:
                return false;
        }
        return true;
    }

    /**
     * Divides by densityDpi / 160: at 480 dpi the factor is 3, so 30 px becomes 10 dp.
     */
    public static float convertPixelsToDp(float px,Context context){
        float dp = px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * Multiplies by densityDpi / 160: at 480 dpi, 10 dp becomes 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Builds one strip per track and fills the per-track caches. With no tracks it only logs and
     * returns, leaving every array null, so the other methods here expect at least one track to
     * have been present.
     */
    private void addLayout() {
        if (Global.getInstance().arTracks == null || (Global.getInstance().arTracks.isEmpty())) {
            Log.e("MixerActivity", "arTracks is not initialized or empty!");
            return;
        }
        arrLinearLayout =new View[Global.getInstance().arTracks.size()];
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

        for (int i = 0; i <Global.getInstance().arTracks.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with attachToRoot false so the parent's layout params apply; the view is
            // added to mLinearLayout explicitly further down.
            View newView = inflater.inflate(R.layout.mixer_layout, mLinearLayout, false);

            RelativeLayout layoutSlider = newView.findViewById(R.id.layoutslider);
            KnobView mKnob = newView.findViewById(R.id.knob);
            RelativeLayout layoutGreen = newView.findViewById(R.id.relativelayoutgreen);
            RelativeLayout layoutMeter1 = newView.findViewById(R.id.relativelayoutMeter1);
            RelativeLayout layoutMeter2 = newView.findViewById(R.id.relativelayoutMeter2);

            // Low-memory devices hide both level bars; setMeter still updates their heights.
            if(Global.getInstance().isLowMemoryDevice) {
                layoutMeter1.setVisibility(View.GONE);
                layoutMeter2.setVisibility(View.GONE);
            }

            // CHANGING transitions make height changes on the bars animate instead of jumping.
            layoutMeter1.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            layoutMeter2.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            layoutMeter1.getLayoutTransition().setDuration(100);
            layoutMeter2.getLayoutTransition().setDuration(100);

            RelativeLayout layoutMain = newView.findViewById(R.id.layoutmain);
            TextView textView = newView.findViewById(R.id.textViewtname);
            // Track name is the FileName entry with ".m4a" removed.
            textView.setText(Global.getInstance().arTracks.get(i).get("FileName").replace(".m4a",""));
            RelativeLayout layoutMove = newView.findViewById(R.id.relativelayoutmove);
            ToggleButton mute = newView.findViewById(R.id.imageButtonmute);
            ToggleButton solo = newView.findViewById(R.id.imageButtonsolo);
            // Same handle view as layoutMove; its tag carries the track index that onTouch and the
            // knob listener read back.
            RelativeLayout view = newView.findViewById(R.id.relativelayoutmove);
            view.setTag(i);
            final int trackIndex = i;
            Handler handler1 = new Handler();
            // After 100 ms the first layout pass has run, so track 0's meter has a measured
            // height; this must run before the 200 ms collapse below, or the measurement would
            // read 0.
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(trackIndex==0) {
                        meterInitialHeight = (float) layoutMeter1.getMeasuredHeight();
                        Log.d("wbt1: ", Double.toString(meterInitialHeight));
                    }
                }
            }, 100);

            Handler handler2 = new Handler();
            // After 200 ms both bars collapse to 0 so they start empty until setMeter sets levels.
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params1 = layoutMeter1.getLayoutParams();
                    params1.height = 0;
                    layoutMeter1.setLayoutParams(params1);
                    ViewGroup.LayoutParams params2 = layoutMeter2.getLayoutParams();
                    params2.height = 0;
                    layoutMeter2.setLayoutParams(params2);
                }
            }, 200);

            mKnob.setProgressChangeListener(MixerActivity.this, new KnobView.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(KnobView knobView, float progress) {
                }
                @Override
                public void onStartTrackingTouch(KnobView knobView, float progress) {
                }

                @Override
                public void onProgressChanged(boolean fromUser, float progress) {
                    Global.getInstance().player.setPanForIndex(trackIndex, progress);
                    if(Global.getInstance().isPlaylist) {
                        try {
                            Global.getInstance().arrPlaylistPanTrack.put((int)view.getTag(),String.valueOf(progress));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PlaylistManager.getInstance().savePlaylistInfo();
                    }
                    else {
                        Global.getInstance().arrPanTrack[(int)view.getTag()] = String.valueOf(progress);
                    }
                }
            });

            // Restoring the saved volume and pan is delayed 100 ms so the slider and handle have
            // real heights; before layout getHeight returns 0.
            if(Global.getInstance().isPlaylist) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Float vol = null;
                        try {
                            vol = Float.valueOf(Global.getInstance().arrPlaylistVolTrack.getString(trackIndex));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            Float progress = Float.valueOf(Global.getInstance().arrPlaylistPanTrack.getString(trackIndex));
                            mKnob.setProgress(progress);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Places the handle from the stored volume, the inverse of onTouch: volume
                        // 0.75 with 400 px of travel puts its top at y 100.
                        layoutMove.setY(layoutSlider.getHeight() - layoutMove.getHeight() - (vol * (layoutSlider.getHeight() - layoutMove.getHeight())));

                        ViewGroup.LayoutParams params = layoutGreen.getLayoutParams();
                        params.height = (int) ((layoutSlider.getHeight() - layoutMove.getHeight() - layoutMove.getY()) * ((float) (layoutMain.getHeight() - textView.getHeight()) / (layoutSlider.getHeight() - layoutMove.getHeight())));
                        layoutGreen.setLayoutParams(params);
                    }
                }, 100);
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Float pan = Float.valueOf(Global.getInstance().arrPanTrack[trackIndex]);
                        mKnob.setProgress(pan);
                        Float vol = Float.valueOf(Global.getInstance().arrVolTrack[trackIndex]);
                        layoutMove.setY(layoutSlider.getHeight() - layoutMove.getHeight() - (vol * (layoutSlider.getHeight() - layoutMove.getHeight())));

                        ViewGroup.LayoutParams params = layoutGreen.getLayoutParams();
                        params.height = (int) ((layoutSlider.getHeight() - layoutMove.getHeight() - layoutMove.getY()) * ((float) (layoutMain.getHeight() - textView.getHeight()) / (layoutSlider.getHeight() - layoutMove.getHeight())));
                        layoutGreen.setLayoutParams(params);
                    }
                }, 100);
            }
            // Registers the drag handler only after the handle's tag is set.
            view.setOnTouchListener(this);

            //Add the inflated View to Linear Parent Layout
            mLinearLayout.addView(newView);
            // Cached by track index so later methods can reach this strip without searching the
            // layout.
            arrLinearLayout[i] = newView;
            arrmute[i] = mute;
            arrsolo[i] = solo;
            viewSlider[i] = layoutGreen ;
            viewVOl[i] = layoutMove;
            arrlayoutMain[i] = layoutMain;
            arrlayoutSlider[i] = layoutSlider;
            arrTextView[i] = textView;
            arrKnob[i] = mKnob;
            arrLayoutMeter1[i] = layoutMeter1;
            arrLayoutMeter2[i] = layoutMeter2;

            final int toggleIndex = i;
            // Initial toggle states are set before their listeners are attached below, so
            // restoring them does not trigger btnMuteClicked or btnSoloClicked.
            if(Global.getInstance().isPlaylist) {
                try {
                    // In the playlist arrays "0" means not muted; any other value checks the mute
                    // toggle.
                    if (Global.getInstance().arrPlaylistMuteTrack.getString(i).equals("0"))
                        mute.setChecked(false);
                    else
                        mute.setChecked(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (Global.getInstance().arrPlaylistSoloTrack.getString(i).equals("1"))
                        solo.setChecked(true);
                    else
                        solo.setChecked(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                if(Global.getInstance().arrSoloTrack[i].equals("1"))
                    solo.setChecked(true);
                else
                    solo.setChecked(false);
                // For a new song, tracks whose strSongsMuted entry is "true" are marked muted
                // before the mute toggle is set from arrMuteTrack.
                if(Global.getInstance().isNewSong) {
                    if (Global.getInstance().strSongsMuted[i].equals("true")) {
                        Global.getInstance().arrMuteTrack[i] = "1";
                    }
                }
                if(Global.getInstance().arrMuteTrack[i].equals("1"))
                    mute.setChecked(true);
                else
                    mute.setChecked(false);
            }
            mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only presses by the user are handled; setChecked calls made by other methods
                    // here change the toggle without re-running this logic.
                    if(!buttonView.isPressed()) return;
                    MixerActivity.this.btnMuteClicked(isChecked, toggleIndex);
                    activity.reloadNextSectionData();
                }
            });
            solo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!buttonView.isPressed()) return;
                    MixerActivity.this.btnSoloClicked(isChecked, toggleIndex);
                    activity.reloadNextSectionData();
                }
            });

        }

    }

    /**
     * Flips track index's mute toggle from code and applies the new state: a track that was
     * unmuted gets player value 0 and stored "1" (muted), and the reverse gives 1 and "0".
     */
    public void muteDataChanged(final int index) {
        boolean isMuted = arrmute[index].isChecked();
        final View channel = arrLinearLayout[index];
        ToggleButton mute = channel.findViewById(R.id.imageButtonmute);
        mute.setChecked(!isMuted);
        if(!isMuted)
        {
            Global.getInstance().player.setMuteForIndex(index, 0);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "1";
        }
        else
        {
            Global.getInstance().player.setMuteForIndex(index, 1);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "0";
        }

    }

    /**
     * Flips track index's solo from code, based on its toggle's current state. The first solo
     * calls setMuteForAll(0) and clears every other track's solo; the soloed track is then
     * unmuted, given player mute value 1 and its fader volume, and the counter goes up.
     */
    public void soloDataChanged(final int index) {
        boolean isSolo = arrsolo[index].isChecked();
        View channel = arrLinearLayout[index];
        final ToggleButton solo = channel.findViewById(R.id.imageButtonsolo);
        final ToggleButton mute = channel.findViewById(R.id.imageButtonmute);

        RelativeLayout layoutSlider = channel.findViewById(R.id.layoutslider);
        RelativeLayout layoutMove = channel.findViewById(R.id.relativelayoutmove);

        final float heightScale = (layoutSlider.getHeight() - layoutMove.getHeight() - layoutMove.getY()) / (layoutSlider.getHeight() - layoutMove.getHeight());

        if(!isSolo)
        {
            if(Global.getInstance().soloCounter == 0) {
                Global.getInstance().player.setMuteForAll(0);
                for (int i = 0; i < arrLinearLayout.length; i++) {
                    ToggleButton solobtn = arrLinearLayout[i].findViewById(R.id.imageButtonsolo);
                    if (i != index) {
                        if(Global.getInstance().isPlaylist) {
                            try {
                                Global.getInstance().arrPlaylistSoloTrack.put((int) i, "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PlaylistManager.getInstance().savePlaylistInfo();
                        }
                        else
                            Global.getInstance().arrSoloTrack[(int) i] = "0";
                        solobtn.setChecked(false);
                    }
                }
            }
            mute.setChecked(false);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "0";
            solo.setChecked(true);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put((int)index,"1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrSoloTrack[index] = "1";
            Global.getInstance().player.setMuteForIndex(index, 1);
            Global.getInstance().player.setVolumeForIndex(index, heightScale);

            Global.getInstance().soloCounter++;
        }
        else
        {
            // isSolo is true in this branch, so the player always receives 0 here, silencing the
            // track being unsoloed.
            Global.getInstance().player.setMuteForIndex(index, (!isSolo) ? 1 : 0);
            // When this was the last solo, every track is unmuted and its volume is restored from
            // its handle position.
            if ( Global.getInstance().soloCounter ==1) {
                for (int i = 0; i < arrLinearLayout.length; i++) {
                    View childView = arrLinearLayout[i];
                    RelativeLayout childSlider = childView.findViewById(R.id.layoutslider);
                    RelativeLayout childMove = childView.findViewById(R.id.relativelayoutmove);
                    float childScale = (childSlider.getHeight() - childMove.getHeight() - childMove.getY()) / (childSlider.getHeight() - childMove.getHeight());
                    Global.getInstance().player.setMuteForIndex(i, 1);
                    Global.getInstance().player.setVolumeForIndex(i, childScale);
                }
            }
            solo.setChecked(false);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrSoloTrack[index] = "0";
            Global.getInstance().soloCounter--;
        }

    }

    /**
     * Sets track index's volume in the player and moves its handle and fill to match, using the
     * same formulas as addLayout; the value is not written to storage here.
     */
    public void volumeDataChanged(final int index,float volume) {
        Global.getInstance().player.setVolumeForIndex(index,volume);
        View vol = viewVOl[index];
        View slider = viewSlider[index];
        vol.setY(arrlayoutSlider[index].getHeight() - vol.getHeight() - (volume * (arrlayoutSlider[index].getHeight() - vol.getHeight())));

        ViewGroup.LayoutParams params = slider.getLayoutParams();
        params.height = (int) ((arrlayoutSlider[index].getHeight() - vol.getHeight()- vol.getY()) * ((float) (arrlayoutMain[index].getHeight() - arrTextView[index].getHeight())/ (arrlayoutSlider[index].getHeight() - vol.getHeight())));
        slider.setLayoutParams(params);
    }

    /**
     * Applies a user solo press, where isSolo is the toggle's new state. It works like
     * soloDataChanged but silences tracks through volume: the first solo sets every volume to 0,
     * and the soloed track is unmuted and gets its fader volume back.
     */
    public void btnSoloClicked(boolean isSolo ,int index) {

        View channel = arrLinearLayout[index];
        final ToggleButton solo = channel.findViewById(R.id.imageButtonsolo);
        final ToggleButton mute = channel.findViewById(R.id.imageButtonmute);

        RelativeLayout layoutSlider = channel.findViewById(R.id.layoutslider);
        RelativeLayout layoutMove = channel.findViewById(R.id.relativelayoutmove);

        final float heightScale = (layoutSlider.getHeight() - layoutMove.getHeight() - layoutMove.getY()) / (layoutSlider.getHeight() - layoutMove.getHeight());

        if(isSolo)
        {
            if(Global.getInstance().soloCounter == 0) {
                Global.getInstance().player.setVolumeForAll(0);
                for (int i = 0; i < arrLinearLayout.length; i++) {
                    ToggleButton solobtn = arrLinearLayout[i].findViewById(R.id.imageButtonsolo);
                    if (i != index) {
                        if(Global.getInstance().isPlaylist) {
                            try {
                                Global.getInstance().arrPlaylistSoloTrack.put((int) i, "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PlaylistManager.getInstance().savePlaylistInfo();
                        }
                        else
                            Global.getInstance().arrSoloTrack[(int) i] = "0";
                        solobtn.setChecked(false);
                    }
                }
            }
            mute.setChecked(false);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "0";
            solo.setChecked(true);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put((int)index,"1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrSoloTrack[index] = "1";
            Global.getInstance().player.setMuteForIndex(index, 1);
            Global.getInstance().player.setVolumeForIndex(index, heightScale);

            Global.getInstance().soloCounter++;
        }
        else
        {
            // Unsoloing zeroes this track's volume; if it was the only solo, every track's volume
            // is restored from its handle position.
            Global.getInstance().player.setVolumeForIndex(index, 0);
            if ( Global.getInstance().soloCounter ==1) {
                for (int i = 0; i < arrLinearLayout.length; i++) {
                    View childView = arrLinearLayout[i];
                    RelativeLayout childSlider = childView.findViewById(R.id.layoutslider);
                    RelativeLayout childMove = childView.findViewById(R.id.relativelayoutmove);
                    float childScale = (childSlider.getHeight() - childMove.getHeight() - childMove.getY()) / (childSlider.getHeight() - childMove.getHeight());
                    Global.getInstance().player.setVolumeForIndex(i,childScale);
                }
            }
            solo.setChecked(false);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrSoloTrack[index] = "0";
            Global.getInstance().soloCounter--;
        }

    }
    /**
     * Applies a user mute press, where isMuted is the toggle's new state: muting sends 0 to the
     * player and stores "1", unmuting sends 1 and stores "0".
     */
    public void btnMuteClicked(boolean isMuted ,int index) {

        if(isMuted)
        {
            Global.getInstance().player.setMuteForIndex(index, 0);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "1";
        }
        else
        {
            Global.getInstance().player.setMuteForIndex(index, 1);
            if(Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put((int)index,"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PlaylistManager.getInstance().savePlaylistInfo();
            }
            else
                Global.getInstance().arrMuteTrack[index] = "0";
        }
    }
}
