/*
 * RecyclerView adapter for the review checklist, holding the rows in a mutable list and the
 * checked rows as a set of folder strings. Rows with a non-empty folder start checked. Tapping a
 * row toggles it, and touching its handle asks the host to start a drag. onItemMove reorders the
 * list in place, and getSelectedOrdered walks that list so the output follows the current order.
 * Every selection change is reported through SelectionListener so the host can update its counter
 * and buttons.
 */
package com.fennotro.wbt.advancedsearch;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fennotro.wbt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancedReviewAdapter extends RecyclerView.Adapter<AdvancedReviewAdapter.VH> {

    public interface SelectionListener { void onSelectionChanged(); }
    public interface StartDragListener { void onStartDrag(RecyclerView.ViewHolder vh); }

    public static final class Item {
        public final String folder;
        public final String title;
        public final String subtitle;

        public Item(String folder, String title, String subtitle) {
            this.folder = folder;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Held by reference, not copied, so reordering here also reorders the caller's list.
     */
    private final List<Item> items;
    /**
     * Keyed by folder, so rows that share a folder string are checked and unchecked together.
     */
    private final Set<String> selected = new HashSet<>();
    private final StartDragListener dragListener;
    private final SelectionListener selectionListener;

    public AdvancedReviewAdapter(List<Item> items, StartDragListener dragListener,
                     SelectionListener selectionListener) {
        this.items = items;
        this.dragListener = dragListener;
        this.selectionListener = selectionListener;
        for (Item it : items) {
            if (it.folder != null && !it.folder.isEmpty()) selected.add(it.folder);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_advanced_review, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Item item = items.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        holder.subtitle.setVisibility(
                (item.subtitle == null || item.subtitle.isEmpty()) ? View.GONE : View.VISIBLE);
        // The checkbox only reflects the set; selection changes go through the row's click
        // listener.
        holder.check.setChecked(selected.contains(item.folder));

        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time rather than the bound position, because drags move
            // rows without rebinding them.
            int pos = holder.getAdapterPosition();
            // NO_POSITION, for example while a row is being removed, is ignored.
            if (pos == RecyclerView.NO_POSITION) return;
            Item it = items.get(pos);
            if (selected.contains(it.folder)) selected.remove(it.folder);
            else selected.add(it.folder);
            // Rebinds only this row so its checkbox shows the new state.
            notifyItemChanged(pos);
            if (selectionListener != null) selectionListener.onSelectionChanged();
        });

        // Touching the handle starts a drag
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragListener != null) {
                dragListener.onStartDrag(holder);
            }
            // Returns false so the touch is not consumed by the handle.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onItemMove(int from, int to) {
        // Indices outside the list are ignored.
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return;
        Item moved = items.remove(from);
        // Remove then insert shifts the rows in between: [A,B,C] with a move from 0 to 2 gives
        // [B,C,A].
        items.add(to, moved);
        notifyItemMoved(from, to);
    }

    public void setAllSelected(boolean all) {
        selected.clear();
        if (all) {
            for (Item it : items) {
                if (it.folder != null && !it.folder.isEmpty()) selected.add(it.folder);
            }
        }
        // Every row's checkbox may change, so all rows are rebound.
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged();
    }

    public int selectedCount() {
        return selected.size();
    }

    public boolean allSelected() {
        // Compares the number of checked folders with the number of rows.
        return selected.size() == items.size();
    }

    /** Selected folders, ordered by the (drag-reorderable) current position. */
    public List<String> getSelectedOrdered() {
        List<String> out = new ArrayList<>();
        for (Item it : items) {
            if (selected.contains(it.folder)) out.add(it.folder);
        }
        return out;
    }

    /**
     * Caches a row's checkbox, texts and drag handle so they are looked up once per view.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView title;
        final TextView subtitle;
        final TextView dragHandle;

        VH(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.cbSelect);
            title = itemView.findViewById(R.id.tvTitle);
            subtitle = itemView.findViewById(R.id.tvSubtitle);
            dragHandle = itemView.findViewById(R.id.dragHandle);
        }
    }
}
