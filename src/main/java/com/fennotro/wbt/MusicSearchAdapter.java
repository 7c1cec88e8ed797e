/*
 * Backs a RecyclerView song list whose row layout depends on one adapter-wide mode, not on each
 * item. getItemViewType maps the mode to one of three view types, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it through a binder per holder class. The adapter
 * owns its item list: setItems replaces it, appendItems and clear change it with the matching
 * range notifications, and getItems hands out copies. Artwork loading goes through the shared
 * ArtworkLoader instance and is cancelled for a row when it is recycled. MINE rows show a relative
 * submission date parsed from UTC server timestamps.
 */
package com.fennotro.wbt;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Multi-mode list adapter.
 *
 * <p>Three view types:</p>
 * <ul>
 *   <li>{@link Mode#SEARCH} — artwork + title + artist, no status pill.</li>
 *   <li>{@link Mode#TOP} — artwork + title + artist + request count + status pill.</li>
 *   <li>{@link Mode#MINE} / {@link Mode#COMPLETED} — artwork + title + artist +
 *       submitted-date line + status pill.</li>
 * </ul>
 */
public class MusicSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * COMPLETED shares the MINE layout but is bound differently in bindMyRequest.
     */
    public enum Mode { SEARCH, TOP, MINE, COMPLETED }

    public interface OnSongClickListener {
        void onSongClicked(MusicSong song, int position);
    }

    /** Server timestamps are naive UTC in the form {@code YYYY-MM-DD HH:MM:SS}. */
    private static final SimpleDateFormat SERVER_FMT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
        // Parsing in UTC makes Date.getTime directly comparable with System.currentTimeMillis in
        // formatRelativeDate.
        SERVER_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * No time zone is set, so dates display in the device default zone; SimpleDateFormat is not
     * thread-safe, so both formatters are used only inside synchronized blocks.
     */
    private static final SimpleDateFormat DISPLAY_FMT =
        new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /**
     * Only three view types exist because MINE and COMPLETED both map to VIEW_TYPE_MINE.
     */
    private static final int VIEW_TYPE_SEARCH = 0;
    private static final int VIEW_TYPE_TOP = 1;
    private static final int VIEW_TYPE_MINE = 2;

    private final Context context;          // for inflate
    private final List<MusicSong> items = new ArrayList<>();
    private OnSongClickListener listener;
    /**
     * Defaults to SEARCH; setMode ignores null and sends no change notification, so rows already
     * bound keep their old layout until they are rebound.
     */
    private Mode mode = Mode.SEARCH;

    public MusicSearchAdapter(Context context) {
        this.context = context;
    }

    public void setMode(Mode mode) {
        if (mode != null) this.mode = mode;
    }

    private String currentUserPurchaseToken;
    public void setCurrentUserPurchaseToken(String token) {
        this.currentUserPurchaseToken = token;
    }

    public void setOnSongClickListener(OnSongClickListener l) {
        this.listener = l;
    }

    /** Replace the full set of items. */
    public void setItems(List<MusicSong> next) {
        // Clears then copies, so the caller's list is not held; null just empties the adapter, and
        // notifyDataSetChanged rebinds every row.
        items.clear();
        if (next != null) items.addAll(next);
        notifyDataSetChanged();
    }

    /** Append more items (lazy paging). */
    public void appendItems(List<MusicSong> more) {
        // Null or empty pages return without any notification; start is the old size, so 20
        // existing rows plus 10 new ones notify positions 20 to 29.
        if (more == null || more.isEmpty()) return;
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the old count;
        // nothing is notified when the list was already empty.
        int count = items.size();
        items.clear();
        if (count > 0) notifyItemRangeRemoved(0, count);
    }

    public MusicSong getItem(int position) {
        // Out-of-range positions give null instead of throwing, which the click handler relies on.
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    /** Snapshot of the current list. */
    public List<MusicSong> getItems() {
        // A copy, so changes made to it do not reach the adapter without setItems.
        return new ArrayList<>(items);
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public int getItemViewType(int position) {
        // The view type ignores position: every row uses the layout of the current mode.
        switch (mode) {
            case TOP: return VIEW_TYPE_TOP;
            case MINE:
            case COMPLETED: return VIEW_TYPE_MINE;
            case SEARCH:
            default: return VIEW_TYPE_SEARCH;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Unknown view types fall back to the search layout.
        switch (viewType) {
            case VIEW_TYPE_TOP:
                return new TopVH(inflater.inflate(
                    R.layout.item_music_top_result, parent, false));
            case VIEW_TYPE_MINE:
                return new MyRequestVH(inflater.inflate(
                    R.layout.item_music_my_request, parent, false));
            case VIEW_TYPE_SEARCH:
            default:
                return new SearchVH(inflater.inflate(
                    R.layout.item_music_search_result, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by the holder's class, which onCreateViewHolder chose from the view type.
        MusicSong song = items.get(position);
        if (holder instanceof SearchVH) bindSearch((SearchVH) holder, song);
        else if (holder instanceof TopVH) bindTop((TopVH) holder, song);
        else if (holder instanceof MyRequestVH) bindMyRequest((MyRequestVH) holder, song);

        // The listener and position are read at click time, not bind time, so clicks after inserts
        // or removals report the item now at that position; NO_POSITION means the row has no
        // current adapter position.
        holder.itemView.setOnClickListener(v -> {
            if (listener == null) return;
            int adapterPos = holder.getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return;
            MusicSong current = getItem(adapterPos);
            if (current != null) listener.onSongClicked(current, adapterPos);
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any artwork load tied to this ImageView before the holder is reused for another
        // song.
        ImageView iv = artworkOf(holder);
        if (iv != null) ArtworkLoader.getInstance().cancel(iv);
    }

    private ImageView artworkOf(RecyclerView.ViewHolder holder) {
        if (holder instanceof SearchVH) return ((SearchVH) holder).artwork;
        if (holder instanceof TopVH) return ((TopVH) holder).artwork;
        if (holder instanceof MyRequestVH) return ((MyRequestVH) holder).artwork;
        return null;
    }

    // ---- SEARCH row binder ---------------------------------------------------

    private void bindSearch(SearchVH vh, MusicSong song) {
        vh.title.setText(song.title);
        vh.artist.setText(song.artist);
        ArtworkLoader.getInstance().load(song.artworkUrl, vh.artwork);
    }

    /**
     * In TOP mode the count is always shown; the status pill is hidden when
     * the song is just "requested" and shown (color and label based on
     * status) otherwise.
     */
    private void bindTop(TopVH vh, MusicSong song) {
        vh.title.setText(song.title);
        vh.artist.setText(song.artist);
        vh.count.setText(String.valueOf(song.requestCount));
        ArtworkLoader.getInstance().load(song.artworkUrl, vh.artwork);

        // Visibility is set on every bind because a recycled TOP holder may have had the pill
        // hidden for an earlier 'requested' song.
        applyTopStatusPill(vh.statusBadge, vh.statusLabel, song.status);
    }

    private void bindMyRequest(MyRequestVH vh, MusicSong song) {
        vh.title.setText(song.title);
        vh.artist.setText(song.artist);
        ArtworkLoader.getInstance().load(song.artworkUrl, vh.artwork);

        String statusLabelText;
        String statusText;
        boolean userWasOriginator;
        // COMPLETED rows hide the date and the pill; the pill is still painted with the song's
        // originator flag but stays invisible, and the date text is cleared before returning.
        if (mode == Mode.COMPLETED) {
            statusText = "completed";
            userWasOriginator = song.userWasOriginator;
            // No date or pill in COMPLETED mode.
            vh.date.setVisibility(View.GONE);
            vh.statusBadge.setVisibility(View.GONE);
            vh.statusLabel.setVisibility(View.GONE);
            applyMineStatusPill(vh.statusBadge, vh.statusLabel, statusText, userWasOriginator);
            vh.date.setText("");
            return;
        }
        statusLabelText = "Submitted";
        statusText = song.status;
        userWasOriginator = song.isOriginator;
        // Reset to VISIBLE because a holder of this view type may last have been bound in
        // COMPLETED mode, where these views were hidden.
        vh.date.setVisibility(View.VISIBLE);
        vh.statusBadge.setVisibility(View.VISIBLE);
        vh.statusLabel.setVisibility(View.VISIBLE);
        // For example, a createdAt two hours old gives "Submitted 2 hours ago".
        vh.date.setText(formatRelativeDate(song.createdAt, statusLabelText));
        applyMineStatusPill(vh.statusBadge, vh.statusLabel, statusText, userWasOriginator);
    }

    /**
     * TOP mode: hide the pill entirely for the default 'requested' status.
     * Otherwise: 'pending' / 'completed' / 'rejected' get colored accordingly.
     */
    private void applyTopStatusPill(View badge, TextView label, String rawStatus) {
        // Status is compared case-insensitively in Locale.US; null becomes "", which falls through
        // to the PENDING branch.
        String status = rawStatus == null ? "" : rawStatus.toLowerCase(Locale.US);
        if ("requested".equals(status)) {
            // The count chip alone is shown for 'requested' rows.
            badge.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            return;
        }
        badge.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);

        int color;
        String text;
        if ("completed".equals(status)) {
            // Colors are opaque ARGB ints, alpha 0xFF.
            color = 0xFF34C759;
            text = "COMPLETED";
        } else if ("rejected".equals(status)) {
            color = 0xFFFF3B30;
            text = "REJECTED";
        } else {
            // 'pending' or anything else
            color = 0xFFFF9500;
            text = "PENDING";
        }
        paintPill(badge, label, color, text);
    }

    /**
     * MINE / COMPLETED mode: 'requested' is special. If you were the
     * originator it's "REQUESTED" (blue); if you only up-voted it it's
     * "VOTED" (purple).
     */
    private void applyMineStatusPill(View badge, TextView label,
                                     String rawStatus, boolean originator) {
        // Branch order matters: 'completed' and 'rejected' ignore the originator flag, and the
        // non-originator 'requested' case must be tested before the plain 'requested' case. Null
        // or unknown status shows PENDING.
        String status = rawStatus == null ? "" : rawStatus.toLowerCase(Locale.US);
        int color;
        String text;
        if ("completed".equals(status)) {
            color = 0xFF34C759;
            text = "COMPLETED";
        } else if ("rejected".equals(status)) {
            color = 0xFFFF3B30;
            text = "REJECTED";
        } else if ("requested".equals(status) && !originator) {
            color = 0xFFAF52DE; // voted
            text = "VOTED";
        } else if ("requested".equals(status)) {
            color = 0xFF007AFF;
            text = "REQUESTED";
        } else {
            // pending or unknown
            color = 0xFFFF9500;
            text = "PENDING";
        }
        paintPill(badge, label, color, text);
    }

    private void paintPill(View badge, TextView label, int baseColor, String text) {
        // A new drawable is built on each call, so no two rows share one background; the radius 9
        // is in dp scaled by density, e.g. 27 px at density 3.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(baseColor);
        bg.setCornerRadius(9 * badge.getResources().getDisplayMetrics().density);
        badge.setBackground(bg);
        label.setText(text);
    }

    private String formatRelativeDate(String naiveServerDate, String prefix) {
        // Null or empty input gives "", leaving the date line blank.
        if (TextUtils.isEmpty(naiveServerDate)) return "";
        try {
            Date d;
            synchronized (SERVER_FMT) {
                d = SERVER_FMT.parse(naiveServerDate);
            }
            if (d == null) return "";
            long diffSec = (System.currentTimeMillis() - d.getTime()) / 1000L;
            // A timestamp in the future counts as zero seconds old and shows "just now".
            if (diffSec < 0) diffSec = 0;
            if (diffSec < 60) return prefix + " just now";
            if (diffSec < 3600) {
                long m = diffSec / 60;
                return prefix + " " + m + (m == 1 ? " minute ago" : " minutes ago");
            }
            // Each bucket uses integer division, e.g. 5400 s is at least 3600 and under 86400, so
            // h = 1 and the text ends "1 hour ago".
            if (diffSec < 86400) {
                long h = diffSec / 3600;
                return prefix + " " + h + (h == 1 ? " hour ago" : " hours ago");
            }
            // From seven days (604800 s) on, the text switches to an absolute date in the MMM d,
            // yyyy pattern.
            if (diffSec < 86400 * 7) {
                long dd = diffSec / 86400;
                return prefix + " " + dd + (dd == 1 ? " day ago" : " days ago");
            }
            synchronized (DISPLAY_FMT) {
                return prefix + " " + DISPLAY_FMT.format(d);
            }
        } catch (Exception e) {
            // Any failure, including the ParseException for text not matching the server pattern,
            // yields "" instead of propagating.
            return "";
        }
    }

    // ---- ViewHolders ---------------------------------------------------------

    static class SearchVH extends RecyclerView.ViewHolder {
        /**
         * All three holders look up the same artwork, title and artist ids, so artworkOf and the
         * binders find the same kinds of view in each layout.
         */
        final ImageView artwork;
        final TextView title;
        final TextView artist;
        SearchVH(View v) {
            super(v);
            artwork = v.findViewById(R.id.amsArtwork);
            title = v.findViewById(R.id.amsTitle);
            artist = v.findViewById(R.id.amsArtist);
        }
    }

    static class TopVH extends RecyclerView.ViewHolder {
        final ImageView artwork;
        final TextView title;
        final TextView artist;
        final TextView count;
        final TextView countSubtitle;
        final View statusBadge;
        final TextView statusLabel;
        TopVH(View v) {
            super(v);
            artwork = v.findViewById(R.id.amsArtwork);
            title = v.findViewById(R.id.amsTitle);
            artist = v.findViewById(R.id.amsArtist);
            count = v.findViewById(R.id.amsCount);
            countSubtitle = v.findViewById(R.id.amsCountSubtitle);
            statusBadge = v.findViewById(R.id.amsStatusBadge);
            statusLabel = v.findViewById(R.id.amsStatusLabel);
        }
    }

    static class MyRequestVH extends RecyclerView.ViewHolder {
        final ImageView artwork;
        final TextView title;
        final TextView artist;
        /**
         * Filled only by bindMyRequest; in COMPLETED mode it is hidden and emptied.
         */
        final TextView date;
        final View statusBadge;
        final TextView statusLabel;
        MyRequestVH(View v) {
            super(v);
            artwork = v.findViewById(R.id.amsArtwork);
            title = v.findViewById(R.id.amsTitle);
            artist = v.findViewById(R.id.amsArtist);
            date = v.findViewById(R.id.amsDate);
            statusBadge = v.findViewById(R.id.amsStatusBadge);
            statusLabel = v.findViewById(R.id.amsStatusLabel);
        }
    }
}
