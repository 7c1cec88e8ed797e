/*
 * Edits a song's timed lyrics while its audio plays. onCreate wires the buttons, list, seek bar
 * and editor to the shared player and lyric list held in Global. A Handler loop calls
 * checkPosition every 100 ms while playing, moving the seek bar, timer and shown lyric. Adding or
 * editing opens the editor through btnAddLyrics, then changes the shared list in
 * addLyricsInCurrentPosition; afterwards the song dictionary for the active mode is written to
 * song.plist. Each lyric is a string map with Words, StartTime and EndTime, and this class writes
 * the times as mm:ss text.
 */
package com.fennotro.wbt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import xmlwise.Plist;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LyricsActivity extends AppCompatActivity {

    /**
     * Reads Global's lyric list directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    JSONAdapter adapter;

    TextView _lblTimer;
    TextView _lblcustomLyrics;
    EditText _customLyrics;
    SeekBar seekbar;

    private Handler handler;
    Runnable runnable;

    /**
     * Static folder name under files/Songs; every song.plist write in this class builds its path
     * from it.
     */
    public static String strFolder = "";

    ListView listLyrics;

    Button clickButtonLyrics;
    Button clickButtonDone;
    Button clickButtonPlay;
    Button buttonShare;
    Button clickButtonList;
    Button clickButtonClear;

    /**
     * True when the editor was opened by tapping the lyric label, so the typed text replaces the
     * entry at currentIndex instead of inserting a new one.
     */
    boolean isCurrentEdit;
    /**
     * Player time in milliseconds taken when Add was tapped, so a new lyric starts where the user
     * tapped, not where typing ended.
     */
    float addLyricsPos;
    /**
     * Keeps the polling runnable alive; once false, the runnable stops re-posting itself after its
     * next run.
     */
    boolean playing;
    /**
     * Index of the lyric last located by checkPosition or picked from the list; a label edit
     * writes to this entry.
     */
    int currentIndex;

    /**
     * Whether the lyric list is shown; btnListClicked toggles it and a list tap resets it.
     */
    boolean isShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without app setup from the splash screen, Global's state may be missing, so the activity
        // hands over to Splash and finishes before touching any views.
        if(!Splash.isAppInitialized){
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_lyrics);

        // FLAG_SECURE blocks screenshots and screen recording of this window; keep-screen-on keeps
        // the display lit during long editing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(Global.getInstance().isDeviceTablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The player is kept in Global across activities: it is created once, and later visits
        // only reload its players.
        if(Global.getInstance().playerLyrics == null) {
            Global.getInstance().playerLyrics = new PlayerLyrics(this);
        }
        else {
            Global.getInstance().playerLyrics.loadPlayers();
        }

        listLyrics = findViewById(R.id.lisview);
        listLyrics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a lyric seeks to its start, shows its words, hides the list and records
                // it as currentIndex, so a following label tap edits this entry.
                int pos = position;

                Map<String, String> dict = Global.getInstance().arrLyrics.get(pos);
                String time = dict.get("StartTime");
                float milliTime = digitalTimeToMilliSeconds(time);

                Global.getInstance().playerLyrics.setPosition(milliTime);
                _lblTimer.setText(milliSecondToDigitalTime((double) milliTime));

                listLyrics.setVisibility(View.INVISIBLE);

                _lblcustomLyrics.setText(dict.get("Words"));

                clickButtonList.setText("LIST");
                isShow = false;
                // Seek bar progress is thousandths of the duration: a start of 30000 ms in a
                // 120000 ms song gives 250.
                int max = (int) (milliTime * 1000 / Global.getInstance().playerLyrics.getDuration());
                seekbar.setProgress(max);

                currentIndex = pos;

            }
        });

        adapter = new JSONAdapter(this);
        listLyrics.setAdapter(adapter);

        //세크바
        seekbar = findViewById(R.id.seekBarplay);
        // Range 0..1000 lets progress map linearly to song time whatever the duration is.
        seekbar.setMax(1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekbar.setMin(0);
        }

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 사용자가 SeekBar의 값을 변경할 때 호출됩니다.
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 사용자가 SeekBar를 터치할 때 호출됩니다.
                if (Global.getInstance().playerLyrics.isPlaying) {
                    // Clearing playing while dragging stops the polling loop, so it cannot push
                    // the thumb back under the finger.
                    playing = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 사용자가 SeekBar에서 손을 뗄 때 호출됩니다.
                float pos = (float) (seekbar.getProgress() * Global.getInstance().playerLyrics.getDuration()) / 1000;

                Global.getInstance().playerLyrics.setPosition(pos);

                // This local handler shadows the field; the restarted loop then re-posts itself
                // through the field handler.
                final Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 0.2초 후에 재생 중이면 위치 추적을 다시 시작합니다.
                        if (Global.getInstance().playerLyrics.isPlaying) {
                            // Polling resumes only if the player is still playing once the 200 ms
                            // delay has passed; a paused player leaves the loop stopped.
                            playing = true;
                            handler.postDelayed(runnable, 40);
                        }
                    }
                }, 200);

            }
        });

        _lblcustomLyrics = findViewById(R.id.textViewLyrics);
        _lblTimer = findViewById(R.id.textViewtimer);
        _lblcustomLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks edit mode before btnAddLyrics runs, so the editor keeps the label text
                // instead of being emptied.
                isCurrentEdit = true;
                _customLyrics.setText(_lblcustomLyrics.getText());

                btnAddLyrics();
            }
        });

        _customLyrics = findViewById(R.id.editTextlyrics);

        _customLyrics.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    
                    // addLyricsInCurrentPosition reads its text from Global.strAddLyrics, so the
                    // text must be stored there first.
                    Global.getInstance().strAddLyrics = textView.getText().toString();
                    addLyricsInCurrentPosition();

                    _customLyrics.setVisibility(View.INVISIBLE);
                    clickButtonLyrics.setVisibility(View.VISIBLE);
                    buttonShare.setVisibility(View.VISIBLE);

                    clickButtonDone.setEnabled(true);
                    clickButtonLyrics.setEnabled(true);
                    clickButtonClear.setEnabled(true);
                }

                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });

        // Before playback starts, the label and editor show the first lyric.
        if (Global.getInstance().arrLyrics.size() != 0) {
            Map<String, String> dict = Global.getInstance().arrLyrics.get(0);
            _lblcustomLyrics.setText(dict.get("Words"));
            _customLyrics.setText(dict.get("Words"));
        }

        //Clear 버튼 클릭 이벤트
        clickButtonClear = findViewById(R.id.buttonclear);
        clickButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(LyricsActivity.this)
                .setTitle("Clear Lyrics")
                .setMessage("Do you really want to clear all lyrics?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // clearLyrics empties and saves the list; the player, seek bar and timer
                        // are then returned to the start.
                        clearLyrics();
                        Global.getInstance().playerLyrics.setPosition(0);
                        seekbar.setProgress(0);
                        _lblTimer.setText("00:00");
                    }
                 })
                 .setNegativeButton(android.R.string.no, null).show();
            }
        });

        //DONE 버튼 클릭 이벤트
        clickButtonDone = findViewById(R.id.buttondone);
        clickButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a lyric still being typed is added: one added with the keyboard is in already.
                if (_customLyrics.getVisibility() == View.VISIBLE) {
                    Global.getInstance().strAddLyrics = _customLyrics.getText().toString();
                    addLyricsInCurrentPosition();
                }

                playing = false;
                // Stopping the player before finishing keeps audio from playing on after the
                // activity closes.
                Global.getInstance().playerLyrics.stopPlayers();

                finish();

            }
        });

        //ADD Lyrics 버튼 클릭 이벤트
        clickButtonLyrics = findViewById(R.id.buttonaddlyrics);
        clickButtonLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time is taken before the editor opens; typing takes a while and the song may
                // keep playing.
                addLyricsPos = Global.getInstance().playerLyrics.getCurrentTime();
                btnAddLyrics();
            }
        });

        //Play Pause 버튼 클릭 이벤트
        clickButtonPlay = findViewById(R.id.buttonplay);
        clickButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.getInstance().playerLyrics.isPlaying ) {
                    Global.getInstance().playerLyrics.onPlayPause(true);
                    clickButtonPlay.setText("Stop");
                    playing = true;
                    // Starts the polling loop 40 ms later; from then on the runnable re-posts
                    // itself every 100 ms.
                    handler.postDelayed(runnable, 40);
                }
                else {
                    Global.getInstance().playerLyrics.onPlayPause(false);
                    clickButtonPlay.setText("Play");
                    playing = false;
                }
            }
        });

        //List 버튼 클릭 이벤트
        clickButtonList = findViewById(R.id.buttonlist);
        clickButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnListClicked();
            }
        });

        //Share 버튼
        buttonShare = findViewById(R.id.buttonShare);

        //재생 상태 업데이트
        runnable = new Runnable() {
            @Override
            public void run() {
                // 재생 위치 추적 작업 수행
                // 짧은 주기로 지속적으로 반복됩니다.
                checkPosition();
                // The loop ends itself once playing is false; no callback is removed anywhere.
                if (playing) handler.postDelayed(this, 100); // 100ms 간격으로 반복 실행
            }
        };

        // Assigned at the end of onCreate; the clicks and seek-bar callbacks that use it only
        // arrive after onCreate returns.
        handler = new Handler();
    }

    //리스트 아이템 구성
    class JSONAdapter extends BaseAdapter {

        private final LyricsActivity activity;

        private JSONAdapter(LyricsActivity activity) {
            this.activity = activity;

        }

        @Override
        public int getCount() {
            return Global.getInstance().arrLyrics.size();
        }

        @Override
        public Map<String, String> getItem(int i) {
            return Global.getInstance().arrLyrics.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are found by position only.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when there is one and inflates a new one otherwise.
            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.list_item_lyrics, null);
            }

            TextView title = view.findViewById(R.id.text);
            TextView date = view.findViewById(R.id.textTime);

            Map<String, String> json = getItem(i);
            title.setText(json.get("Words"));
            date.setText(json.get("StartTime") + " : " + json.get("EndTime"));

            Button remove = view.findViewById(R.id.button6);

            // The position is captured per bind, and the remove listener is set again each time,
            // so a recycled row deletes the entry it now shows.
            final int pos = i;

            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes from the shared list, refreshes the rows, then writes the active
                    // song dictionary to song.plist so the removal persists.
                    Global.getInstance().arrLyrics.remove(pos);
                    notifyDataSetChanged();

                    String fname = getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist";
                    File f = new File(fname);

                    try {
                        if (Global.getInstance().isPlaylist) Plist.store(Global.getInstance().dicPlaylistSong, f);
                        else Plist.store(Global.getInstance().dicSong, f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });

            return view;
        }
    }

    //onClick 버튼 이벤트
        public void exportLyrics(View v)
        {
            File filelocation = new File(getFilesDir() + "/" + Global.getInstance().selectedSongFolder + ".wbtlyrics");
            String path = filelocation.getAbsolutePath();
            Map<String, Object> rootDict = new HashMap<>();
            rootDict.put("Lyrics", Global.getInstance().arrLyrics);
            try {
                Plist.store(rootDict, path);

                Intent transferIntent = new Intent(Intent.ACTION_SEND);

                if (filelocation.exists()) {
                    transferIntent.setType("application/wbtlyrics");
                    Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", filelocation);
                    transferIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    transferIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                    transferIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
                    startActivity(Intent.createChooser(transferIntent, "Share File"));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    public void btnAddLyrics() {
        // Does nothing while the editor is already open, so a second tap cannot clear half-typed
        // text.
        if (_customLyrics.getVisibility() == View.VISIBLE) return;
        // In edit mode the editor keeps the text copied in from the label; otherwise it starts
        // empty.
        if (!isCurrentEdit) _customLyrics.setText("");

        _customLyrics.setVisibility(View.VISIBLE);
        clickButtonLyrics.setVisibility(View.GONE);
        buttonShare.setVisibility(View.GONE);

        _lblcustomLyrics.setVisibility((View.INVISIBLE));

        _customLyrics.requestFocus();

        // Done, Add and Clear stay disabled until the editor closes, through the keyboard action
        // or Back.
        clickButtonDone.setEnabled(false);
        clickButtonLyrics.setEnabled(false);
        clickButtonClear.setEnabled(false);
    }

    public void checkPosition()
    {
        // Player time in milliseconds; it drives the seek bar, the timer and the choice of lyric.
        float pos = (float) Global.getInstance().playerLyrics.getCurrentTime();

        // Example: at 45000 ms of a 180000 ms song, progress is 250 of 1000.
        int max = (int) (pos * 1000 / Global.getInstance().playerLyrics.getDuration());
        seekbar.setProgress(max);

        _lblTimer.setText(milliSecondToDigitalTime((double) pos));

        //밀리타임을 가사 위치로 전환 처리
        for (int i = 0; i < Global.getInstance().arrLyrics.size(); i++) {

            Map<String, String> dict = Global.getInstance().arrLyrics.get(i);

            String time = dict.get("StartTime");
            float milliTime  = digitalTimeToMilliSeconds(time);
            String endTime = dict.get("EndTime");
            float milliEndTime  = digitalTimeToMilliSeconds(endTime);

            // Intervals are half-open, so at exactly 20000 ms a lyric ending at 00:20 does not
            // match and one starting at 00:20 does.
            if (pos >= milliTime && pos < milliEndTime) {
                currentIndex = i; // a tap on the label edits the lyric it shows
                if (!_lblcustomLyrics.getText().equals(dict.get("Words"))) {
                    _lblcustomLyrics.setText(dict.get("Words"));
                    // The loop stops only after a label change; while the label already matches,
                    // scanning goes on and a later overlapping entry can still move currentIndex.
                    break;
                }
            }
        }


    }

    //슬라이드 이벤트
    public void sliderValueChanged() {

    }

    /**
     * Parses "mm:ss" as minutes*60000 + seconds*1000, so "01:05" gives 65000. With three colon
     * fields, dots are stripped from the third field and it is integer-divided by ten before being
     * added. Any other field count yields 0, and a non-numeric field throws NumberFormatException.
     */
    public float digitalTimeToMilliSeconds(String time) {

        String[] sp = time.split(":");

        // 시간 문자열을 초로 변환하여 밀리초로 변환합니다.
        if (sp.length == 3) {
            int minutes = Integer.parseInt(sp[0]);
            int seconds = Integer.parseInt(sp[1]);
            int milliseconds = Integer.parseInt(sp[2].replace(".", ""));

            return (float) (minutes * 60 * 1000 + seconds * 1000) + milliseconds/10;
        }
        else if (sp.length == 2) {
            int minutes = Integer.parseInt(sp[0]);
            int seconds = Integer.parseInt(sp[1]);

            return (float) (minutes * 60 * 1000 + seconds * 1000);
        }

        return 0;

    }
    /**
     * Formats milliseconds as zero-padded "mm:ss", dropping the part below a second: 125400 gives
     * "02:05". Minutes wrap at 60, so 3700000 ms (61 minutes 40 seconds) gives "01:40".
     */
    public String milliSecondToDigitalTime(double milliseconds) {

        int seconds = (int) (milliseconds / 1000);
        int minutes = (int) (seconds / 60);
        // mod keeps both fields in 0..59 even for negative input, so each fits in two digits.
        seconds = mod(seconds, 60);

        minutes = mod(minutes, 60);

        if (minutes < 1) minutes = 0;

        String strMinutes = String.valueOf(minutes);
        String strSeconds = String.valueOf(seconds);

        if (strMinutes.length() != 2) strMinutes = "0" + strMinutes;
        if (strSeconds.length() != 2) strSeconds = "0" + strSeconds;

        return strMinutes + ":" + strSeconds;
    }

    /**
     * A remainder that is never negative for positive b: mod(-1, 60) is 59, where % alone gives
     * -1.
     */
    private int mod(int a, int b) {
        int r = a % b;
        return r < 0 ? r + b : r;
    }

    /**
     * Empties the shared list in place, so the adapter and the stored dictionary see the same
     * empty list. The list is then put back under Lyrics and the active dictionary is written to
     * song.plist.
     */
    public void clearLyrics() {
        Global.getInstance().arrLyrics.clear();

        // isPlaylist picks which song dictionary owns the lyrics; the same choice is made for each
        // write in this class.
        if (Global.getInstance().isPlaylist) Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
        else Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);

        String fname = getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist";
        File f = new File(fname);

        try {
            if (Global.getInstance().isPlaylist) Plist.store(Global.getInstance().dicPlaylistSong, f);
            else Plist.store(Global.getInstance().dicSong, f);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void btnListClicked() {
        if (isShow == false) {
            isShow = true;
            clickButtonList.setText("HIDE");

            listLyrics.setVisibility(View.VISIBLE);
        }
        else {
            isShow = false;
            clickButtonList.setText("LIST");

            listLyrics.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies Global.strAddLyrics in one of two ways. In edit mode it replaces the words at
     * currentIndex. Otherwise it inserts a lyric at addLyricsPos by splitting the entry that
     * covers that time. Each path that changes the list re-stores the list in the active
     * dictionary, writes song.plist and refreshes the adapter.
     */
    public void addLyricsInCurrentPosition() {

        _lblcustomLyrics.setVisibility(View.VISIBLE);

        if (isCurrentEdit) {
            // With no list there is nothing to edit, so the method returns before any save.
            if (Global.getInstance().arrLyrics == null) return;
            try {
                Map<String, String> dict = Global.getInstance().arrLyrics.get(currentIndex);
                dict.put("Words", Global.getInstance().strAddLyrics);

                // While playing, checkPosition updates the label itself; only a paused player
                // needs the label set here.
                if (!Global.getInstance().playerLyrics.isPlaying ) {
                    _lblcustomLyrics.setText(Global.getInstance().strAddLyrics);
                }

                if (Global.getInstance().isPlaylist) Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
                else Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);

                String fname = getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist";
                File f = new File(fname);

                try {
                    if (Global.getInstance().isPlaylist) Plist.store(Global.getInstance().dicPlaylistSong, f);
                    else Plist.store(Global.getInstance().dicSong, f);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                adapter.notifyDataSetChanged();

                // Cleared after success so the next Add inserts rather than edits.
                isCurrentEdit = false;

            }
            catch (IndexOutOfBoundsException e) {
                // no lyric there to edit: the typed one is added instead
                isCurrentEdit = false;
                addLyricsInCurrentPosition();
            }
            return;
        }


        String time = "";
        String endTime = "";
        // Setting a new list replaces Global's reference; the put calls below store whichever list
        // is current, so the replacement is what gets saved.
        if (Global.getInstance().arrLyrics.size() == 0) Global.getInstance().arrLyrics = new ArrayList<>();

        if (!Global.getInstance().playerLyrics.isPlaying ) {
            _lblcustomLyrics.setText(Global.getInstance().strAddLyrics);
        }


        HashMap<String, String> newLyric = new HashMap<>();
        //리스트 가사를 넣을때도 현재 위치에서 적합한 지점에 넣기 (시간을 비교해서)

        if (milliSecondToDigitalTime(addLyricsPos).equals("00:00") && Global.getInstance().arrLyrics.size() != 0) {

            Map<String, String> firstLyric = Global.getInstance().arrLyrics.get(0);
            firstLyric.put("Words", Global.getInstance().strAddLyrics);
            firstLyric.put("StartTime", "00:00");
            endTime = firstLyric.get("EndTime");
            firstLyric.put("EndTime", endTime);
            Global.getInstance().arrLyrics.set(0, firstLyric);

            if (Global.getInstance().isPlaylist) Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
            else Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);

            String fname = getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist";
            File f = new File(fname);

            try {
                if (Global.getInstance().isPlaylist) Plist.store(Global.getInstance().dicPlaylistSong, f);
                else Plist.store(Global.getInstance().dicSong, f);
            } catch (IOException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();

        }
        else {

            if (Global.getInstance().arrLyrics.size() != 0) {

                // Splits the entry whose [start, end) covers the time. For 00:10–00:30 and a tap
                // at 18500 ms, a new entry "00:18"–"00:30" goes right after it, and the old one
                // becomes 00:10–00:18. The new start is cut to whole seconds by the formatting.
                for (int i = 0; i < Global.getInstance().arrLyrics.size(); i++) {

                    Map<String, String> dict = Global.getInstance().arrLyrics.get(i);

                    time = dict.get("StartTime");
                    float milliTime = digitalTimeToMilliSeconds(time);
                    endTime = dict.get("EndTime");
                    float milliEndTime = digitalTimeToMilliSeconds(endTime);

                    // When no entry covers the time, nothing is inserted, but the list is still
                    // saved and the view refreshed.
                    if (addLyricsPos >= milliTime && addLyricsPos < milliEndTime) {

                        newLyric.put("Words", Global.getInstance().strAddLyrics);
                        newLyric.put("StartTime", milliSecondToDigitalTime(addLyricsPos));
                        newLyric.put("EndTime", endTime);

                        if (i == Global.getInstance().arrLyrics.size() - 1) {
                            Global.getInstance().arrLyrics.add(newLyric);
                        }
                        else {
                            Global.getInstance().arrLyrics.add(i+1, newLyric);
                        }

                        dict.put("EndTime", milliSecondToDigitalTime(addLyricsPos));

                        break;
                    }
                    else {
                        continue;
                    }
                }
            }
            else {
                // The first lyric of an empty list spans the whole song, 00:00 to the formatted
                // duration, so later adds can split it.
                newLyric.put("Words", Global.getInstance().strAddLyrics);
                newLyric.put("StartTime", "00:00");
                newLyric.put("EndTime", milliSecondToDigitalTime(Global.getInstance().playerLyrics.getDuration()));
                Global.getInstance().arrLyrics.add(newLyric);
            }



            if (Global.getInstance().isPlaylist) Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
            else Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);

            String fname = getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist";
            File f = new File(fname);

            try {
                if (Global.getInstance().isPlaylist) Plist.store(Global.getInstance().dicPlaylistSong, f);
                else Plist.store(Global.getInstance().dicSong, f);
            } catch (IOException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();

        }



    }

    /**
     * Writes the JSON text of data to the song.plist path of strFolder, replacing what the file
     * held. On an IO error it logs the message and returns; the writer is closed only on the
     * success path.
     */
    public void saveData(JSONObject data)
    {
        String strContent = data.toString();

        FileWriter writer = null;


        try {
            writer = new FileWriter(getFilesDir().getPath() + "/Songs/" + strFolder + "/song.plist");
            writer.write(strContent);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
            return;
        }


    }

    @Override
    public void onBackPressed() {

        // While the editor is open, Back closes it and discards the typed text: isCurrentEdit is
        // cleared and nothing is added.
        if (_customLyrics.getVisibility() == View.VISIBLE) {
            isCurrentEdit = false;
            _customLyrics.setVisibility(View.INVISIBLE);
            clickButtonLyrics.setVisibility(View.VISIBLE);
            buttonShare.setVisibility(View.VISIBLE);
            clickButtonDone.setEnabled(true);
            clickButtonLyrics.setEnabled(true);
            clickButtonClear.setEnabled(true);

            _lblcustomLyrics.setVisibility(View.VISIBLE);
        }
        else {
            // Otherwise Back stops the polling and the player before leaving, as the Done button
            // does.
            playing = false;
            Global.getInstance().playerLyrics.stopPlayers();
            super.onBackPressed();
        }


    }
}
