/*
 * Shows the song's sections as a list the user can reorder by long-press drag, duplicate, and
 * repeat more or fewer times, and pushes each change back to the playing screen held in the static
 * activity. On start the list comes from the host's saved rearrangement, or is built from the
 * global section list with every repeat count set to 1. Each edit changes the shared JSONArray,
 * saves it through the host, sets Player.isSectionRearranged and shouldReloadSong, and asks the
 * host to refresh. Leaving by Done or Back stops the host's players once if any change was made.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionRearrangeActivity extends AppCompatActivity {

    /**
     * Host screen whose methods are called throughout; the casts expect a PlayTabletActivity on
     * tablets and a PlayActivity otherwise, so it must be set before this screen opens.
     */
    public static Activity activity;
    /**
     * Working list of sections, each a JSONObject with Name, StartTime, EndTime and a repeat
     * count; the adapter reads it directly, so it must be changed before notifying the adapter.
     */
    public JSONArray arrSection;
    /**
     * Position where the current drag started; -1 means no drag is in progress, and clearView
     * resets it after each drag.
     */
    int dragFrom = -1;
    /**
     * Latest target position of the current drag, or -1 when nothing has moved.
     */
    int dragTo = -1;
    ListView listView;
    Runnable runnable;
    /**
     * Static, so the flag outlives this instance; it is set on any edit and cleared when Done or
     * Back stops the host's players.
     */
    static boolean shouldReloadSong;
    /**
     * Edit mode only controls whether the drag handle is shown; long-press dragging works in both
     * modes.
     */
    boolean isEdit = false;
    private RecyclerView.Adapter adapterRecycle;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips building the screen and returns to Splash when app setup has not run, since the
        // host and global data used below would not be ready.
        if (!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_section_rearrange);

        // FLAG_SECURE blocks screenshots and display of this window on non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        if (Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Takes the host's saved order; a null result means nothing has been rearranged yet, which
        // the block further down handles.
        if (Global.getInstance().isDeviceTablet) {
            arrSection = ((PlayTabletActivity) activity).getRearrangedSection();
        } else {
            arrSection = ((PlayActivity) activity).getRearrangedSection();
        }
        Button resetButton = findViewById(R.id.buttonReset);
        Button btnEdit = findViewById(R.id.buttonedit);
        Button doneButton = findViewById(R.id.buttonDone);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonResetClicked();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebinding every row is what shows or hides each row's drag handle for the new
                // mode.
                isEdit = !isEdit;
                if (isEdit) btnEdit.setText("Done");
                else btnEdit.setText("Edit");

                adapterRecycle.notifyDataSetChanged();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is told to stop its players only if an edit happened, and the flag is
                // cleared first so it cannot fire twice.
                finish();
                if (shouldReloadSong) {
                    shouldReloadSong = false;
                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).stopPlayers(true, true);
                    } else {
                        ((PlayActivity) activity).stopPlayers(true, true);
                    }
                }
            }
        });


        // Builds the default order, one entry per global section in the same order with count 1,
        // for example three sections give three rows each showing 1.
        if (arrSection == null) {
            arrSection = new JSONArray();
            for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
                Map<String, String> dicSection = Global.getInstance().arrSection.get(i);
                JSONObject objSection = new JSONObject();
                try {
                    objSection.put("count", 1);
                    objSection.put("Name", dicSection.get("Name"));
                    objSection.put("EndTime", dicSection.get("EndTime"));
                    objSection.put("StartTime", dicSection.get("StartTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrSection.put(objSection);
            }
        }


        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager((LinearLayoutManager) layoutManager);
        adapterRecycle = new PlanetAdapter();
        recyclerView.setAdapter(adapterRecycle);


        // The directions passed here are not used for dragging, because getMovementFlags below is
        // overridden and returns its own flags.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed in all four directions and swipe flags are 0, so rows can
                // never be swiped away.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                // onMove fires once per row crossed while dragging; only the visible rows move
                // here and arrSection stays unchanged until the drag ends.
                final int fromPos = source.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                // move item in `fromPos` to `toPos` in adapter; the data itself is moved once the drag ends.

                if (dragFrom == -1) {
                    dragFrom = fromPos;
                }
                dragTo = toPos;
                adapterRecycle.notifyItemMoved(fromPos, toPos);


                return true;
            }

            // Applies a whole drag as one remove and insert. Example: rows A,B,C,D dragged from 0
            // to 2 give B,C,D after the remove, then B,C,A,D after the insert, the same order the
            // adjacent moves left on screen.
            private void reallyMoved(int from, int to) {
                try {
                    JSONObject objFrom = arrSection.getJSONObject(from);
                    arrSection.remove(from);
                    try {
                        addToPos(to, objFrom, arrSection);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                    } else {
                        ((PlayActivity) activity).saveRearrangeSection(arrSection);
                    }
                    // Marks the order as custom and asks for a reload when this screen is left.
                    Player.isSectionRearranged = true;
                    shouldReloadSong = true;
                    // A full rebind keeps every row bound to its new index after the data move.
                    adapterRecycle.notifyDataSetChanged();

                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).updateSectionRearrange();
                    } else {
                        ((PlayActivity) activity).updateSectionRearrange();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Skips the update when the row was only picked up or was dropped where it
                // started.
                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                    reallyMoved(dragFrom, dragTo);
                }
                // Both markers go back to -1 so the next drag starts fresh.
                dragTo = -1;
                dragFrom = -1;

            }
        };
        ItemTouchHelper updateThread = new ItemTouchHelper(touchHelperCallback);

        updateThread.attachToRecyclerView(recyclerView);
    }


    /**
     * Asks before discarding the custom order; Cancel has no listener, so it only closes the
     * dialog.
     */
    public void buttonResetClicked() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Section Rearrange");
        builder.setMessage("Are you sure you want to reset Section rearrange?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Rebuilds the same default list as onCreate, one entry per global section with
                // count 1, throwing away all moves, duplicates and counts.
                arrSection = new JSONArray();
                for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
                    Map<String, String> dicSection = Global.getInstance().arrSection.get(i);
                    JSONObject objSection = new JSONObject();
                    try {
                        objSection.put("count", 1);
                        objSection.put("Name", dicSection.get("Name"));
                        objSection.put("EndTime", dicSection.get("EndTime"));
                        objSection.put("StartTime", dicSection.get("StartTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    arrSection.put(objSection);
                }

                // The host drops its saved order instead of saving the default, and
                // isSectionRearranged is cleared, unlike every other edit, which sets it.
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) activity).removeSectionRearrange();
                } else {
                    ((PlayActivity) activity).removeSectionRearrange();
                }
                adapterRecycle.notifyDataSetChanged();
                Player.isSectionRearranged = false;
                shouldReloadSong = true;
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) activity).updateSectionRearrange();
                } else {
                    ((PlayActivity) activity).updateSectionRearrange();
                }
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Inserts item at pos by shifting later entries up one place, since the JSONArray in use has
     * no insert call. Example: A,B,C with pos 1 becomes A,B,C,C, then A,B,B,C, then A,X,B,C. A pos
     * equal to the length appends.
     */
    public void addToPos(int pos, JSONObject item, JSONArray arrPlay) throws JSONException {
        for (int i = arrPlay.length(); i > pos; i--) {
            arrPlay.put(i, arrPlay.get(i - 1));
        }
        arrPlay.put(pos, item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same one-time stop of the host's players as the Done button, run after the normal back
        // handling.
        if (shouldReloadSong) {
            shouldReloadSong = false;
            if (Global.getInstance().isDeviceTablet) {
                ((PlayTabletActivity) activity).stopPlayers(true, true);
            } else {
                ((PlayActivity) activity).stopPlayers(true, true);
            }
        }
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
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Binds each entry of arrSection to one row and wires that row's duplicate, plus and minus
     * buttons to change the list in place.
     */
    public class PlanetAdapter extends RecyclerView.Adapter<PlanetAdapter.PlanetViewHolder> {

        private PlanetAdapter() {
        }

        @Override
        public PlanetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.section_rearrange_layout, parent, false);

            return new PlanetViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PlanetViewHolder holder, final int pos) {

            JSONObject objData;
            // optJSONObject returns null instead of throwing when the entry at pos is missing or
            // is not an object.
            if (arrSection == null) objData = null;
            else objData = arrSection.optJSONObject(pos);
            try {
                holder.textView.setText(objData.getString("Name"));
                // The count is read as a string so it can be shown directly in the row.
                holder.textViewCount.setText(objData.getString("count"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isEdit) holder.imgDrag.setVisibility(View.VISIBLE);
            else holder.imgDrag.setVisibility(View.GONE);

            // The listeners capture pos as it was when the row was bound; the full rebind after
            // each edit refreshes it.
            holder.buttonDup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject objToPos = null;
                    try {
                        objToPos = arrSection.getJSONObject(pos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A new object is built so the duplicate can be changed later without changing
                    // the original; it copies the count as well, so a row repeated 3 times gives
                    // two rows of 3.
                    JSONObject objFrom = new JSONObject();
                    try {
                        objFrom.put("count", objToPos.get("count"));
                        objFrom.put("Name", objToPos.get("Name"));
                        objFrom.put("EndTime", objToPos.get("EndTime"));
                        objFrom.put("StartTime", objToPos.get("StartTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The copy goes straight after its source, so A,B with A duplicated
                        // becomes A,A,B.
                        addToPos(pos + 1, objFrom, arrSection);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                    } else {
                        ((PlayActivity) activity).saveRearrangeSection(arrSection);
                    }
                    Player.isSectionRearranged = true;
                    shouldReloadSong = true;
                    adapterRecycle.notifyDataSetChanged();

                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).updateSectionRearrange();
                    } else {
                        ((PlayActivity) activity).updateSectionRearrange();
                    }

                }
            });
            holder.buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject objData = arrSection.getJSONObject(pos);
                        int count = objData.getInt("count");
                        // Counts stop at 0 and never go negative; a row at 0 stays in the list,
                        // and pressing minus again changes nothing.
                        if (count == 0) return;
                        objData.put("count", count - 1);
                        Player.isSectionRearranged = true;
                        shouldReloadSong = true;
                        if (Global.getInstance().isDeviceTablet) {
                            ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayTabletActivity) activity).updateSectionRearrange();
                        } else {
                            ((PlayActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayActivity) activity).updateSectionRearrange();
                        }
                        adapterRecycle.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject objData = arrSection.getJSONObject(pos);
                        int count = objData.getInt("count");
                        // There is no upper limit; every press adds one, so 1 becomes 2, then 3.
                        objData.put("count", count + 1);

                        Player.isSectionRearranged = true;
                        shouldReloadSong = true;
                        if (Global.getInstance().isDeviceTablet) {
                            ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);

                            ((PlayTabletActivity) activity).updateSectionRearrange();
                        } else {
                            ((PlayActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayActivity) activity).updateSectionRearrange();
                        }

                        adapterRecycle.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports no rows rather than failing while the list is unset.
            if (arrSection == null) return 0;
            else return arrSection.length();
        }

        /**
         * Holds the row's views, found once when the row is created, so binding does not look them
         * up again.
         */
        public class PlanetViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {
            protected TextView textView;
            protected Button buttonDup;
            protected Button buttonPlus;
            protected Button buttonMinus;
            protected TextView textViewCount;
            protected ImageView imgDrag;

            public PlanetViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
                textView = itemView.findViewById(R.id.label);
                buttonDup = itemView.findViewById(R.id.buttonDuplicate);
                buttonPlus = itemView.findViewById(R.id.buttonplus);
                buttonMinus = itemView.findViewById(R.id.buttonminus);
                textViewCount = itemView.findViewById(R.id.textViewSectionCount);
                imgDrag = itemView.findViewById(R.id.imageView8);
            }

            @Override
            public void onClick(View v) {
                getAdapterPosition();
            }
        }
    }
}
