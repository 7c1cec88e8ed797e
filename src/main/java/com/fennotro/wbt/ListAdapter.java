/*
 * Binds each list row to a song from the shared catalog in Global: the filtered list while
 * isSearchFiltered is set, otherwise the full list. It also wires the row's buttons for opening,
 * downloading, updating, cancelling and deleting a song. getView picks the song by position and
 * shows its thumbnails from memory, from the app's Images folder, or through an ImageDownloader
 * that fetches and caches the image and then redraws the list. It reads song.plist once per song
 * to fill tempo, key, time signature and notes and to set the row's expanded height. A local
 * broadcast receiver registered in the constructor listens on DownloadProgressBar: it either
 * redraws the list or moves the progress bar of the row last bound as the active download, and
 * onDestroy must be called to unregister it. Helpers cover name lookup, queue checks, blurring,
 * recursive deletion and JSON files in the app files directory.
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
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import xmlwise.Plist;
import xmlwise.XmlParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * getView reads listItems and the active Global song list at the same position, so each row pairs
 * the item and the song that share an index in those two lists.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {
    /**
     * Progress bar of the row most recently bound as the downloading song. The receiver writes
     * progress into it, and it stays null until such a row has been bound.
     */
    ProgressBar progressBar = null;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    private Context context;
    public ArrayList<ListItem> listItems;
    /**
     * Time of the last accepted open or download click, from SystemClock.elapsedRealtime. All rows
     * share this one adapter field, so a click on any row within 2000 ms of the last accepted
     * click on any other row is ignored.
     */
    private long mLastClickTime = 0;
	/**
	 * A status of finished or started redraws every row, so buttons, labels and the
	 * active-download row follow the new state. Any other status is treated as a progress tick for
	 * the current download.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast on this action is expected to carry a status extra.
			String message = intent.getStringExtra("status");
			if(message.equals("finished") || message.equals("started") ) {
				notifyDataSetChanged();
			}
			else {
				// A missing progress extra counts as 100. The bar's max is set to 10000 in
				// getView, so values are read on that scale; for example 5000 shows the bar half
				// full.
				int downProgress = intent.getIntExtra("progress", 100);
				// Null until getView has bound a row whose song is the one in downloadingSongName.
				if (progressBar!= null) {
					progressBar.setProgress(downProgress);
				}				
			}
		}
	};

	/**
	 * Pairs with the registration in the constructor. Without it, LocalBroadcastManager keeps the
	 * receiver, and through it this adapter and its context, referenced.
	 */
	public void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
	}
	
    /**
     * Keeps the same list object that is handed to the superclass, so the caller's later changes
     * to that list show up in getCount and getItem. The progress receiver is registered at once.
     */
    public ListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> objects) {
        super(context, textViewResourceId, objects);
        this.listItems = objects;
        this.context = context;
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("DownloadProgressBar"));
    }

    /**
     * Counts rows from listItems, not from the Global song list. When the song list is shorter,
     * getView returns rows past its end without binding them.
     */
    public int getCount() {
        return listItems.size();
    }

    public ListItem getItem(int position) {
        return listItems.get(position);
    }

    /**
     * Builds or recycles a row, then binds it to the song at the same position in the active
     * Global list. The purchase preferences, whether Songs/<folder>/song.plist exists, and the
     * download queue decide the button labels and visibility. The listeners capture the song and
     * the plist File so that clicks act on them later.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Use Holder pattern to improve listview performance
        // For every view in the list we keep the viewholder data object
        final int pos = position;
        ListItem item;
        try {
            item = listItems.get(position);
        } catch(ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            item = null;
        }

        ListViewHolder holder = null;
		View v;
	
        // A fresh row is inflated and its child views are collected into a ListViewHolder. A
        // recycled row reuses the holder that the end of this method stored with setTag.
        if(convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item, null);
            RelativeLayout viewTxtWrap = v.findViewById(R.id.text_wrap);
            TextView viewText = v.findViewById(R.id.text);
            TextView viewtempo = v.findViewById(R.id.textViewTempo);
            TextView viewPreview = v.findViewById(R.id.textView3);
            TextView viewOriginal = v.findViewById(R.id.textView2);
            TextView viewkey = v.findViewById(R.id.textViewkey);
            TextView viewts = v.findViewById(R.id.textViewtimesignature);
            TextView viewDownloading = v.findViewById(R.id.textViewDownloading);
            TextView textViewNotes = v.findViewById(R.id.textViewNotes);
            Button btnupdate = v.findViewById(R.id.btnupdate);
            Button btndel= v.findViewById(R.id.b_delete_in_list);
            Button btnplay= v.findViewById(R.id.btnpreview);
            ImageView videoImage = v.findViewById(R.id.imageView2);
            ImageView videoBlurImage = v.findViewById(R.id.imageView4);
            ImageView previewImage = v.findViewById(R.id.imageView3);
            ImageView previewBlurImage = v.findViewById(R.id.imageView5);
            ProgressBar progressBar = v.findViewById(R.id.progress);
            progressBar.setIndeterminate(false);
            // The receiver passes progress values from broadcasts straight to this bar, so they
            // are read against this max of 10000.
            progressBar.setMax(10000);

            holder = new ListViewHolder(viewText,viewtempo, viewkey, viewts, textViewNotes, btnupdate, btndel, btnplay, videoImage, videoBlurImage, previewImage, previewBlurImage, progressBar,viewDownloading, viewPreview,viewOriginal);

            // The text wrap is the view whose height is set below from the item's current height,
            // which lets a row show its collapsed or expanded size.
            holder.setViewWrap(viewTxtWrap);
        } else {
            holder = (ListViewHolder) convertView.getTag();
            v = convertView;
        }
        final ListViewHolder finalHolder = holder;
        final Song song;
        // Lookup uses the same active list that findIndexOfSong later searches by name.
        try {
            if (Global.getInstance().isSearchFiltered) {
                song = Global.getInstance().filteredSongs.get(pos);
            } else {
                song = Global.getInstance().songList.get(pos);
            }
        } catch (IndexOutOfBoundsException e) {
            // A position past the end of the active song list leaves the row as it was inflated or
            // recycled, with no binding and no tag set.
            return v;
        }
        final Song finalSong = song;

        // The height comes from the item, so the expanded or collapsed state survives view
        // recycling. The width is MATCH_PARENT and the height is in pixels.
        if(item!=null) {
            if(holder != null && holder.getViewWrap()!=null) {
                View viewWrap = holder.getViewWrap();
                int currHeight = item.getCurrentHeight();
                viewWrap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, currHeight));
            }
        }

        String text = item.getText().replace(".mp3","");
        String[] list = text.split("\\)");
        if (holder != null && holder.getTextView()!=null) {
			// The title shows the Song's name, not the item's text.
			holder.getTextView().setText(song.name);
		}
		final Button update_btn = holder.getBtnUpdate();
		final Button del_btn = holder.getBtnDel();
		// The position is stored on the buttons as a tag. The click handlers below look the song
		// up again by name instead of reading it.
		update_btn.setTag(pos);
        del_btn.setTag(pos);
		final ListItem listItem = item;

		// The position is found again by name only when the user confirms, so the delete targets
		// whichever song in the list active at that moment matches the item's text.
		del_btn.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				
				new AlertDialog.Builder(context)
				    .setTitle("Delete")
				    .setMessage("Do you want to Delete?")
				    .setIcon(android.R.drawable.ic_menu_delete)
				    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

				        public void onClick(DialogInterface dialog, int whichButton) {	            		
				        	int pos = findIndexOfSong(listItem.getText());
				            Song songDel;
                            if(Global.getInstance().isSearchFiltered) {
                                songDel = Global.getInstance().filteredSongs.get(pos);
                            } else {
                                songDel = Global.getInstance().songList.get(pos);
                            }
				            // Deletes the whole Songs/<folder> directory, song.plist included, so
				            // the next bind finds the plist missing and shows DOWNLOAD for this
				            // song.
				            File directory = new File(context.getFilesDir() + "/Songs/", songDel.folder);
				            deleteRecursive(directory);	
							notifyDataSetChanged();
							dialog.dismiss();            	
				        }
				    })
				    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				    })
				    .create().show();             
			}
		});
		
		//VIDEO
		final ImageView icon1 = holder.getVideoImage();
		// Both the sharp and the blurred video thumbnails open the song's video URL with an
		// ACTION_VIEW intent. Any failure, such as no app being able to handle the link, is logged
		// and ignored.
		icon1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Uri uri = Uri.parse(song.videoUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		final ImageView icon2 = holder.getVideoBlurImage();
		icon2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Uri uri = Uri.parse(song.videoUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        try {
            // An empty video URL hides the whole video block. A null URL reaches the
            // NullPointerException catch below, which skips the rest of the thumbnail setup for
            // this row.
            if (song.videoUrl.equals("")) {
                RelativeLayout vidwrap = v.findViewById(R.id.video);
                vidwrap.setVisibility(View.GONE);
            } else {
                RelativeLayout vidwrap = v.findViewById(R.id.video);
                vidwrap.setVisibility(View.VISIBLE);
                // The lookup goes in three steps: first the bitmap cached on the Song, then the
                // Images/<id>.jpg file saved by ImageDownloader, and only after both a network
                // download.
                if (song.imgVid != null) {
                    icon1.setImageBitmap(song.imgVid);
                    // The blurred view gets this thumbnail blurred twice, each pass at radius 25;
                    // the branch that loads from disk blurs only once.
                    Bitmap bitmap = BlurImage(song.imgVid);
                    icon2.setImageBitmap(BlurImage(bitmap));
                } else {
                    Bitmap myBitmap = null;
                    String path = context.getFilesDir() + "/Images";
                    File dir = new File(path);
                    String filename = getVideoId(song.videoUrl) + ".jpg";
                    File img = new File(dir, filename);

                    // A missing file raises FileNotFoundException, which is an IOException. It is
                    // caught here, so myBitmap stays null and the download branch runs.
                    try (FileInputStream fis = new FileInputStream(img)) {
                        myBitmap = BitmapFactory.decodeStream(fis);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (myBitmap != null) {
                        // Caching the decoded bitmap on the Song lets later binds skip the disk
                        // read.
                        song.imgVid = myBitmap;
                        icon1.setImageBitmap(myBitmap);
                        icon2.setImageBitmap(BlurImage(myBitmap));
                    } else {
                        if (Global.getInstance().isNetworkAvailable()) {
                            // arrSongVideoURLQueue records URLs that were already requested, so
                            // binding the same song again while its download runs does not start a
                            // second download.
                            if (!Global.getInstance().arrSongVideoURLQueue.contains(song.videoUrl)) {
                                ImageDownloader imgDownloader = new ImageDownloader(icon1, icon2, song, false, song.videoUrl);
                                // The image address is built from getVideoId, the last 11
                                // characters of the video URL.
                                imgDownloader.execute("http://img.youtube.com/vi/" + getVideoId(song.videoUrl) + "/mqdefault.jpg");
                                Global.getInstance().arrSongVideoURLQueue.add(song.videoUrl);
                            }
                        }
                        // Clearing both views stops a recycled row from showing another song's
                        // thumbnail until onPostExecute redraws the list.
                        icon1.setImageBitmap(null);
                        icon2.setImageBitmap(null);
                    }
                }
            }
        } catch(NullPointerException e){
        }
		//VIDEOpreview
		final ImageView iconp1 = holder.getPreviewImage();
		// Preview thumbnails open the preview URL with ACTION_VIEW in the same way as the video
		// thumbnails.
		iconp1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Uri uri = Uri.parse(finalSong.previewUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);

			}
		});
		final ImageView iconp2 = holder.getPreviewBlurImage();
		iconp2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Uri uri = Uri.parse(finalSong.previewUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
		// Follows the same three-step lookup as the video thumbnail, using previewUrl, imgVidp and
		// arrPreviewVideoURLQueue. Here a bitmap decoded from disk is shown but not stored on the
		// Song, and the blurred copy gets one blur pass.
		try {
			if (song.previewUrl.equals("")) {
				RelativeLayout vidwrap = v.findViewById(R.id.videopreview);
				vidwrap.setVisibility(View.GONE);
			} else {
				RelativeLayout vidwrap = v.findViewById(R.id.videopreview);
				vidwrap.setVisibility(View.VISIBLE);
				if (song.imgVidp != null) {
					iconp1.setImageBitmap(song.imgVidp);
					iconp2.setImageBitmap(BlurImage(song.imgVidp));
				} else {
					Bitmap myBitmap = null;
					String path = context.getFilesDir() + "/Images";
					File dir = new File(path);
					String filename = getVideoId(song.previewUrl) + ".jpg";
					File img = new File(dir, filename);

					try (FileInputStream fis = new FileInputStream(img)) {
						myBitmap = BitmapFactory.decodeStream(fis);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (myBitmap != null) {
						iconp1.setImageBitmap(myBitmap);
						iconp2.setImageBitmap(BlurImage(myBitmap));
					} else {
						if (Global.getInstance().isNetworkAvailable()) {
							if (!Global.getInstance().arrPreviewVideoURLQueue.contains(song.previewUrl)) {
								ImageDownloader imgDownloader = new ImageDownloader(iconp1, iconp2, song, true, song.previewUrl);
								imgDownloader.execute("http://img.youtube.com/vi/" + getVideoId(song.previewUrl) + "/mqdefault.jpg");
								Global.getInstance().arrPreviewVideoURLQueue.add(song.previewUrl);
							}
						}
						iconp1.setImageBitmap(null);
						iconp2.setImageBitmap(null);
					}
				}
			}
		} catch(NullPointerException e){
		}

		final Button btnPreview = holder.getBtnPrev();
		
		// Purchase state comes from the purchase preferences: ispurchased must be exactly yes, and
		// subscriptionID selects the tier checked further down.
		SharedPreferences sh = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);

		btnPreview.setTag(pos);
		// findIndexOfSong returns -1 when no name matches, and -1 never equals a row position. The
		// matching row shows Downloading and becomes the bar the receiver updates. A queued song
		// shows Waiting, but its bar ends hidden because of the line after the inner if/else.
		if (findIndexOfSong(Global.getInstance().downloadingSongName) == pos) {
			holder.getProgressBar().setVisibility(View.VISIBLE);
			holder.getTextViewDownload().setVisibility(View.VISIBLE);
			holder.getTextViewDownload().setText("    Downloading.....");
			this.progressBar = holder.getProgressBar();
		} else {
			if(checkIfSongExistInQueue(song)) {
				holder.getProgressBar().setVisibility(View.VISIBLE);
				holder.getTextViewDownload().setVisibility(View.VISIBLE);
				holder.getTextViewDownload().setText("    Waiting.....");
			} else {
				holder.getTextViewDownload().setVisibility(View.INVISIBLE);
			}
			holder.getProgressBar().setVisibility(View.INVISIBLE);

		}

        // The wording depends on whether this song is downloading now or only waiting. On Yes,
        // Global.cancelSongDownload does the removal and the list is redrawn.
        Button btnCancelDownload = v.findViewById(R.id.btn_cancel_download);
        btnCancelDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String mess = "Remove \"" + finalSong.name +"\" from download queue?";
                if(Global.getInstance().downloadingSongName.equals(finalSong.name)) {
                    mess = "Cancel downloading \"" + finalSong.name+"\"?";
                }
                new AlertDialog.Builder(context)
                        .setTitle("Cancel Download")
                        .setMessage(mess)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                Global.getInstance().cancelSongDownload(finalSong);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });
        // The presence of song.plist inside Songs/<folder> decides OPEN versus DOWNLOAD below. The
        // play listener checks the same File object again at click time.
        String path = context.getFilesDir() + "/Songs/"; //Local Path
        String folder = song.folder;
        File fileplists = new File(new File(path, folder) + "/song.plist");

        // The update button shows only for purchasers, and only when the song's status is exactly
        // update.
        if(!sh.getString("ispurchased", "").toString().equals("yes")){
            update_btn.setVisibility(View.INVISIBLE);
        } else {
            if (song.status.equals("update")) {
                update_btn.setVisibility(View.VISIBLE);
            } else {
                update_btn.setVisibility(View.INVISIBLE);
            }
        }

        // Acts only when the status is update and the network is up. It finds the song again by
        // name and does nothing if another download is running. Otherwise it marks the song as
        // downloading, queues it and starts SongDownloadQueue, keeping the task in
        // Global.objDownloadFileAsync.
        update_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(finalSong.status.equals("update")){
                    if(!Global.getInstance().isNetworkAvailable()){
                        if (Global.objMainActivity != null) {
                            Toast.makeText(Global.objMainActivity, "No internet connection...", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    int pos = findIndexOfSong(listItem.getText());

                    Song song;
                    if(Global.getInstance().isSearchFiltered) {
                        song = Global.getInstance().filteredSongs.get(pos);
                    } else {
                        song = Global.getInstance().songList.get(pos);
                    }

                    if(Global.getInstance().isDownloading) {
                        return;
                    }

                    finalHolder.getProgressBar().setVisibility(View.VISIBLE);

                    // downloadingSongName is set before the task starts, so the redraw at the end
                    // marks this row as the active download and hands its bar to the receiver.
                    Global.getInstance().downloadingSongName = song.name;

                    // Makes sure files/Songs exists before the download task is started. mkdirs
                    // also creates any missing parents.
                    checkAndCreateDirectory("/Songs");

                    Global.getInstance().addSongAndUpdateDownloadQueue(song);

                    song.status = "Downloading....";
                    Global.objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(song).execute(song.url);

                    notifyDataSetChanged();
                }
            }
        });
        // Tier rules. Not purchased and not tagged free gives Subscribe. Either of the two listed
        // subscription IDs with a song tagged neither free nor xme gives Subscribe. Any other ID
        // gets OPEN or DOWNLOAD depending on the plist. The last else-if handles those two IDs
        // with free or xme songs; for example, tags containing only xme fail the second and third
        // tests and reach it.
        if(!sh.getString("ispurchased", "").toString().equals("yes") && !song.arrTags.contains("free")) {
            btnPreview.setText("Subscribe");
        } else if((sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musicianintro") || sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musician")) && (!song.arrTags.contains("free") && !song.arrTags.contains("xme"))){
            btnPreview.setText("Subscribe");
        } else if(!sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musicianintro") && !sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musician")) {
            if(fileplists.exists()){
                btnPreview.setText("OPEN");
                del_btn.setVisibility(View.VISIBLE);
                // dataloaded is set before parsing, so a plist that fails to parse is not retried
                // on later binds, and the song keeps whatever metadata it already had.
                if(!song.dataloaded) {
                    song.dataloaded = true;
                    File file = new File(path, folder + "/song.plist");
                    try {
                        // Plist.load returns the root dictionary. The four keys are read with
                        // toString, so each one is expected to be present in the file.
                        Map plist = Plist.load(file);
                        song.time_signature = plist.get("Time Signature").toString();
                        song.tempo = plist.get("Tempo").toString();
                        song.strKey = plist.get("Key").toString();
                        song.Notes = plist.get("Notes").toString();
                        song.dataloaded = true;
                        // An empty field hides its label instead of showing a bare Tempo : prefix.
                        if (song.tempo.length() == 0) {
                            holder.getTextViewTempo().setVisibility(View.INVISIBLE);
                        } else {
                            holder.getTextViewTempo().setVisibility(View.VISIBLE);
                        }
                        if (song.strKey.length() == 0) {
                            holder.getTextViewKey().setVisibility(View.INVISIBLE);
                        } else {
                            holder.getTextViewKey().setVisibility(View.VISIBLE);
                        }
                        if (song.time_signature.length() == 0) {
                            holder.getTextViewTS().setVisibility(View.INVISIBLE);
                        } else {
                            holder.getTextViewTS().setVisibility(View.VISIBLE);
                        }
                        holder.getTextViewTempo().setText("Tempo : " + song.tempo);
                        holder.getTextViewKey().setText("Key : " + song.strKey);
                        holder.getTextViewNotes().setText(song.Notes);
                        holder.getTextViewTS().setText("Time Signature : " + song.time_signature);
                        if (song.Notes.length() > 0) {
                            int notesHeight;
                            // notesHeight is -1 until it is measured, and the first measurement is
                            // cached on the Song. For example, with an initial height of 200 and
                            // measured notes of 60, notesHeight becomes 65 with the +5, and the
                            // expanded height becomes 200 + 65 + 15 = 280.
                            if(song.notesHeight == -1) {
                                notesHeight = getHeightOfTextView(song.Notes,(int)holder.getTextViewNotes().getTextSize(),holder.getTextViewNotes().getPaddingBottom()) + 5;
                                song.notesHeight = notesHeight;
                            } else {
                                notesHeight = song.notesHeight;
                            }

                            item.setExpandedHeight(item.getInitialHeight() + notesHeight + 15);
                        } else{
                            item.setExpandedHeight(item.getInitialHeight());
                        }
                    } catch (XmlParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Metadata that was already loaded is bound again from the Song, because a
                    // recycled holder may still show another song's values.
                    if(song.tempo.length() == 0){
                        holder.getTextViewTempo().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewTempo().setVisibility(View.VISIBLE);
                    }
                    if (song.strKey.length() == 0) {
                        holder.getTextViewKey().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewKey().setVisibility(View.VISIBLE);
                    }
                    if (song.time_signature.length() == 0) {
                        holder.getTextViewTS().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewTS().setVisibility(View.VISIBLE);
                    }
                    holder.getTextViewTempo().setText("Tempo : " + song.tempo);
                    holder.getTextViewKey().setText("Key : " + song.strKey);
                    holder.getTextViewNotes().setText(song.Notes);
                    holder.getTextViewTS().setText("Time Signature : " + song.time_signature);
                    if(song.Notes.length() > 0){
                        int notesHeight;
                        if(song.notesHeight == -1) {
                            notesHeight = getHeightOfTextView(song.Notes,(int)holder.getTextViewNotes().getTextSize(),holder.getTextViewNotes().getPaddingBottom())+5;
                            song.notesHeight = notesHeight;
                        } else {
                            notesHeight = song.notesHeight;
                        }
                        item.setExpandedHeight(item.getInitialHeight() + notesHeight + 15);
                    } else{
                        item.setExpandedHeight(item.getInitialHeight());
                    }
                }
            } else {
                // Song Not Exists
                btnPreview.setText("DOWNLOAD");
                // The song is not downloaded, so there is nothing to delete; the metadata labels
                // are emptied so a recycled row shows none of them.
                del_btn.setVisibility(View.INVISIBLE);
                holder.getTextViewTempo().setText("");
                holder.getTextViewKey().setText("");
                holder.getTextViewNotes().setText("");
                holder.getTextViewTS().setText("");
            }
        } else if(fileplists.exists()){
            btnPreview.setText("OPEN");
            del_btn.setVisibility(View.VISIBLE);
            if(!song.dataloaded) {
                song.dataloaded = true;
                File file = new File(path, folder + "/song.plist");
                try {
                    Map plist = Plist.load(file);
                    song.time_signature = plist.get("Time Signature").toString();
                    song.tempo = plist.get("Tempo").toString();
                    song.strKey = plist.get("Key").toString();
                    song.Notes = plist.get("Notes").toString();
                    song.dataloaded = true;
                    if (song.tempo.length() == 0) {
                        holder.getTextViewTempo().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewTempo().setVisibility(View.VISIBLE);
                    }
                    if (song.strKey.length() == 0) {
                        holder.getTextViewKey().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewKey().setVisibility(View.VISIBLE);
                    }
                    if (song.time_signature.length() == 0) {
                        holder.getTextViewTS().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextViewTS().setVisibility(View.VISIBLE);
                    }
                    holder.getTextViewTempo().setText("Tempo : " + song.tempo);
                    holder.getTextViewKey().setText("Key : " + song.strKey);
                    holder.getTextViewNotes().setText(song.Notes);
                    holder.getTextViewTS().setText("Time Signature : " + song.time_signature);
                    // measure(0, 0) passes UNSPECIFIED for both dimensions, so the notes are
                    // measured with no width limit. Unlike the cached getHeightOfTextView value,
                    // this result is not stored on the Song.
                    holder.getTextViewNotes().measure(0, 0);
                    if (song.Notes.length() > 0) {
                        item.setExpandedHeight(item.getInitialHeight() + holder.getTextViewNotes().getMeasuredHeight() + 15);
                    }
                } catch (XmlParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if(song.tempo.length() == 0){
                    holder.getTextViewTempo().setVisibility(View.INVISIBLE);
                } else {
                    holder.getTextViewTempo().setVisibility(View.VISIBLE);
                }
                if (song.strKey.length() == 0) {
                    holder.getTextViewKey().setVisibility(View.INVISIBLE);
                } else {
                    holder.getTextViewKey().setVisibility(View.VISIBLE);
                }
                if (song.time_signature.length() == 0) {
                    holder.getTextViewTS().setVisibility(View.INVISIBLE);
                } else {
                    holder.getTextViewTS().setVisibility(View.VISIBLE);
                }
                holder.getTextViewTempo().setText("Tempo : " + song.tempo);
                holder.getTextViewKey().setText("Key : " + song.strKey);
                holder.getTextViewNotes().setText(song.Notes);
                holder.getTextViewTS().setText("Time Signature : " + song.time_signature);
                // Measured again on every bind, since this branch keeps no cached height.
                holder.getTextViewNotes().measure(0, 0);
                if (song.Notes.length() > 0) {
                    item.setExpandedHeight(item.getInitialHeight() + holder.getTextViewNotes().getMeasuredHeight() + 15);
                } else {
                    item.setExpandedHeight(item.getInitialHeight());
                }
            }
        } else {
            // Song Not Exists
            btnPreview.setText("DOWNLOAD");
            // Unlike the earlier DOWNLOAD branch, the time signature label is left as it is here.
            del_btn.setVisibility(View.INVISIBLE);
            holder.getTextViewTempo().setText("");
            holder.getTextViewKey().setText("");
            holder.getTextViewNotes().setText("");
        }

        // The tier checks run again at click time with freshly read preferences, so a purchase
        // made after this row was bound takes effect without a redraw.
        holder.getBtnPrev().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 2000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                // The click time is recorded before any of the early returns below, so a rejected
                // click, such as Subscribe or a reloading engine, also starts a new 2000 ms
                // window.
                mLastClickTime = SystemClock.elapsedRealtime();
                SharedPreferences sh = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);

                // context must be a MainActivity here, otherwise the cast throws.
                if(!sh.getString("ispurchased", "").toString().equals("yes") && !finalSong.arrTags.contains("free")) {
                    ((MainActivity)context).purchaseAlert();
                } else if((sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musicianintro") || sh.getString("subscriptionID", "").toString().equals("com.fennotro.wbt.musician")) && (!finalSong.arrTags.contains("free") && !finalSong.arrTags.contains("xme")) ) {
                    ((MainActivity)context).purchaseAlert();
                } else {

                    // Downloaded songs open the player, and the rest go to the download path.
                    if (fileplists.exists()) {

                        // Replacing null with the text null lets findIndexOfSong be called on the
                        // playing name without failing.
                        if(Global.getInstance().playingSongName == null) {
                            Global.getInstance().playingSongName = "null";
                        }

                        // A new song is loaded when it differs from the one playing or when
                        // playback came from a playlist. Otherwise the player is reopened on the
                        // current song without reloading it.
                        if(findIndexOfSong(finalSong.name) != findIndexOfSong(Global.getInstance().playingSongName) || Global.getInstance().isPlaylist) {

                            if (Global.getInstance().isEngineLoading) {
                                Toast.makeText(context, "Engine is reloading.Please wait a second....", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // These flags are set before the plist is loaded. If loading throws,
                            // the catch resets playingSongName, but willLoadNewSong and isNewSong
                            // stay set.
                            Global.willLoadNewSong = true;
                            Global.getInstance().isNewSong = true;
                            Global.getInstance().playingSongName = finalSong.name;

                            File fileplist = new File(context.getFilesDir() + "/Songs/", finalSong.folder + "/song.plist");

                            // Check if the file exists
                            if (!fileplist.exists()) {
                                Log.e("FileCheck", "Plist file does not exist: " + fileplist.getAbsolutePath());
                                return;
                            }
                            try {
                                // Global player state is rebuilt from song.plist: Sections, Lyrics
                                // (an empty list when absent) and Tracks. The number of tracks
                                // sizes every per-track array below.
                                Global.getInstance().dicSong = Plist.load(fileplist);
                                // Check if the dictionary was loaded successfully
                                if (Global.getInstance().dicSong == null) {
                                    return;
                                }

                                Global.getInstance().arrSection = (ArrayList<Map<String, String>>) Global.getInstance().dicSong.get("Sections");

                                if (Global.getInstance().dicSong.get("Lyrics") != null) {
                                    Global.getInstance().arrLyrics = (ArrayList<Map<String, String>>) Global.getInstance().dicSong.get("Lyrics");
                                } else {
                                    Global.getInstance().arrLyrics = new ArrayList<>(); // Initialize with an empty list
                                }
                                Global.getInstance().arTracks = (ArrayList<Map<String, String>>) Global.getInstance().dicSong.get("Tracks");

                                // Set initial volume, solo, mute and pan state of the tracks
                                Global.getInstance().arrMuteTrack = new String[Global.getInstance().arTracks.size()];
                                Global.getInstance().arrSoloTrack = new String[Global.getInstance().arTracks.size()];
                                Global.getInstance().arrVolTrack = new String[Global.getInstance().arTracks.size()];
                                Global.getInstance().arrPanTrack = new String[Global.getInstance().arTracks.size()];
                                for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {
                                    if (Global.getInstance().arrVolTrack[i] == null) {
                                        Global.getInstance().arrVolTrack[i] = "1";
                                    }
                                    if (Global.getInstance().arrSoloTrack[i] == null) {
                                        Global.getInstance().arrSoloTrack[i] = "0";
                                    }

                                    if (Global.getInstance().arrMuteTrack[i] == null) {
                                        Global.getInstance().arrMuteTrack[i] = "0";
                                    }

                                    if (Global.getInstance().arrPanTrack[i] == null) {
                                        Global.getInstance().arrPanTrack[i] = "0";
                                    }
                                }

                                // Pitch 0 and playback rate 1.00 reset the song-level settings for
                                // the newly loaded song, and crossfade is turned on.
                                Global.getInstance().pitch = 0;
                                Global.getInstance().playback = 1.00f;

                                Global.getInstance().isCrossfade = true;

                                Global.getInstance().selectedSongName = finalSong.name;

                                Global.getInstance().strSongs = new String[Global.getInstance().arTracks.size()];
                                Global.getInstance().strSongsPitch = new String[Global.getInstance().arTracks.size()];
                                Global.getInstance().strSongsMuted = new String[Global.getInstance().arTracks.size()];

                                Global.getInstance().selectedSongFolder = finalSong.folder;

                                // PitchShiftable and Mute go through String.valueOf, which turns
                                // any plist value, such as a boolean, into text; a missing key
                                // becomes the text null. FileName is taken as is. selectedSongPath
                                // is set only on the first track, so a song with no tracks leaves
                                // the previous path.
                                for (int y = 0; y < Global.getInstance().arTracks.size(); y++) {


                                    Map<String, String> map = Global.getInstance().arTracks.get(y);
                                    Global.getInstance().strSongsPitch[y] = String.valueOf(map.get("PitchShiftable"));
                                    Global.getInstance().strSongsMuted[y] = String.valueOf(map.get("Mute"));
                                    Global.getInstance().strSongs[y] = map.get("FileName");

                                    if (y == 0) {
                                        Global.getInstance().selectedSongPath = context.getFilesDir() + "/Songs/" + finalSong.folder;
                                    }

                                }


                                // Clearing isPlaylist means that the next tap on this same song
                                // takes the reopen path.
                                Global.getInstance().isPlaylist = false;
                                ((MainActivity) context).setDataInMiniPlayer(finalSong.name, finalSong.imgVid);

                                Intent intToPlayScreen;
                                // Tablets get PlayTabletActivity. The folder reaches the player
                                // through a static field set before startActivity, not through an
                                // intent extra.
                                if(Global.getInstance().isDeviceTablet) {
                                    intToPlayScreen = new Intent(context, PlayTabletActivity.class);
                                    PlayTabletActivity.strFolder = finalSong.folder;
                                } else {
                                    intToPlayScreen = new Intent(context, PlayActivity.class);
                                    PlayActivity.strFolder = finalSong.folder;
                                }
                                context.startActivity(intToPlayScreen);


                            } catch (Exception e) {
                                e.printStackTrace();
                                // Resetting the name to the text null makes the next tap on any
                                // song take the load path again.
                                Global.getInstance().playingSongName = "null";

                            }
                        } else {
                            // Same song: the player is reopened with isNewSong false. If Global
                            // holds an existing player instance, its shouldCheckPosCall is cleared
                            // first.
                            Global.getInstance().isNewSong = false;
                            Global.getInstance().isPlaylist = false;
                            ((MainActivity) context).setDataInMiniPlayer(finalSong.name, finalSong.imgVid);

                            Intent intToPlayScreen;
                            if (Global.getInstance().isDeviceTablet) {
                                if (Global.objPlayTabletActivity != null) {
                                    Global.objPlayTabletActivity.shouldCheckPosCall = false;
                                }
                                intToPlayScreen = new Intent(context, PlayTabletActivity.class);
                                PlayTabletActivity.strFolder = finalSong.folder;
                            } else {
                                if (Global.objPlayActivity != null) {
                                    Global.objPlayActivity.shouldCheckPosCall = false;
                                }
                                intToPlayScreen = new Intent(context, PlayActivity.class);
                                PlayActivity.strFolder = finalSong.folder;
                            }
                            context.startActivity(intToPlayScreen);


                        }

                    } else {
                        // The download path needs the network. Without it a toast is shown through
                        // Global.objMainActivity when that is set.
                        if (!Global.getInstance().isNetworkAvailable()) {
                            if (Global.objMainActivity != null) {
                                Toast.makeText(Global.objMainActivity, "No internet connection...", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        int pos = findIndexOfSong(listItem.getText());

                        Song song;
                        try {
                            if (Global.getInstance().isSearchFiltered) {
                                song = Global.getInstance().filteredSongs.get(pos);
                            } else {
                                song = Global.getInstance().songList.get(pos);
                            }
                        } catch (Exception e) {
                            // If the lookup throws, for example on index -1, an empty Song is used
                            // in its place.
                            song = new Song();
                        }

                        // While a download runs and the queue is not empty, the song is only
                        // appended with status Waiting, and the running task refreshes its views;
                        // nothing new starts. A song already in the queue is left as it is.
                        if (Global.getInstance().isDownloading && Global.getInstance().arrSongsDownloadQueue.size() != 0) {
                            if (!checkIfSongExistInQueue(song)) {
                                Global.getInstance().addSongAndUpdateDownloadQueue(song);
                                song.status = "Waiting....";
                                notifyDataSetChanged();
                                Global.objDownloadFileAsync.refreshAllViews();
                            }
                            return;
                        }

                        // With nothing running, this song starts at once, in the same order of
                        // steps as the update button.
                        finalHolder.getProgressBar().setVisibility(View.VISIBLE);

                        Global.getInstance().downloadingSongName = song.name;

                        checkAndCreateDirectory("/Songs");

                        Global.getInstance().addSongAndUpdateDownloadQueue(song);

                        song.status = "Downloading....";
                        Global.objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(song).execute(song.url);

                        notifyDataSetChanged();
                    }
                }
            }
        });
        // The item's drawable resource is shown to the left of the title.
        holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(),0,0,0);

        // The cancel button shows for a queued song or the one downloading now. The delete button
        // is then hidden even if the song's plist exists.
        if(!checkIfSongExistInQueue(song) && !Global.getInstance().downloadingSongName.equals(song.name)) {
            btnCancelDownload.setVisibility(View.GONE);
        } else {
            btnCancelDownload.setVisibility(View.VISIBLE);
            del_btn.setVisibility(View.INVISIBLE);
        }

        // The holder is stored on the view only here, after binding is complete, and also on the
        // item.
        v.setTag(holder); 
        item.setHolder(holder);
        return v;
    }

    /**
     * Matches by exact name, not by object identity, so a different Song object with the same name
     * counts as queued. An empty queue gives false.
     */
    public boolean checkIfSongExistInQueue(Song song) {
        for(Song s : Global.getInstance().arrSongsDownloadQueue) {
            if(s.name.equals(song.name)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Lays the text out with StaticLayout at the full display width, not at the TextView's own
	 * width, and returns the height in pixels. padding is passed as extra line spacing and also
	 * turns on includePad when it is non-zero.
	 */
	public int getHeightOfTextView(CharSequence str, int textSize, int padding){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        TextPaint paint =new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        int height = new StaticLayout(str,paint,width, Layout.Alignment.ALIGN_NORMAL,1.0f, padding, padding != 0).getHeight();

        return height;
    }


	/**
	 * Deletes children depth-first, so each directory is already empty when delete is called on
	 * it; File.delete does not remove a directory that still has files in it.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	 	fileOrDirectory.delete();
	}
	// The video id is the last 11 characters of the link
	public static String getVideoId(String videoUrl) {
		// A URL shorter than 11 characters makes substring throw StringIndexOutOfBoundsException.
		return videoUrl.substring(videoUrl.length()-11,videoUrl.length());
	}

    /**
     * Blurs with the RenderScript intrinsic at radius 25 into a new ARGB_8888 bitmap of the same
     * size. Any exception returns the input unchanged, so callers always get a bitmap back.
     */
    Bitmap BlurImage(Bitmap input)
    {       try{
        // A new RenderScript context is created for each call and destroyed before the method
        // returns.
        RenderScript rsScript = RenderScript.create(context.getApplicationContext());
        Allocation alloc = Allocation.createFromBitmap(rsScript, input);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
        blur.setRadius(25);
        blur.setInput(alloc);

        Bitmap result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation outAlloc = Allocation.createFromBitmap(rsScript, result);

        blur.forEach(outAlloc);
        // forEach writes into the output allocation, and copyTo moves those pixels back into the
        // result bitmap.
        outAlloc.copyTo(result);

        rsScript.destroy();
        return result;

    }catch (Exception e) {

        return input;
    }

    }

    /**
     * Searches the list that getView indexes and removes every asterisk on both sides before
     * comparing, so Song* matches Song. It returns the index of the first match, or -1 when
     * nothing matches.
     */
    public int findIndexOfSong(String txt) {

        txt = txt.replace("*", "");
        int pos = 0;
        ArrayList<Song> arrSong;
        if(Global.getInstance().isSearchFiltered) {
            arrSong = Global.getInstance().filteredSongs;
        } else {
            arrSong = Global.getInstance().songList;
        }
        for(Song song : arrSong) {
            if(song.name.replace("*", "").equals(txt)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * dirName is appended after a slash, so passing /Songs builds files//Songs, which java.io.File
     * normalises to files/Songs.
     */
    public void checkAndCreateDirectory(String dirName){
        File dnldsDir = new File(context.getFilesDir() + "/" + dirName);
        if(!dnldsDir.exists()){
            dnldsDir.mkdirs();
        }
    }

    /////Image Downloader
    public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * These are the target views for the sharp and blurred thumbnails. Neither method sets
         * them; the redraw in onPostExecute binds the row again from the bitmap stored on the
         * Song.
         */
        ImageView bmImage1,bmImage2;
        Song song;
        String url;
        /**
         * isPreview chooses whether the bitmap goes into imgVidp or imgVid. linkurl names the
         * cache file, and url holds the image address actually fetched.
         */
        boolean isPreview;
        String linkurl;

        public ImageDownloader(ImageView bmImage1, ImageView bmImage2, Song song, boolean isPreview,String linkurl) {
            this.bmImage1 = bmImage1;
            this.bmImage2 = bmImage2;
            this.song = song;
            this.isPreview = isPreview;
            this.linkurl = linkurl;
        }

        /**
         * Runs off the main thread. It downloads the image, stores it on the Song first, and then
         * writes Images/<id>.jpg at JPEG quality 100 so later binds can read it from disk. A
         * failed write is logged, and the bitmap is still returned.
         */
        protected Bitmap doInBackground(String... urls) {
            this.url = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);

                // These Song fields are written on the background thread and read by getView on
                // the main thread after the redraw.
                if (isPreview) {
                    song.imgVidp = bitmap;
                } else {
                    song.imgVid = bitmap;
                }

                String path = context.getFilesDir()+"/Images";
                File dir = new File(path);

                File img = new  File(dir, getVideoId(this.linkurl)+".jpg");
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(img);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // A network or stream error is logged. The bitmap returned is then whatever had
                // been decoded before the failure, or null.
                Log.e("Error", e.getMessage());
            }
            return bitmap;
        }

        /**
         * Redraws the whole list instead of setting the bitmap on the held views, so whichever row
         * currently shows this song picks up the cached bitmap, even after recycling.
         */
        protected void onPostExecute(Bitmap result) {
            notifyDataSetChanged();

        }
    }

    /**
     * Writes the array's JSON text straight into a file in the app files directory, replacing its
     * contents. Failures are only logged.
     */
    public void saveData(JSONArray array, String fileName){
        String jsonString = array.toString();

        try (FileWriter file = new FileWriter(context.getFilesDir().getPath() + "/" + fileName)) {
            file.write(jsonString);
            file.flush();
        } catch (IOException e) {
            Log.e("Error", "Saving " + fileName + " failed", e);
        }

    }

    /**
     * Reads the file in one go, sizing the buffer from available(). A missing file, a read error
     * or invalid JSON all give an empty JSONArray, so callers cannot tell a missing file from an
     * empty list.
     */
    public JSONArray getDataFromFile(String fileName){
        String jsonString = null;
        JSONArray jsonarray = null;
        try {
            File fl = new File(context.getFilesDir().getPath() + "/" + fileName);
            FileInputStream fin = new FileInputStream(fl);
            int size = fin.available();
            byte[] buffer = new byte[size];
            fin.read(buffer);
            fin.close();
            jsonString = new String(buffer);

            try{
                jsonarray = new JSONArray(jsonString);
            }catch(JSONException e){
                e.printStackTrace();
            }

        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        }

        // The fallback is a new empty array rather than null, so callers can iterate the result
        // without a null check.
        if(jsonarray == null){
            return new JSONArray();
        } else {
            return jsonarray;
        }
    }
}
