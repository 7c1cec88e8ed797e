/*
 * Shows one playlist's songs in a RecyclerView through the inner PlanetAdapter, reading the song
 * list from the static jsonArr and the name from the static playlistTitle. Callers set those
 * statics and then call initData to refresh the title and the rows. The constructor inflates the
 * layout, wires the buttons and drag-to-reorder, and registers a local receiver for
 * "DownloadProgressBar" broadcasts, which onDetachedFromWindow removes again. Tapping a row either
 * queues a song that is not on disk for download, or loads its song.plist into Global and starts
 * PlayActivity or PlayTabletActivity, passing the playlist through their static fields. Reorder
 * and delete edit jsonArr in place and then call PlaylistManager.savePlaylistInfo.
 */
package com.fennotro.wbt;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xmlwise.Plist;
import com.fennotro.wbt.pad.PlaylistSettingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPlaylistView extends RelativeLayout {

	LayoutInflater mInflater;
	View view;
	/**
	 * Static, so it holds the context of the most recently constructed view. Row clicks cast it to
	 * MainActivity, so playback needs that context to be a MainActivity.
	 */
	public static Context cntx;
	TextView txttitle;
	/**
	 * Each element is a song object with title, folder, pitch, speed, position and the per-track
	 * arrays volume, pan, solo and mute. The same array object is handed to
	 * AddAudioPlaylistActivity and the play activities, so their edits show up here.
	 */
	public static JSONArray jsonArr;
	/**
	 * Set by a row tap to the tapped title; selectCurrentPlayingSong searches for it to replay
	 * that tap.
	 */
	public String strSelectedSongName="";
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private PlanetAdapter adapterRecycle;
	/**
	 * Used as the shown title, the export file name and the key for every PlaylistManager lookup
	 * and setting.
	 */
	public static String playlistTitle="";
	/**
	 * Progress bar of the row currently shown as downloading, captured in onBindViewHolder so the
	 * broadcast receiver can push progress into it.
	 */
	ProgressBar progressBar;
	boolean isEdit=false;
	/**
	 * -1 means no drag is in progress; onMove keeps the first source and the latest target, and
	 * clearView commits the move once and resets both.
	 */
	int dragFrom = -1;
	int dragTo = -1;
	/**
	 * Shared by every row holder, so one accepted tap on any row blocks taps on all rows for 2000
	 * ms.
	 */
	private long mLastClickTime = 0;
	public DetailPlaylistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		// cntx must be set before initControllers, which builds the LinearLayoutManager and the
		// adapter's listeners with it.
		cntx=context;
		// Inflate the layout and get a reference to it.
		view = mInflater.inflate(R.layout.activity_detailplaylist,this,true);
		initControllers();
		// Paired with the unregister call in onDetachedFromWindow; status and progress arrive
		// through mMessageReceiver.
		LocalBroadcastManager.getInstance(cntx).registerReceiver(mMessageReceiver, new IntentFilter("DownloadProgressBar"));
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(cntx).unregisterReceiver(mMessageReceiver);
	}
	//Initialise All variables and controllers
	public void initControllers()
	{
		txttitle=findViewById(R.id.textViewTitle);
		Button buttonsShare = findViewById(R.id.buttonShare);
		buttonsShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exportPlaylist(v);
			}
		});

		recyclerView=findViewById(R.id.recycler_view);

		layoutManager = new LinearLayoutManager(cntx);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter takes jsonArr as it is now, which may be null; getItemCount then reports 0
		// rows until initData hands over the array.
		adapterRecycle = new PlanetAdapter(this,jsonArr);
		recyclerView.setAdapter(adapterRecycle);
		ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
				new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
						ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

					//defines the enabled move directions in each state (idle, swiping, dragging).
					@Override
					public int getMovementFlags(@NonNull RecyclerView recyclerView,
							@NonNull RecyclerView.ViewHolder viewHolder) {
						// Drag in all four directions with swipe flags 0, so onSwiped is never
						// reached; these flags replace the ones given to the constructor.
						final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
						final int swipeFlags = 0;
						return makeMovementFlags(dragFlags, swipeFlags);
					}

					@Override
					public boolean onMove(@NonNull RecyclerView recyclerView,
										  @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
						// Only the on-screen order changes here; jsonArr is left alone until the
						// drag ends. Dragging row 0 past rows 1 and 2 gives onMove(0,1) then
						// onMove(1,2), so dragFrom stays 0 and dragTo ends as 2.
						int fromPosition = viewHolder.getAdapterPosition();
						int toPosition = target.getAdapterPosition();
						if (dragFrom == -1) {
							dragFrom =  fromPosition;
						}
						dragTo = toPosition;

						adapterRecycle.notifyItemMoved(fromPosition, toPosition);
						return true;// true if moved, false otherwise
					}
					@Override
					public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
					}
					@Override
					public boolean isLongPressDragEnabled() {
						return true;
					}
					@Override
					public boolean isItemViewSwipeEnabled() {
						return false;
					}

					// Takes the element out at from and reinserts it at to, then renumbers
					// positions and saves. For [A,B,C,D] with from 0 and to 2, removal gives
					// [B,C,D] and insertion gives [B,C,A,D]. Failures are only logged.
					private void reallyMoved(int from, int to) {
						try {
							JSONObject first = jsonArr.getJSONObject(from);
							jsonArr.remove(from);
							addToPos(to,first,jsonArr);
							changePositionOfSongs();

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
						super.clearView(recyclerView, viewHolder);

						// A drag that ends where it started has dragFrom equal to dragTo and
						// commits nothing.
						if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
							reallyMoved(dragFrom, dragTo);
						}

						dragTo = -1;
						dragFrom = -1;
					}
				};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);


		ImageButton button2 = findViewById(R.id.button2);
		button2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		if(cntx==null){
			return;
		}
		// Opens the add-songs screen only when the "purchase" preferences hold "ispurchased" equal
		// to "yes"; otherwise the tap does nothing.
		SharedPreferences prefBackgroundMusic=cntx.getSharedPreferences("purchase", 0);
		String check = prefBackgroundMusic.getString("ispurchased", "").toString();
			if(check.equals("yes"))
			{
				// The array is passed by reference, so songs added on that screen land in this
				// playlist's jsonArr.
				AddAudioPlaylistActivity.jsonArr = jsonArr;
				AddAudioPlaylistActivity.playlistTitle = playlistTitle;
				Intent intentLyricsMaker=new Intent(cntx,AddAudioPlaylistActivity.class);
				cntx.startActivity(intentLyricsMaker);
			}
		}
	});
		final ImageButton buttonedit=findViewById(R.id.buttonedit);
		buttonedit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Flips edit mode and rebinds every row so the drag handles appear or disappear.
				// Long-press drag works whether or not edit mode is on.
				isEdit = !isEdit;
				if(isEdit)
					buttonedit.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
				else
					buttonedit.setImageResource(android.R.drawable.ic_menu_edit);

				adapterRecycle.notifyDataSetChanged();
			}
		});
		
		ImageButton btnPlaylistSettings = findViewById(R.id.buttonSettings);
		btnPlaylistSettings.setOnClickListener(v -> {
			
			Intent settingsIntent = new Intent(cntx, PlaylistSettingActivity.class);
			// The settings screen receives the playlist name in the "playlistName" extra.
			settingsIntent.putExtra("playlistName", playlistTitle);
			cntx.startActivity(settingsIntent);
		});
	}

	/**
	 * Call this after setting playlistTitle and jsonArr; it gives the adapter the current array,
	 * since the adapter keeps its own reference.
	 */
	public void initData() {
		txttitle.setText(playlistTitle);
		adapterRecycle.jsonArray = jsonArr;
		adapterRecycle.notifyDataSetChanged();
	}

	/**
	 * Builds one map per song, renaming "title" to "Name" and turning mute strings into booleans,
	 * where "0" becomes false and anything else true. Pan and solo are padded to the length of
	 * volume with "0": volume ["1","0.5"] and pan ["0"] give pans ["0","0"]. A song missing
	 * volume, pan, solo, mute, pitch, title, speed or folder throws JSONException and is left out,
	 * while the loop goes on with the rest.
	 */
	public void exportPlaylist(View sender)
	{
		String strFilePath = cntx.getFilesDir()+"/" +playlistTitle  + ".wbtpl";
		File file = new File(strFilePath);
		List<Map<String, Object>> arrSongs = new ArrayList<Map<String, Object>>();
		// Starts the share message; each exported song that matches a catalogue entry by name adds
		// its name and two links.
		String shareText = "Here’s the Worship Backing Tracks Playlist for " + playlistTitle + ". Check the links below or download and subscribe to Worship Backing Tracks to import this list and hear them on your device. \n iOS & Mac - http://share.example/ios \n Android - http://share.example/android\n\n";

		// A null list returns before any file is written or any share sheet opens.
		if (jsonArr == null) {
			return;
		}

		for (int i=0;i<jsonArr.length();i++) {
			Map<String, Object> dic	= new HashMap<String, Object>();
			JSONObject jsonObject;
			JSONArray arrVolume;
			JSONArray arrPan;
			JSONArray arrSolo;
			JSONArray arrMute;
			try {
				jsonObject = jsonArr.getJSONObject(i);
				arrVolume = jsonObject.getJSONArray("volume");
				arrPan = jsonObject.getJSONArray("pan");
				arrSolo = jsonObject.getJSONArray("solo");
				arrMute = jsonObject.getJSONArray("mute");

				ArrayList<String> volumes = new ArrayList<String>();
				ArrayList<String> pans = new ArrayList<String>();
				ArrayList<String> solos = new ArrayList<String>();
				ArrayList<Boolean> mutes = new ArrayList<Boolean>();

				for (int j = 0; j < arrVolume.length();j++) {
					volumes.add(arrVolume.getString(j));
					pans.add(arrPan.optString(j, "0"));
					solos.add(arrSolo.optString(j, "0"));
				}
				for (int j = 0; j < arrMute.length();j++) {
					mutes.add(!"0".equals(arrMute.getString(j)));
				}


				dic.put("pitch", jsonObject.getString("pitch"));
				dic.put("mute", mutes);
				dic.put("solo", solos);
				dic.put("volume", volumes);
				dic.put("pan", pans);
				int pos=jsonObject.optInt("position",0);
				dic.put("position", pos);
				dic.put("Name", jsonObject.getString("title"));
				dic.put("speed", jsonObject.getString("speed"));
				dic.put("folder", jsonObject.getString("folder"));
				arrSongs.add(dic);

				// Only the first catalogue song whose name equals the title is appended, because
				// of the break.
				for(Song song : Global.getInstance().songList) {
					if(jsonObject.getString("title").equals(song.name)) {
						shareText += "\n" + song.name + "\nOriginal Song: " + song.videoUrl + "\nBacking Track: " + song.previewUrl +"\n";
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Every key of the stored playlist object except PlaylistName and Songs is copied into
		// PlaylistSetting.
		JSONObject obj = PlaylistManager.getInstance().getPlaylist(playlistTitle);

		Map<String, Object> playlistSetting = new HashMap<>();
		if(obj != null) {
			Iterator<String> iterator = obj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!"PlaylistName".equals(key) && !"Songs".equals(key)) {
					// other settings
					try {
						playlistSetting.put(key, obj.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}


		Map<String, Object> dicPlaylist = new HashMap<>();
		dicPlaylist.put("PlaylistName", playlistTitle);
		dicPlaylist.put("Songs", arrSongs);
		dicPlaylist.put("PlaylistSetting", playlistSetting);

		try {
			// Writes the plist as "<playlistTitle>.wbtpl" in the app files directory, then shares
			// it through FileProvider with authority packageName + ".provider", which has to match
			// the provider declared for the app. An IOException is only logged, and nothing is
			// shared.
			Plist.store(dicPlaylist, strFilePath);
			// The File object was made before the write; exists() checks the disk again after
			// Plist.store.
			if(file.exists()){
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/wbtpl");
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(cntx,cntx.getApplicationContext().getPackageName() + ".provider",file));
				share.putExtra(Intent.EXTRA_SUBJECT, playlistTitle +" Playlist");
				share.putExtra(Intent.EXTRA_TEXT, shareText);

				cntx.startActivity(Intent.createChooser(share, "Share File"));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Linear search of PlaylistManager's info array by PlaylistName. It returns that entry's
	 * IsAutoPlay, or "yes" when the key is absent, no entry matches or the array is null.
	 */
	private String getPlaylistSettingForPlaylist(String playlistName) {
		JSONArray playlistInfo = PlaylistManager.getInstance().getPlaylistInfo();
		if (playlistInfo != null) {
			for (int i = 0; i < playlistInfo.length(); i++) {
				JSONObject playlistItem = playlistInfo.optJSONObject(i);
				if (playlistItem != null) {
					String name = playlistItem.optString("PlaylistName");
					if (playlistName.equals(name)) {
						return playlistItem.optString("IsAutoPlay","yes");
					}
				}
			}
		}		return "yes";
	}

	/**
	 * Updates only the first entry whose PlaylistName matches, stamping ModifiedDate in
	 * yyyy-MM-dd'T'HH:mm:ssZ with the US locale so the digits stay ASCII, then saves. When nothing
	 * matches, nothing is written or saved.
	 */
	private void setPlaylistSettingForPlaylist(String playlistName, String setting) {
		JSONArray playlistInfo = PlaylistManager.getInstance().getPlaylistInfo();
		if (playlistInfo != null) {
			for (int i = 0; i < playlistInfo.length(); i++) {
				JSONObject playlistItem = playlistInfo.optJSONObject(i);
				if (playlistItem != null) {
					String name = playlistItem.optString("PlaylistName");
					if (playlistName.equals(name)) {
						try {
							playlistItem.put("IsAutoPlay", setting);
							String modifiedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
							playlistItem.put("ModifiedDate", modifiedDate);
							PlaylistManager.getInstance().savePlaylistInfo();
						} catch (JSONException e) {
							Log.e("PlaylistFragment", "Error setting playlist autoPlay", e);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Shifts elements one step right, from the end down to pos, then writes obj at pos. For
	 * [B,C,D] and pos 2: i=3 puts D at 3, giving [B,C,D,D], the loop stops at i=2, and put(2,A)
	 * gives [B,C,A,D]. When pos equals the length, obj is appended.
	 */
	public void addToPos(int pos, JSONObject obj,JSONArray myArray) throws JSONException
	{
		int range =myArray.length();
		for(int i=range;i>pos;i--)
		{
			myArray.put(i, myArray.get(i-1));
		}
		myArray.put(pos, obj);
	}
	//Reposition all songs from jsonArray
	public void changePositionOfSongs()
	{
		if(jsonArr==null)
			return;
		for(int i=0;i<jsonArr.length();i++)
		{
			JSONObject jsonObject;
			try {
				jsonObject = jsonArr.getJSONObject(i);
				jsonObject.put("position",i);
			} catch (JSONException e1) {
				 
				e1.printStackTrace();
			}
		}
		if(PlaylistManager.getInstance().jsonPlaylistInfoArr!=null)
		{
			PlaylistManager.getInstance().savePlaylistInfo();
		}
	}
	/**
	 * Strips every '*' from both names before comparing. It searches filteredSongs while a search
	 * filter is active, otherwise songList, and returns the index in that list or -1.
	 */
	public int findIndexOfSong(String strSongName)
	{

		strSongName=strSongName.replace("*","");
		int i=0;
		ArrayList<Song> songs = Global.getInstance().isSearchFiltered ? Global.getInstance().filteredSongs : Global.getInstance().songList;
		for(Song song: songs)
		{
			if(song.name.replace("*","").equals(strSongName))
				return i;
			i++;
		}
		return -1;
	}
	/**
	 * Rebinding refreshes each row's downloaded colour and its download label.
	 */
	public void onResume()
	{
		adapterRecycle.notifyDataSetChanged();
	}
	/**
	 * Makes sure volume, pan, solo and mute arrays exist. Only when volume is empty does it append
	 * one entry per track: volume "1", pan "0", solo "0", and mute "1" when the track's Mute reads
	 * "true". Three tracks with only the second muted give volume [1,1,1] and mute [0,1,0].
	 * String.valueOf turns a missing Mute into "null" and a Boolean into "true" or "false", so
	 * either form works.
	 */
	public void checkIfDataMissing(JSONObject objPli, ArrayList<Map<String, String>> arrTracks)
	{
		JSONArray arrVolume = null;
		try {
			if (!objPli.has("volume")) objPli.put("volume", new JSONArray());
			arrVolume = objPli.getJSONArray("volume");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(arrVolume==null||arrVolume.length()==0)
		{
			JSONArray arrPan = null;
			try {
				if (!objPli.has("pan")) objPli.put("pan", new JSONArray());
				arrPan = objPli.getJSONArray("pan");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray arrSolo = null;
			try {
				if (!objPli.has("solo")) objPli.put("solo", new JSONArray());
				arrSolo = objPli.getJSONArray("solo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray arrMute = null;
			try {
				if (!objPli.has("mute")) objPli.put("mute", new JSONArray());
				arrMute = objPli.getJSONArray("mute");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int j=0;j<arrTracks.size();j++) {
				arrVolume.put("1");
				arrPan.put("0");
				arrSolo.put("0");
				String strisMute=String.valueOf(arrTracks.get(j).get("Mute"));
				if(strisMute.equals("true")) {
					arrMute.put("1");
				}else {
					arrMute.put("0");
				}
			}
			if(PlaylistManager.getInstance().jsonPlaylistInfoArr!=null)
			{
				PlaylistManager.getInstance().savePlaylistInfo();
			}
		}
	}
	/**
	 * Matches by exact name against Global's download queue.
	 */
	public boolean checkIfSongExistInQueue(Song song)
	{
		for(Song songSt : Global.getInstance().arrSongsDownloadQueue)
		{
			if(songSt.name.equals(song.name))
				return true;
		}
		return false;
	}
	/**
	 * With no network it shows a toast and stops. Otherwise it acts on the first catalogue song
	 * with exactly this name. While a download runs and the queue is non-empty, the song is queued
	 * once and marked waiting. If not, it becomes the downloading song and a new SongDownloadQueue
	 * task is started on its url. A name that is not found does nothing.
	 */
	public void addSongToDownload(String result)
	{
		if(Global.getInstance().isNetworkAvailable()==false)
		{
			if(Global.objMainActivity!=null)
			Toast.makeText(Global.objMainActivity, "No internet connection...", Toast.LENGTH_SHORT).show();
			return;
		}
		Log.d("waiting","waiting-1");
		for(Song s : Global.getInstance().songList)
		{
			if(result.equals(s.name))
			{
				Log.d("waiting","waiting0");
				if(Global.getInstance().isDownloading&&Global.getInstance().arrSongsDownloadQueue.size()!=0)
				{
					Log.d("waiting","waiting1");

					if(checkIfSongExistInQueue(s)==false)
					{
						Global.getInstance().addSongAndUpdateDownloadQueue(s);
						s.status = "Waiting....";

						adapterRecycle.notifyDataSetChanged();
						Global.getInstance().objDownloadFileAsync.refreshAllViews();
						Log.d("waiting","waiting2");
					}

				}else {
					Global.getInstance().addSongAndUpdateDownloadQueue(s);
					Global.getInstance().downloadingSongName = s.name;
					s.status = "Downloading....";

					Global.getInstance().objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(s).execute(s.url);
					adapterRecycle.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	/**
	 * Finds the catalogue song by exact name and decodes
	 * "<filesDir>/Images/<getVideoId(videoUrl)>.jpg". A missing file is logged and gives null, a
	 * url shorter than 11 characters gives null through the caught exception, and no match gives
	 * null.
	 */
	public Bitmap getBitmapSongImageFromSongTitle(String stringSongTitle)
	{
		int i=0;
		for(i=0;i<Global.getInstance().songList.size();i++)
		{
			Song song=Global.getInstance().songList.get(i);
			if(stringSongTitle.equals(song.name))
			{
				String videoUrl= song.videoUrl;
				File basedir=new File(cntx.getFilesDir()+"/Images");

				try
				{
					File img = new File(basedir,getVideoId(videoUrl)+".jpg");
					Bitmap bitmapSongImage = null;
					try (FileInputStream in = new FileInputStream(img)) {
						bitmapSongImage = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						 
						e.printStackTrace();

					}
					return bitmapSongImage;
				}catch(java.lang.StringIndexOutOfBoundsException ne)
				{
					ne.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * Returns the last 11 characters of url. A shorter url throws StringIndexOutOfBoundsException.
	 */
	public static String getVideoId(String url)
	{
		 
		return 	url.substring(url.length() -11);
	}


	/**
	 * The view must be a ToggleButton; checked stores "yes" and unchecked stores "no" as the
	 * playlist's IsAutoPlay.
	 */
	public void onOffAutoPlayClicked(View view)
	{
		boolean checked = ((ToggleButton) view).isChecked();
		if(checked)
		{
			setPlaylistSettingForPlaylist(playlistTitle, "yes");
		}else {
			setPlaylistSettingForPlaylist(playlistTitle, "no");
		}
	}
	/**
	 * Clicks the first row whose title equals strSelectedSongName, which runs
	 * PlanetViewHolder.onClick, including its 2000 ms guard. A row with no laid-out holder makes
	 * findViewHolderForAdapterPosition return null, and the caught NullPointerException turns that
	 * into a no-op.
	 */
	public void selectCurrentPlayingSong()
	{
		if(jsonArr==null)
			return;
		try
		{
			for(int i=0;i<jsonArr.length();i++)
			{
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArr.getJSONObject(i);
				} catch (JSONException e) {
					 
					e.printStackTrace();
				}
				try {
					if(jsonObject!=null) {
						if (jsonObject.getString("title").equals(strSelectedSongName)) {
							recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}catch(NullPointerException ne)
		{
			 
		}
	}
	/**
	 * Expects a "status" extra. "started" and "finished" rebind all rows. Any other status sets
	 * the captured bar to the "progress" extra (default 100) against the maximum of 10000 set in
	 * onBindViewHolder.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			{
				String status  = intent.getStringExtra("status");

				if(!status.equals("finished") && !status.equals("started")){
					int progressBarValue = intent.getIntExtra("progress",100);
					if(progressBar != null)
						progressBar.setProgress(progressBarValue);
				}
				else{
				     adapterRecycle.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * An inner class, so it reads the outer view's isEdit, progressBar, cntx and jsonArr. It binds
	 * rows from its own jsonArray reference, but clicks and deletes act on the static jsonArr.
	 */
	public class PlanetAdapter extends RecyclerView.Adapter<PlanetAdapter
			.PlanetViewHolder> {
		private  JSONArray jsonArray;
		private  DetailPlaylistView  activity;


		private PlanetAdapter(DetailPlaylistView  activity,
							  JSONArray jsonArray) {
			this.jsonArray = jsonArray;
			this.activity = activity;

		}

		@Override
		public PlanetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_playlistdetail, parent, false);

			return new PlanetViewHolder(view);

		}

		@Override
	    public void onBindViewHolder(PlanetViewHolder holder, final int pos) {
			String strTitle = "";
			JSONObject objSong = jsonArray == null ? null : jsonArray.optJSONObject(pos);
			try {
				strTitle=objSong.getString("title");

				strTitle=strTitle.replace(".mp3","");
				holder.text.setText(strTitle);

				// pitch is stored as a string holding an integer offset into
				// Global.arrPitchString, for example "2" or "-1".
				holder.text.setText(getChangedPitchStringOfSong(strTitle, Integer.valueOf(objSong.getString("pitch"))));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			String strFolder = "";
			try {
				strFolder = objSong.getString("folder");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			File f = new File(cntx.getApplicationContext().getFilesDir()+"/Songs/", strFolder + "/song.plist");
			if(f.exists())
			{
				holder.text.setTextColor(Color.BLACK);
			}else
			{
				holder.text.setTextColor(Color.GRAY);
			}
			if(isEdit)
				holder.imgDrag.setVisibility(View.VISIBLE);
			else
				holder.imgDrag.setVisibility(View.GONE);

			// Deletes the row at its position when Delete is confirmed, from the shared jsonArr,
			// then rebinds and saves. Any exception is swallowed.
			holder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(cntx)
							.setTitle("Delete")
							.setMessage("Do you want to Delete?")
							.setIcon(android.R.drawable.ic_menu_delete)
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										jsonArr.remove(holder.getAdapterPosition());
										notifyDataSetChanged();
										PlaylistManager.getInstance().savePlaylistInfo();
									} catch (Exception ex) {

									}
									dialog.dismiss();
								}})
							.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
				}
			});
			String strDownloadingSongName=Global.getInstance().downloadingSongName;
			String title = "";
			try {
				title = objSong.getString("title");

			} catch (JSONException e) {
				e.printStackTrace();
 			}
			// The downloading name is compared with strTitle, which has ".mp3" removed and the
			// pitch rewritten, while the queue checks below use the raw title.
			if(strDownloadingSongName.equals(strTitle)) {
				if(Global.getInstance().isDownloading)
				{
					{
						holder.textViewDownloading.setVisibility(View.VISIBLE);
						holder.textViewDownloading.setText("    Downloading.....");
						holder.mProgressBar.setVisibility(View.VISIBLE);
						holder.mProgressBar.setIndeterminate(false);
						// Determinate with a maximum of 10000; this holder's bar becomes the one
						// the receiver updates.
						holder.mProgressBar.setMax(10000);
						progressBar=holder.mProgressBar;
					}
				}
				else
				{
					if(checkIfSongExistInQueue(title))
					{
						holder.textViewDownloading.setVisibility(View.VISIBLE);
						holder.textViewDownloading.setText("    Waiting.....");
					}else {
						// INVISIBLE keeps the label's space in the row, while the bar is removed
						// with GONE.
						holder.textViewDownloading.setVisibility(View.INVISIBLE);
					}
					holder.mProgressBar.setVisibility(View.GONE);
				}
			}else
			{
				if(checkIfSongExistInQueue(title))
				{
					holder.textViewDownloading.setVisibility(View.VISIBLE);
					holder.textViewDownloading.setText("    Waiting.....");
				}else {
					holder.textViewDownloading.setVisibility(View.INVISIBLE);
				}
				holder.mProgressBar.setVisibility(View.GONE);
			}
		}
		/**
		 * Finds the key tag's index, adds pitchIndex and wraps once into range, then swaps "[old]"
		 * for "[new]" after first rewriting "[C#]" as "[Db]". With a 12-entry array, a tag at
		 * index 10 and a pitch of 3 give 13 - 12 = 1. A single wrap keeps the index in range only
		 * while the offset is smaller than the array length.
		 */
		public String getChangedPitchStringOfSong(String strSongName,float pitchIndex)
		{
			if(pitchIndex==0)
				return strSongName;

			try {
				int indexOfPitchSong = getIndexOfPitchSong(strSongName);
				if (indexOfPitchSong != -1) {
					int newIndex = (int) (indexOfPitchSong + pitchIndex);
					if (newIndex > Global.getInstance().arrPitchString.length - 1) {
						newIndex = newIndex - Global.getInstance().arrPitchString.length;
					}
					if (newIndex < 0) {
						newIndex = newIndex + Global.getInstance().arrPitchString.length;
					}
					String strSongPitch = Global.getInstance().arrPitchString[indexOfPitchSong];
					String strSongPitchNew = Global.getInstance().arrPitchString[newIndex];

					strSongName = strSongName.replace("[C#]", "[Db]").replace("[" + strSongPitch + "]", "[" + strSongPitchNew + "]");
				}
			} catch	(Exception ex) {

			}

			return strSongName;
		}
		/**
		 * Makes three passes: an exact "[X]" tag in array order, then "[C#" mapped to the index of
		 * "Db", then the "[%@-X" form. It returns -1 when none match, and on any exception.
		 */
		public int getIndexOfPitchSong(String strSongName)
		{
			try {
				int i = 0;
				for (String strSongPitch : Global.getInstance().arrPitchString) {
					if (strSongName.contains("[" + strSongPitch + "]")) {
						return i;
					}
					i++;
				}
				if (strSongName.contains("[C#")) {
					return java.util.Arrays.asList(Global.getInstance().arrPitchString).indexOf("Db");
				}
				i = 0;
				for (String strSongPitch : Global.getInstance().arrPitchString) {
					if (strSongName.contains("[%@-" + strSongPitch)) {
						return i;
					}
					i++;
				}
			} catch	(Exception ex) {

			}
			return -1;
		}
		public boolean checkIfSongExistInQueue(String songName)
		{
			for(Song songSt : Global.getInstance().arrSongsDownloadQueue)
			{
				if(songSt.name.equals(songName))
					return true;
			}
			return false;
		}
		/**
		 * No array means no rows.
		 */
		@Override
		public int getItemCount() {
 			return jsonArray == null ? 0 : jsonArray.length();
		}

		public class PlanetViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {
			protected TextView text;
			protected Button button;
 			protected ProgressBar mProgressBar;
			protected TextView textViewDownloading;
			protected ImageView imgDrag;

			public PlanetViewHolder(View itemView) {

				super(itemView);

				// The whole row is the click target; the delete button has its own listener from
				// onBindViewHolder.
				itemView.setOnClickListener(this);

				button = itemView.findViewById(R.id.button6);
				text = itemView.findViewById(R.id.text);
				imgDrag=itemView.findViewById(R.id.imageView8);
				mProgressBar = itemView.findViewById(R.id.progress);
				textViewDownloading = itemView.findViewById(R.id.textViewDownloading);
			}

			@Override
			public void onClick(View v) {
				// Taps within 2000 ms of the last accepted tap are ignored.
				if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				int pos=getAdapterPosition();
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArr.getJSONObject(pos);
				} catch (JSONException e) {
					 
					e.printStackTrace();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				String strFolder = "";
				 
				try {
					strFolder = jsonObject.getString("folder");
				} catch (JSONException e) {
					 
					e.printStackTrace();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				File f = new File(cntx.getApplicationContext().getFilesDir()+"/Songs/", strFolder + "/song.plist");

				if(!f.exists())
				{
					// The guard is cleared so the user can tap again right away while the song
					// downloads.
					mLastClickTime = 0;
					try {
						addSongToDownload(jsonObject.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					return;
				}
				((MainActivity)cntx).objPlaylistFragment.selectSelectedIndexAsAPlayingIndex();
				Global.getInstance().selectedSongIndexPlayList=pos;
				try {
					strSelectedSongName=jsonObject.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				if(Global.getInstance().playingSongName==null)
					Global.getInstance().playingSongName="null";
				try {

					// The tapped song is already the playing song in playlist mode, so the player
					// reopens with isNewSong false and song.plist is not loaded again.
					if (findIndexOfSong(jsonObject.getString("title")) == findIndexOfSong(Global.getInstance().playingSongName) && Global.getInstance().isPlaylist)//Playing same song As already playing
					{
						Global.getInstance().isNewSong = false;
						Global.getInstance().isPlaylist = true;

						Global.objMainActivity.setDataInMiniPlayer(jsonObject.getString("title"), getBitmapSongImageFromSongTitle(jsonObject.getString("title")));
						if (Global.getInstance().isDeviceTablet) {
							try {
								PlayTabletActivity.strFolder = jsonObject.getString("folder");
							} catch (JSONException e) {

								e.printStackTrace();
							}

							if (Global.objPlayTabletActivity != null)
								Global.objPlayTabletActivity.shouldCheckPosCall = false;
							PlayTabletActivity.objSong = jsonObject;
							PlayTabletActivity.playlistName = playlistTitle;
							PlayTabletActivity.jsonArr = jsonArr;
							if(getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
								PlayTabletActivity.isAutoPlayAllowed = true;
							} else{
								PlayTabletActivity.isAutoPlayAllowed = false;
							}
							Intent intent = new Intent(cntx, PlayTabletActivity.class);
							cntx.startActivity(intent);
						} else {
							try {
								PlayActivity.strFolder = jsonObject.getString("folder");
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (Global.objPlayActivity != null)
								Global.objPlayActivity.shouldCheckPosCall = false;
							PlayActivity.objSong = jsonObject;
							PlayActivity.playlistName = playlistTitle;
							PlayActivity.jsonArr = jsonArr;
							if(getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
								PlayActivity.isAutoPlayAllowed = true;
							} else{
								PlayActivity.isAutoPlayAllowed = false;
							}
							Intent intent = new Intent(cntx, PlayActivity.class);
							cntx.startActivity(intent);
						}
						return;
					}
					// While the engine reloads, it leaves before any playing or selected state
					// changes.
					if (Global.getInstance().isEngineLoading) {
						Toast.makeText(cntx, "Engine is reloading.Please wait a second....", Toast.LENGTH_SHORT).show();
						return;
					}
					Global.willLoadNewSong = true;
					Global.getInstance().isNewSong = true;
					Global.getInstance().playingSongName = jsonObject.getString("title");
					Global.getInstance().selectedSongName= jsonObject.getString("title");
					Global.objMainActivity.setDataInMiniPlayer(jsonObject.getString("title"), getBitmapSongImageFromSongTitle(jsonObject.getString("title")));
					Map<String, Object> obj = null;
					try {

						// Reads the song's plist. Sections and Tracks are taken as they are, and
						// Lyrics becomes an empty list when it is absent.
						obj = Plist.load(f);
						Global.getInstance().dicPlaylistSong = obj;
						if (Global.getInstance().dicPlaylistSong == null)
							return;

						Global.getInstance().arrSection = (ArrayList<Map<String, String>>) obj.get("Sections");
						Global.getInstance().arrLyrics = obj.get("Lyrics") != null ? (ArrayList<Map<String, String>>) obj.get("Lyrics") : new ArrayList<Map<String, String>>();

						Global.getInstance().arTracks = (ArrayList<Map<String, String>>) obj.get("Tracks");

						// Fills the mixer arrays on a song's first play so they line up with its
						// track count.
						checkIfDataMissing(jsonObject, Global.getInstance().arTracks);

						Global.getInstance().selectedSongFolder = strFolder;
						File basedir = new File(cntx.getApplicationContext().getFilesDir()+"/Songs/"+strFolder);
						Global.getInstance().isCrossfade = true;
						basedir.listFiles();

						// Parallel arrays, one slot per track, holding FileName and PitchShiftable
						// as a string. selectedSongPath is set only when there is at least one
						// track.
						Global.getInstance().strSongs = new String[Global.getInstance().arTracks.size()];
						Global.getInstance().strSongsPitch = new String[Global.getInstance().arTracks.size()];
						for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {
							Map<String, String> dicSong = Global.getInstance().arTracks.get(i);
							Global.getInstance().strSongsPitch[i] = String.valueOf(dicSong.get("PitchShiftable"));
							Global.getInstance().strSongs[i] = dicSong.get("FileName");
							if (i == 0)
								Global.getInstance().selectedSongPath = cntx.getApplicationContext().getFilesDir()+"/Songs/" + strFolder;
						}
						Global.getInstance().isNewSong = true;
						Global.getInstance().isPlaylist = true;
						// Tablet and phone players get the same statics: folder, song object,
						// playlist name, the shared array and autoplay from the playlist setting.
						if (Global.getInstance().isDeviceTablet) {
							PlayTabletActivity.strFolder = jsonObject.getString("folder");

							PlayTabletActivity.objSong = jsonObject;
							PlayTabletActivity.playlistName = playlistTitle;
							PlayTabletActivity.jsonArr = jsonArr;
							if(getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
								PlayTabletActivity.isAutoPlayAllowed = true;
							} else{
								PlayTabletActivity.isAutoPlayAllowed = false;
							}
							Intent intent = new Intent(cntx, PlayTabletActivity.class);
							cntx.startActivity(intent);
						} else {
							PlayActivity.strFolder = jsonObject.getString("folder");

							PlayActivity.objSong = jsonObject;
							PlayActivity.playlistName = playlistTitle;
							PlayActivity.jsonArr = jsonArr;
							if(getPlaylistSettingForPlaylist(playlistTitle).equals("yes")) {
								PlayActivity.isAutoPlayAllowed = true;
							} else{
								PlayActivity.isAutoPlayAllowed = false;
							}
							Intent intent = new Intent(cntx, PlayActivity.class);
							cntx.startActivity(intent);
						}

						System.out.println(obj.toString());

					} catch (Exception ioe) {
						ioe.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}
