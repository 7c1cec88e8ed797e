/*
 * Shows one playlist's songs in a reorderable list and keeps the list, its order and an auto-play
 * on/off flag for each playlist in JSON files in the app's files directory. The song entries live
 * in the static jsonArr, and the whole set of playlists lives in jsonMasterArr; both are shared by
 * static fields with the add and player activities. Dragging only moves rows on screen until the
 * gesture ends, then moves the entry in jsonArr, renumbers every "position" and writes the master
 * array. Tapping a row either reopens the player for the song already playing or first loads that
 * song's plist data into Global and then starts the phone or tablet player. The playlist can also
 * be exported as a plist file and shared along with a text list of the songs' links.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xmlwise.Plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPlaylistActivity extends Activity{
    /**
     * Main activity whose SharedPreferences hold the purchase flag; the add button does nothing
     * while it is null.
     */
    public static MainActivity cntx;
    /**
     * Playlist store, read by getDataFromFile and overwritten by saveData.
     */
    String fileName = "playlistdata.json";
    /**
     * Separate store for the auto-play flags, a JSON object that maps each playlist title to "yes"
     * or "no".
     */
    static String fileNameAutoPlay = "playlistdataAutoPlay.json";
    /**
     * Song entries of the open playlist; the adapter, drag handling, delete and row taps all read
     * and change this one array.
     */
    public static JSONArray jsonArr;
    /**
     * Every playlist; each entry is an object whose key is a playlist title, and this is what gets
     * written after a reorder or a delete.
     */
    public static JSONArray jsonMasterArr;
    public static JSONObject jsonAutoPlayData;
    /**
     * onCreate reads this for the heading and the auto-play lookup, so it has to hold the title
     * before the activity starts.
     */
    public static String playlistTitle = "";
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapterRecycle;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * When true, each row shows its drag handle; it is flipped by the Edit/Done button.
     */
    boolean isEdit = false;
    /**
     * Adapter positions where the current drag started and last landed; -1 means no drag is in
     * progress.
     */
    int dragFrom = -1;
    int dragTo = -1;
    /**
     * Time of the last accepted row tap, used to drop any tap that comes within 2000 ms of it.
     */
    private long mLastClickTime = 0;
    /**
     * Takes the last 11 characters of the URL, so a URL ending in "v=abcdefghijk" gives
     * "abcdefghijk"; a string shorter than 11 characters throws.
     */
    public static String getVideoId(String videoUrl) {

        // This id is also the image file name used by getBitmapSongImageFromSongTitle.
        return videoUrl.substring(videoUrl.length() - 11);
    }
    public void addPlayListWithString(String playlistTitle) {
        // An empty title adds nothing and writes nothing.
        if (playlistTitle.length() == 0) {
            return;
        }
        else {
            // The new playlist is a one-key object that maps the title to an empty song array.
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put(playlistTitle,array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Append, write the file, then refresh the list so the new entry shows.
            jsonArr.put(obj);
            saveData(jsonArr);
            adapterRecycle.notifyDataSetChanged();
        }
    }
    /**
     * Renumbers every entry in jsonArr so that its "position" equals its index, which keeps the
     * stored order the same as the list order after a drag.
     */
    public void changePositionOfSongs() {
        for(int i=0;i<jsonArr.length();i++) {
            try {
                JSONObject objKey = jsonArr.getJSONObject(i);
                objKey.put("position", i);
                } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Writes the whole master array, not only jsonArr, to the playlist file.
        saveData(jsonMasterArr);
    }
    public void exportPlaylist(View view) {
        // The export file is written to the app's files directory under the playlist title with a
        // .wbtpl extension, and it is replaced on each export.
        String filePath = getFilesDir()+"/"+playlistTitle+".wbtpl";
        File fileForSharing = new File(filePath);
        List<Map<String, Object>> dicAudioItems = new ArrayList<Map<String,Object>>();
        // Share text; each song that matches the catalogue is appended to it below.
        String strDesc = "Here\u2019s the Worship Backing Tracks Playlist for " +playlistTitle+". Check the links below or download and subscribe to Worship Backing Tracks to import this list and hear them on your device. \n iOS & Mac - http://ios-app.example \n Android - http://android-app.example\n\n";

        for(int i = 0;i<jsonArr.length();i++) {
            try {
                JSONObject songJson = jsonArr.getJSONObject(i);
                Map<String, Object> songItem = new HashMap<String,Object>();

                // getJSONArray throws when a key is missing, so a song without any of these arrays
                // is skipped by the catch below and left out of the export.
                JSONArray volume = songJson.getJSONArray("volume");
                JSONArray pan = songJson.getJSONArray("pan");
                JSONArray solo = songJson.getJSONArray("solo");
                JSONArray mute = songJson.getJSONArray("mute");

                ArrayList<String> arrVolume = new ArrayList<String>();
                ArrayList<String> arrPan = new ArrayList<String>();
                ArrayList<String> arrSolo = new ArrayList<String>();
                ArrayList<Boolean> arrMute = new ArrayList<Boolean>();

                if(volume!=null) {
                    // pan and solo are read at the same indices as volume, so they need at least
                    // as many entries as volume.
                    for (int j = 0; j < volume.length(); j++) {
                        arrVolume.add(volume.getString(j));
                        arrPan.add(pan.getString(j));
                        arrSolo.add(solo.getString(j));
                    }
                }

                if(mute!=null) {
                    for (int j = 0; j < mute.length(); j++) {
                        // Mute values are stored as strings; "0" becomes false and anything else
                        // becomes true, so "1" exports as true.
                        if(mute.getString(j).equals("0")) {
                            arrMute.add(false);
                        }
                        else {
                            arrMute.add(true);
                        }
                    }
                }

                // The keys written here, such as "Name" in place of "title", are the ones the
                // exported plist carries.
                songItem.put("pitch",songJson.getString("pitch"));
                songItem.put("mute",arrMute);
                songItem.put("solo",arrSolo);
                songItem.put("volume",arrVolume);
                songItem.put("pan",arrPan);
                songItem.put("position",songJson.getString("position"));
                songItem.put("Name",songJson.getString("title"));
                songItem.put("speed",songJson.getString("speed"));
                songItem.put("folder",songJson.getString("folder"));

                dicAudioItems.add(songItem);

                // Only the first catalogue song whose name matches the title exactly adds its
                // links, and songs with no match add none.
                for(int j=0;j<Global.getInstance().songList.size();j++) {
                    Song song = Global.getInstance().songList.get(j);
                    if(songJson.getString("title").equals(song.name)) {
                        strDesc+="\n";
                        strDesc+=song.name+"\nOriginal Song "+song.videoUrl+"\nBacking Track: "+song.previewUrl+"\n";
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The plist has to be written first, because the share is only offered when the file
            // exists afterwards.
            Plist.storeObject(dicAudioItems,filePath);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (fileForSharing.exists()) {
                shareIntent.setType("application/wbtpl");
                // The file is shared through a FileProvider whose authority is the package name
                // plus ".provider", which gives receiving apps a content URI in place of a private
                // file path.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", fileForSharing));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, playlistTitle + " Playlist");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strDesc);

                startActivity(Intent.createChooser(shareIntent, "Share File"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the default flags with auto-play set to "yes" for each playlist in the master array,
     * and writes them to disk.
     */
    private void createAutoPlayDefaultSetting() {
        jsonAutoPlayData = new JSONObject();
        for (int i = 0; i <= jsonMasterArr.length(); i++) {
            String title = "";
            try {
                JSONObject objKey = jsonMasterArr.getJSONObject(i);
                // Each playlist object has a single key, so the last key read is its title.
                Iterator<?> keys = objKey.keys();

                while (keys.hasNext()) {
                    title = (String) keys.next();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An entry that fails to read leaves title empty and gets no flag.
            if (title.length() > 0) {
                try {
                    jsonAutoPlayData.put(title, "yes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        saveAutoPlayData(jsonAutoPlayData);
    }
    /**
     * Loads the auto-play flags into jsonAutoPlayData, and falls back to defaults only while no
     * flags are held in memory.
     */
    private void getAutoPlayDataFromFile() {
        try {
            File autoPlayFile = new File(getFilesDir().getPath()+"/"+fileNameAutoPlay);
            FileInputStream fis = new FileInputStream(autoPlayFile);
            // available() is taken as the full length of a local file, so the whole file is read
            // in one call.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            String myData = new String(buffer);
            try {
                jsonAutoPlayData = new JSONObject(myData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If parsing fails, earlier flags held in memory are kept; defaults are built only
            // when there were none.
            if(jsonAutoPlayData==null) {
                createAutoPlayDefaultSetting();
            }

        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            if(jsonAutoPlayData==null) {
                createAutoPlayDefaultSetting();
            }
        }
    }

    /**
     * Changes one playlist's flag and writes the whole object back to disk at once.
     */
    private void setPlaylistSettingForPlaylist(String playlistName,String status) {
        try {
            jsonAutoPlayData.put(playlistName, status);
            saveAutoPlayData(jsonAutoPlayData);
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rereads the file on each call, so it reflects the latest saved toggle. A title with no entry
     * makes getString throw, and the result then stays at the default "yes".
     */
    private String getPlaylistSettingForPlaylist(String playlistName) {

        String setting = "yes";
        try {
            getAutoPlayDataFromFile();
            setting = jsonAutoPlayData.getString(playlistName);
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
        return setting;
    }
    private void saveAutoPlayData(JSONObject data) {
        String text = data.toString();
        try {
            // FileWriter truncates the file, so each save replaces the earlier contents.
            FileWriter file = new FileWriter(getFilesDir().getPath()+"/"+fileNameAutoPlay);
            file.write(text);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }
    /**
     * Replaces the static jsonArr with the file's contents; if reading or parsing fails, the array
     * held before is kept.
     */
    public void getDataFromFile() {
        try {
            File playlistFile = new File(getFilesDir().getPath()+"/"+fileName);
            FileInputStream fis = new FileInputStream(playlistFile);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            String myData = new String(buffer);
            try {
                jsonArr = new JSONArray(myData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        }
    }
    /**
     * Inserts obj at dropPosition by copying each later element one slot to the right, starting
     * from the end. For [A,B,C] with dropPosition 1, the loop writes C to index 3 and B to index
     * 2, then X goes to index 1, giving [A,X,B,C]. A dropPosition equal to the length just
     * appends.
     */
    public void addToPos(int dropPosition, JSONObject obj, JSONArray jArray) throws JSONException {

        for (int i=jArray.length(); i>dropPosition; i--) {
            jArray.put(i, jArray.get(i-1));
        }

        jArray.put(dropPosition, obj);
    }
    /**
     * Returns the index in whichever song list is active, the filtered one during a search or else
     * the full list, with '*' removed from both names before comparing. It returns -1 when there
     * is no match.
     */
    public int findIndexOfSong(String songName) {
        int i=0;
        songName = songName.replace("*","");
        ArrayList<Song> list = Global.getInstance().isSearchFiltered ? Global.getInstance().filteredSongs : Global.getInstance().songList;
        for(Song str:list) {
            if(str.name.replace("*","").equals(songName)){
                return i;
            }
            i++;
        }
        return -1;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the splash screen has initialised the app, this screen sends the user back there
        // and stops before any layout or data is set up.
        if(!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_detailplaylist);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        // Tablets are fixed to landscape and phones to portrait.
        if(Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(playlistTitle);
        final ToggleButton button = findViewById(R.id.toggleButtonAutoPlay);

        // A failed auto-play lookup is ignored, which leaves the toggle as the layout set it.
        try {
            if (getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        catch(NullPointerException ee) {

        }
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same jsonArr object that the drag and delete code changes, so it
        // sees those edits without being handed a new array.
        adapterRecycle = new PlanetAdapter(this,jsonArr,jsonMasterArr);
        recyclerView.setAdapter(adapterRecycle);
        // Drag runs on long press in every direction; swipe is turned off, so onSwiped is never
        // used.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
            @Override
            public int getMovementFlags(RecyclerView recyclerView,  RecyclerView.ViewHolder viewHolder)
            {
                // These flags replace the ones given to the constructor: drag in four directions
                // and no swipe.
                return makeMovementFlags(ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (dragFrom == -1) {
                    dragFrom = fromPosition;
                }
                dragTo = toPosition;
                adapterRecycle.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            // Moves the data to match the finished drag. From 0 to 2 in [A,B,C], remove gives
            // [B,C] and addToPos(2) gives [B,C,A], the same order the rows show.
            private void reallyMoved(int from, int to) {
                try {
                    JSONObject obj = jsonArr.getJSONObject(from);
                    // JSONArray.remove exists only from API 19, so on older devices the rows move
                    // but the data keeps its order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        jsonArr.remove(from);
                        addToPos(to, obj, jsonArr);
                        changePositionOfSongs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void clearView(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Apply the move to the data only once the drag gesture ends
                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                    reallyMoved(dragFrom, dragTo);
                }

                // Reset after every drag, moved or not, so the next drag starts with a fresh
                // origin.
                dragTo = -1;
                dragFrom = -1;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        Button buttonAdd = findViewById(R.id.button2);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Adding songs needs the main activity's preferences and a stored purchase flag of
                // "yes"; in any other case the tap does nothing.
                if(cntx==null) {
                    return;
                }
                SharedPreferences prefs = cntx.getSharedPreferences("purchase", MODE_PRIVATE);

                String strPurchase = prefs.getString("ispurchased","");
                String prod = strPurchase.toString();

                if(prod.equals("yes")) {
                    // The add screen gets the very same arrays, so songs it adds land in this
                    // playlist's data.
                    AddAudioPlaylistActivity.jsonMasterArr = jsonMasterArr;
                    AddAudioPlaylistActivity.jsonArr = jsonArr;

                    Intent i = new Intent(DetailPlaylistActivity.this, AddAudioPlaylistActivity.class);
                    startActivity(i);
                }
            }
        });

        final Button buttonEdit = findViewById(R.id.buttonedit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebinding every row shows or hides the drag handles; long-press dragging works
                // either way.
                isEdit = !isEdit;
                if (isEdit) {
                    buttonEdit.setText("Done");
                }
                else {
                    buttonEdit.setText("Edit");
                }
                adapterRecycle.notifyDataSetChanged();
            }
        });
    }
    /**
     * Click handler for the auto-play toggle; it writes "yes" or "no" for the current playlist
     * right away.
     */
    public void onOffAutoPlayClicked(View v) {

        boolean on = ((ToggleButton)v).isChecked();

        if (on) {
            setPlaylistSettingForPlaylist(playlistTitle,"yes");
        } else {
            setPlaylistSettingForPlaylist(playlistTitle,"no");
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on return so changes made to the shared jsonArr while another screen was on top
        // show up.
        adapterRecycle.notifyDataSetChanged();
    }
    /**
     * Confirmation dialog: "Yes" closes this screen and "No" only closes the dialog.
     */
    public void purchaseAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Subscribe $9.99 per month?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Binds jsonArr entries to rows that show a short title, a delete button and a drag handle,
     * and starts playback when a row is tapped.
     */
    public class PlanetAdapter extends RecyclerView.Adapter<PlanetAdapter.PlanetViewHolder> {

        private final JSONArray jsonArray;
        private final JSONArray masterjsonArray;
        private final DetailPlaylistActivity activity;
        private PlanetAdapter(final DetailPlaylistActivity activity,JSONArray jArray,JSONArray masterjArray) {

            this.jsonArray = jArray;
            this.masterjsonArray = masterjArray;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // A null array shows an empty list.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public void onBindViewHolder(final PlanetViewHolder holder, final int position) {
            // optJSONObject gives null for an index out of range or an entry that is not an
            // object.
            final JSONObject jsonObject = jsonArray == null ? null : jsonArray.optJSONObject(position);

            String name = null;
            try {
                name = jsonObject.getString("title");
                // The display name drops ".mp3" and keeps the text up to the first ")": "Song (Key
                // G) live.mp3" shows as "Song (Key G)".
                name = name.replace(".mp3","");
                String[] parts = name.split("\\)");
                holder.text.setText(parts[0]+")");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(isEdit) {
                holder.imgDrag.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgDrag.setVisibility(View.GONE);
            }

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(DetailPlaylistActivity.this)
                            .setTitle("Delete")
                            .setMessage("Do you want to Delete?")
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletion also depends on JSONArray.remove from API 19; on
                                    // older devices the dialog just closes.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // The position is read when the dialog is confirmed, not
                                        // when the row was bound, so it is still right if rows
                                        // have moved since.
                                        jsonArr.remove(holder.getAdapterPosition());
                                        notifyDataSetChanged();
                                        // The master array is what gets written to the playlist
                                        // file.
                                        activity.saveData(masterjsonArray);
                                    }

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
        }

        @Override
        public PlanetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_playlistdetail,
                            parent, false);
            return new PlanetViewHolder(view);
        }

        /**
         * Row view; tapping anywhere on the row goes to onClick below.
         */
        public class PlanetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView text;
            protected Button button;
            protected ImageView imgDrag;

            public PlanetViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                button = itemView.findViewById(R.id.button6);
                text = itemView.findViewById(R.id.text);
                imgDrag = itemView.findViewById(R.id.imageView8);
            }

            @Override
            public void onClick(View v) {

                // Taps within 2000 ms of the last accepted tap are ignored, which stops a double
                // tap from starting the player twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                final int adapterPosition = this.getAdapterPosition();
                // Index of the tapped song in this playlist, kept in Global.
                Global.getInstance().selectedSongIndexPlayList = adapterPosition;
                JSONObject obj = null;
                try {
                    obj = jsonArr.getJSONObject(adapterPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The string "null" stands in for a missing name so findIndexOfSong can call
                // replace on it without failing.
                if(null == Global.getInstance().playingSongName) {
                    Global.getInstance().playingSongName = "null";
                }

                try {
                    // Same song as the one playing, while in playlist mode: the player is reopened
                    // with the song as it stands, and song.plist is not reloaded.
                    if(findIndexOfSong(obj.getString("title")) == findIndexOfSong(Global.getInstance().playingSongName) && Global.getInstance().isPlaylist) {
                        Global.getInstance().isNewSong = false;
                        Global.getInstance().isPlaylist = true;
                        Global.objMainActivity.setDataInMiniPlayer(obj.getString("title"),getBitmapSongImageFromSongTitle(obj.getString("title")));
                        if(Global.getInstance().isDeviceTablet) {
                            try {
                                PlayTabletActivity.strFolder = obj.getString("folder");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (Global.objPlayTabletActivity != null) {
                                // Tells an existing tablet player not to run its position check on
                                // this resume.
                                Global.objPlayTabletActivity.shouldCheckPosCall = false;
                            }
                            // The player activities read the song, both arrays and the auto-play
                            // choice from their static fields, so these are set before
                            // startActivity.
                            PlayTabletActivity.objSong = obj;
                            PlayTabletActivity.jsonMasterArr = jsonMasterArr;
                            PlayTabletActivity.jsonArr = jsonArr;

                            if (getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
                                PlayTabletActivity.isAutoPlayAllowed = true;
                            } else {
                                PlayTabletActivity.isAutoPlayAllowed = false;
                            }

                            Intent i = new Intent(DetailPlaylistActivity.this, PlayTabletActivity.class);
                            startActivity(i);
                        }
                        else {
                            try {
                                PlayActivity.strFolder = obj.getString("folder");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (Global.objPlayActivity != null) {
                                Global.objPlayActivity.shouldCheckPosCall = false;
                            }
                            PlayActivity.objSong = obj;
                            PlayActivity.jsonMasterArr = jsonMasterArr;
                            PlayActivity.jsonArr = jsonArr;

                            if (getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
                                PlayActivity.isAutoPlayAllowed = true;
                            } else {
                                PlayActivity.isAutoPlayAllowed = false;
                            }
                            Intent i = new Intent(DetailPlaylistActivity.this, PlayActivity.class);
                            startActivity(i);
                        }
                    }
                    else {
                        // A different song: flags it as new and updates the mini player, then
                        // loads its plist before opening the player.
                        Global.willLoadNewSong = true;
                        Global.getInstance().isNewSong = true;
                        Global.objMainActivity.setDataInMiniPlayer(obj.getString("title"),getBitmapSongImageFromSongTitle(obj.getString("title")));
                        Global.getInstance().playingSongName = obj.getString("title");
                        Global.getInstance().selectedSongName =obj.getString("title");
                        String folderName = "";
                        try {
                            folderName = obj.getString("folder");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Song data lives in files/Songs/<folder>/song.plist; an empty folder name
                        // falls back to files/Songs/song.plist.
                        File inputFile = new File(getApplicationContext().getFilesDir() + "/Songs/",folderName+"/song.plist");
                        try {
                            Map<String,Object> plist = Plist.load(inputFile);
                            Global.getInstance().dicPlaylistSong = plist;
                            Global.getInstance().arrSection = (ArrayList<String>) plist.get("Sections");
                            // Lyrics are optional; a song without them gets an empty list so later
                            // code never finds null there.
                            if(plist.get("Lyrics")!= null) {
                                Global.getInstance().arrLyrics = (ArrayList<String>) plist.get("Lyrics");
                            }
                            else {
                                Global.getInstance().arrLyrics = new ArrayList<String>();
                            }
                            Global.getInstance().arTracks = (ArrayList<Map<String, String >>) plist.get("Tracks");
                            Global.getInstance().selectedSongFolder = folderName;
                            File dir = new File(getApplicationContext().getFilesDir() + "/Songs/",folderName);
                            // Crossfade is on unless the plist holds Boolean false, so a missing
                            // key turns it on.
                            Global.getInstance().isCrossfade = !Boolean.FALSE.equals(plist.get("Crossfade Sections?"));
                            dir.listFiles();
                            // The two arrays have one slot per track, filled in track order with
                            // the file name and the pitch-shift value as a string.
                            Global.getInstance().strSongs = new String[Global.getInstance().arTracks.size()];
                            Global.getInstance().strSongsPitch = new String[Global.getInstance().arTracks.size()];
                            for(int i = 0;i<Global.getInstance().arTracks.size();i++) {
                                Map<String,String> mapItem = Global.getInstance().arTracks.get(i);
                                Global.getInstance().strSongsPitch[i] = String.valueOf(mapItem.get("PitchShiftable"));
                                Global.getInstance().strSongs[i] = mapItem.get("FileName");
                                // The song path is the same for every track, so it is set once, on
                                // the first one.
                                if(i==0){
                                    Global.getInstance().selectedSongPath = getApplicationContext().getFilesDir()+"/Songs/"+folderName;
                                }
                            }

                            Global.getInstance().isNewSong = true;
                            Global.getInstance().isPlaylist = true;

                            if(Global.getInstance().isDeviceTablet) {
                                PlayTabletActivity.strFolder = obj.getString("folder");
                                PlayTabletActivity.objSong = obj;
                                PlayTabletActivity.jsonMasterArr = jsonMasterArr;
                                PlayTabletActivity.jsonArr = jsonArr;

                                if (getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
                                    PlayTabletActivity.isAutoPlayAllowed = true;
                                } else {
                                    PlayTabletActivity.isAutoPlayAllowed = false;
                                }

                                Intent i = new Intent(DetailPlaylistActivity.this, PlayTabletActivity.class);
                                startActivity(i);
                            }
                            else {
                                PlayActivity.strFolder = obj.getString("folder");
                                PlayActivity.objSong = obj;
                                PlayActivity.jsonMasterArr = jsonMasterArr;
                                PlayActivity.jsonArr = jsonArr;

                                if (getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
                                    PlayActivity.isAutoPlayAllowed = true;
                                } else {
                                    PlayActivity.isAutoPlayAllowed = false;
                                }

                                Intent i = new Intent(DetailPlaylistActivity.this, PlayActivity.class);
                                startActivity(i);
                            }
                            System.out.println(plist.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds the first catalogue song whose name equals the title exactly and decodes
     * files/Images/<video id>.jpg. It returns null when no song matches or the image can't be
     * read.
     */
    public Bitmap getBitmapSongImageFromSongTitle(String songName) {
        Song songObj = null;
        for(int i=0;i<Global.getInstance().songList.size();i++) {
            songObj = Global.getInstance().songList.get(i);
            if(songName.equals(songObj.name)) {
                File dir = new File(this.getFilesDir()+"/Images");
                File bitmapFile = new File(dir,getVideoId(songObj.videoUrl)+".jpg");
                Bitmap bitmap = null;
                try (FileInputStream in = new FileInputStream(bitmapFile)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }
        }
        return null;
    }
    /**
     * Writes the given array as the whole contents of the playlist file; callers pass the master
     * array, or jsonArr when a playlist is added.
     */
    public void saveData(JSONArray jsonMainObj) {
        String text = jsonMainObj.toString();
        try {
            FileWriter file = new FileWriter(getFilesDir().getPath()+"/"+fileName);
            file.write(text);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }
}
