/*
 * Lets the user pick songs for the playlist named by the static playlistTitle, toggling each
 * tapped song in the shared JSON array jsonArr, which other code must set before this screen
 * opens. A tap on a song already on disk adds a settings entry built from the song's plist track
 * list, or removes the existing entry. A tap on a song not yet on disk starts or queues its
 * download and toggles an entry with empty per-track arrays. The search box swaps the adapter
 * between the full song list and a filtered copy. Progress broadcasts move the bar of the row that
 * is downloading.
 */
package com.fennotro.wbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import xmlwise.Plist;
import xmlwise.XmlParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAudioPlaylistActivity extends AppCompatActivity{

    /**
     * Name passed to PlaylistManager.updateModifiedDate after every toggle; other code sets it
     * before this screen opens.
     */
    public static String playlistTitle="";

    /**
     * Entries of the playlist being edited, each with title, folder, position, pitch, speed and
     * per-track mute/solo/volume/pan arrays; the adapter holds this same object, so in-place put
     * and remove calls show up in the row checkmarks.
     */
    public static JSONArray jsonArr;
    /**
     * Search results; the adapter's songList points at this same list while a search is active, so
     * clearing and refilling it updates the rows in place.
     */
    private ArrayList<Song> filteredListItems = new ArrayList<>();
    /**
     * Tells the click handler which list a tapped position indexes: filteredListItems when true,
     * the global song list when false.
     */
    public boolean isSearched;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without app initialization the global state used below is not ready, so the user is sent
        // back to Splash; the return keeps the layout from being built.
        if (!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_addplaylist);
        // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        boolean isTablet = Global.getInstance().isDeviceTablet;

        // Tablets may rotate freely; phones stay in portrait.
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final ListView listView = findViewById(R.id.list_view);

        // The adapter starts on the global song list and the same jsonArr object used by the click
        // handler.
        adapter= new ListAdapterPlaylist(AddAudioPlaylistActivity.this, R.layout.list_itemaddplaylist, Global.getInstance().songList ,jsonArr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Song listItem;
                // Positions follow whichever list the adapter currently shows, so the lookup has
                // to use the same list.
                if(isSearched){
                     listItem = filteredListItems.get(position);
                }
                else {
                     listItem = Global.getInstance().songList.get(position);
                }

                String folder = listItem.folder;
                // A song counts as downloaded when Songs/<folder>/song.plist exists under the
                // app's files directory.
                File audioBundle = new File(getFilesDir() + "/Songs/", folder);
                File plistFile = new File(audioBundle + "/song.plist");

                if(plistFile.exists()){

                    // Tapping a song that is already in the playlist removes it. findIndexOfSong
                    // finds the title here because checkStringExist just matched it.
                    if (checkStringExist(listItem.name)) {
                        int pos = 0;

                        try {
                            pos = findIndexOfSong(listItem.name);

                            jsonArr.remove(pos);

                        } catch (Exception e) {

                        }
                    } else {

                        JSONObject jsonObject = new JSONObject();

                        File plistFileBundle = new File(getApplicationContext().getFilesDir()+"/Songs/", folder + "/song.plist");
                        Map<String, Object> plist = null;

                        try {
                            // A parse or IO failure leaves plist null, which gives an empty track
                            // list and so empty per-track arrays.
                            plist = Plist.load(plistFileBundle);
                        } catch (XmlParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ArrayList<Object> tracks = plist == null ? new ArrayList<Object>() : (ArrayList<Object>) plist.get("Tracks");

                        JSONArray arryMute = new JSONArray();
                        JSONArray arrySolo = new JSONArray();
                        JSONArray arryVolume = new JSONArray();
                        JSONArray arrPan = new JSONArray();


                        // One value per plist track in each array: volume "1", pan "0", solo "0",
                        // and mute "1" only where the track's Mute value prints as "true". With
                        // three tracks and only the second muted, mute becomes ["0","1","0"].
                        for (int i = 0; i < tracks.size(); i++) {
                            arryVolume.put("1");
                            arrPan.put("0");
                            arrySolo.put("0");

                            Map<String, Object> track = (Map<String, Object>) tracks.get(i);
                            if ((String.valueOf(track.get("Mute"))).equals("true")) {
                                arryMute.put("1");
                            } else {
                                arryMute.put("0");
                            }
                        }


                        try {
                            jsonObject.put("pitch", "0");
                            jsonObject.put("mute", arryMute);
                            jsonObject.put("solo", arrySolo);
                            jsonObject.put("volume", arryVolume);
                            jsonObject.put("pan", arrPan);
                            // Position is the count before the append, so with three entries
                            // already present the new one gets position 3, matching its index.
                            jsonObject.put("position", jsonArr.length());
                            jsonObject.put("title", listItem.name);
                            jsonObject.put("speed", "1");
                            jsonObject.put("folder", listItem.folder);

                            jsonArr.put(jsonObject);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }

                }
                else{

                    // Without a network nothing is downloaded or toggled; the toast goes through
                    // the main activity only if one is registered.
                    if(!Global.getInstance().isNetworkAvailable()){
                        if(Global.objMainActivity!=null){
                            Toast.makeText(Global.objMainActivity, "No internet connection...", Toast.LENGTH_SHORT).show();

                        }
                        return;
                    }

                    // The download starts right away when nothing is downloading, or when a
                    // download flag is set but the queue is empty; otherwise the song only joins
                    // the queue.
                    if(Global.getInstance().isDownloading==false || (Global.getInstance().isDownloading==true && Global.getInstance().arrSongsDownloadQueue.size()==0)){
                        Global.getInstance().addSongAndUpdateDownloadQueue(listItem);
                        Global.getInstance().downloadingSongName = listItem.name;
                        listItem.status="Downloading....";
                        Global.objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(listItem).execute(listItem.url);
                        adapter.notifyDataSetChanged();
                    }
                    else{
                        // Songs are matched by name, so tapping a queued song again does not add
                        // it twice; refreshAllViews is called on the running download task.
                        if(!checkIfSongExistInQueue(listItem)) {
                            Global.getInstance().addSongAndUpdateDownloadQueue(listItem);
                            listItem.status="Waiting....";
                            adapter.notifyDataSetChanged();
                            Global.objDownloadFileAsync.refreshAllViews();
                        }
                    }

                    try {

                        // Membership is toggled even though the song is still downloading;
                        // addToPlaylist writes empty per-track arrays because the track count is
                        // only known once the plist exists.
                        if (checkStringExist(listItem.name)) {
                            int pos = 0;

                            try {
                                pos = findIndexOfSong(listItem.name);
                                jsonArr.remove(pos);

                            } catch (Exception e) {

                            }
                        } else {
                            addToPlaylist(listItem);
                        }

                    }
                    catch (Exception e){

                    }
                }

                // Every toggle, on either branch, marks the playlist modified and saves, but only
                // when playlist info has been loaded.
                if(PlaylistManager.getInstance().jsonPlaylistInfoArr!=null){
                    PlaylistManager.getInstance().updateModifiedDate(playlistTitle);
                    PlaylistManager.getInstance().savePlaylistInfo();
                }

                adapter.notifyDataSetChanged();
            }


        });

        EditText editText = findViewById(R.id.editText4);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query restores the full list; any other text rebuilds filteredListItems
                // and points the adapter at it.
                if(s.toString().length()==0){
                    isSearched=false;
                    adapter.songList= Global.getInstance().songList;
                    adapter.notifyDataSetChanged();
                }else{
                    isSearched=true;
                    filterArrayWithString(s.toString());
                    adapter.songList= filteredListItems;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Progress and status updates for downloads arrive as local broadcasts named
        // "DownloadProgressBar"; onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("DownloadProgressBar"));

    }

    /**
     * Builds a playlist entry for a song whose plist is not on disk yet, so the mute, solo, volume
     * and pan arrays start empty; position is the entry count before the append.
     */
    public void addToPlaylist(Song objSong){

        JSONObject jsonObject = new JSONObject();
        JSONArray arryMute = new JSONArray();
        JSONArray arrySolo = new JSONArray();
        JSONArray arryVolume = new JSONArray();
        JSONArray arrPan = new JSONArray();


        try {
            jsonObject.put("pitch", "0");
            jsonObject.put("mute", arryMute);
            jsonObject.put("solo", arrySolo);
            jsonObject.put("volume", arryVolume);
            jsonObject.put("pan", arrPan);
            jsonObject.put("position", jsonArr.length());
            jsonObject.put("title", objSong.name);
            jsonObject.put("speed", "1");
            jsonObject.put("folder", objSong.folder);

            jsonArr.put(jsonObject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }
    /**
     * A status of "finished" or "started" redraws the list so rows pick up the new state; any
     * other status moves the current row's bar, with progress defaulting to 100 when the extra is
     * absent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("status");
            boolean isSongCompleted = status.equals("finished");
            boolean isSongStarted = status.equals("started");

            if(isSongCompleted || isSongStarted){
                adapter.notifyDataSetChanged();
            }
            else{
                Integer progress = intent.getIntExtra("progress", 100);

                // progressBar is only set once getView has drawn the row of a song that is
                // downloading.
                if(progressBar!=null){
                    progressBar.setProgress(progress);
                }

            }

        }
    };
    /**
     * Matches by name against the global download queue, used to avoid queuing the same song
     * twice.
     */
    public boolean checkIfSongExistInQueue(Song objSong){

        for (int i=0; i<Global.getInstance().arrSongsDownloadQueue.size(); i++){
            Song lastObject = Global.getInstance().arrSongsDownloadQueue.get(i);

            if(lastObject.name.equals(objSong.name))
                return true;
        }

        return false;

    }

    /**
     * Bar of the row whose song is downloading, captured in getView and updated by the receiver.
     */
    ProgressBar progressBar;
    ListAdapterPlaylist adapter;
    /**
     * Draws each song with a checkmark for playlist membership, a color for its download state,
     * and a status line for the current or queued download.
     */
    public class ListAdapterPlaylist extends ArrayAdapter<Song>{

        private Context context;
        /**
         * Swapped by the search box between the global song list and filteredListItems; getCount
         * and getItem read this field rather than the list given to the superclass.
         */
        public ArrayList<Song> songList;
        /**
         * Same array object as the activity's jsonArr when the adapter is built.
         */
        private JSONArray jsonArr;

        public ListAdapterPlaylist(Context context, int textViewResourceId, ArrayList<Song> objects, JSONArray jsonarr) {
            super(context, textViewResourceId, objects);
            this.songList = objects;
            this.context = context;
            this.jsonArr = jsonarr;
        }
        @Override
        public int getCount() {
            return songList.size();
        }

        @Override
        public Song getItem(int position) {
            return songList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call.
            Song listItem = songList.get(position);

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.list_itemaddplaylist, null);

            CheckedTextView name=v.findViewById(R.id.text);

            String folder = listItem.folder;
            File audioBundle = new File(context.getFilesDir() + "/Songs/", folder);
            File plistFile = new File(audioBundle + "/song.plist");

            // Black marks a song already on disk and gray one that still has to be downloaded.
            if(plistFile.exists()){
                name.setTextColor(Color.BLACK);
            }
            else{
                name.setTextColor(Color.GRAY);
            }

            if (checkStringExist(listItem.name)) {
                name.setChecked(true);
            } else {
                name.setChecked(false);
            }


            // Keeps the text up to the first closing parenthesis and adds it back, so "Song (Key
            // C) extra.mp3" shows as "Song (Key C)".
            String songTitle = listItem.name.replace(".mp3", "");
            String[] filter = songTitle.split("\\)");
            name.setText(filter[0] + ")");

            final TextView txtViewDownloading = v.findViewById(R.id.textViewDownloading);
            final ProgressBar pBar=v.findViewById(R.id.progress);
            // Only the row whose name matches the downloading song, while a download flag is set,
            // gets the white text and the determinate bar with a range of 0 to 10000; that bar
            // becomes the one the receiver updates.
            if (Global.getInstance().downloadingSongName.equals(listItem.name)) {

                if (Global.getInstance().isDownloading) {
                    txtViewDownloading.setVisibility(View.VISIBLE);
                    txtViewDownloading.setText("    Downloading.....");
                    pBar.setVisibility(View.VISIBLE);
                    pBar.setIndeterminate(false);
                    pBar.setMax(10000);
                    name.setTextColor(Color.WHITE);
                    progressBar = pBar;
                }
                else {
                    // A matching name with no active download falls back to the same
                    // waiting-or-hidden logic used for the other rows.
                    if (checkIfSongExistInQueue(listItem.name)) {
                        txtViewDownloading.setVisibility(View.VISIBLE);
                        txtViewDownloading.setText("    Waiting.....");
                    }
                    else{
                        txtViewDownloading.setVisibility(View.INVISIBLE);
                    }
                    pBar.setVisibility(View.GONE);
                }
            }
            else {
                if (checkIfSongExistInQueue(listItem.name)) {
                    txtViewDownloading.setVisibility(View.VISIBLE);
                    txtViewDownloading.setText("    Waiting.....");
                }
                else{
                    txtViewDownloading.setVisibility(View.INVISIBLE);
                }
                pBar.setVisibility(View.GONE);
            }

            return v;
        }
        /**
         * Same name match as the activity's queue check, but takes only the song name.
         */
        public boolean checkIfSongExistInQueue(String songName){

            for (int i=0; i<Global.getInstance().arrSongsDownloadQueue.size(); i++){
                Song lastObject = Global.getInstance().arrSongsDownloadQueue.get(i);

                if(lastObject.name.equals(songName))
                    return true;
            }

            return false;
        }

        /**
         * Scans the adapter's copy of the playlist reference for an entry whose title equals
         * strTitle, and returns false for a null title or array.
         */
        public boolean checkStringExist(String strTitle) {
            if (strTitle == null || jsonArr == null)
                return false;

            for (int i = 0; i < jsonArr.length(); i++) {

                JSONObject jsonObjTemp = null;
                try {
                    jsonObjTemp = jsonArr.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (strTitle.equals(jsonObjTemp.getString("title"))) {

                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Unregister since the activity is about to be closed.
        super.onDestroy();
    }

    /**
     * Returns the index of the first entry whose title equals strSongName, and 0 when the name or
     * array is null or nothing matches; callers reach it only after checkStringExist has found the
     * title.
     */
    public int findIndexOfSong(String strSongName){
        int nSongIndex = 0;

        if(strSongName == null || jsonArr==null)
            return nSongIndex;

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObjTemp = null;
            try {
                jsonObjTemp = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                if (strSongName.equals(jsonObjTemp.getString("title"))) {
                    return i;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return nSongIndex;
    }

    /**
     * Case-insensitive substring match on song names, in the order of the global list; clearing
     * first keeps results from earlier queries out.
     */
    public void filterArrayWithString(String strText){

        filteredListItems.clear();

        List<Song> songs = Global.getInstance().songList;

        for(Song songItem: songs){
            if(songItem.name.toLowerCase().contains(strText.toLowerCase())){
                filteredListItems.add(songItem);
            }
        }
    }
    /**
     * Linear scan of jsonArr comparing each entry's title exactly with strTitle; a null title or
     * array gives false.
     */
    public boolean checkStringExist(String strTitle) {
        if (strTitle == null || jsonArr == null)
            return false;

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObjTemp = null;
            try {
                jsonObjTemp = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (strTitle.equals(jsonObjTemp.getString("title"))) {

                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
    /**
     * Lists three loop categories; choosing one only redraws the song list, and Cancel dismisses
     * the dialog.
     */
    public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Loops");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add("Christian Loops");
        arrayAdapter.add("Secular Loops");
        arrayAdapter.add("XME Loops");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.notifyDataSetChanged();
            }
        });

        builder.show();

    }

}
