package com.fennotro.wbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fennotro.wbt.advancedsearch.AdvancedPlaylistReviewActivity;
import com.fennotro.wbt.advancedsearch.AdvancedReviewAdapter;
import com.fennotro.wbt.advancedsearch.AdvancedSearchActivity;
import com.fennotro.wbt.advancedsearch.EmbedderFactory;
import com.fennotro.wbt.advancedsearch.LocalSongSearch;
import com.fennotro.wbt.advancedsearch.TextEmbedder;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the Advanced Search flow end to end under Robolectric. Each flow starts the app through
 * AppStart against the test server, and the Playlists tab's button opens AdvancedSearchActivity. A
 * typed description there yields song folders as that screen's result, which is handed back to
 * MainActivity; naming the playlist then opens AdvancedPlaylistReviewActivity, which creates or
 * appends to it. The private helpers each do one step of that chain, in that order, reading the
 * started intents from the main screen's shadow. Separate tests check the text embedder alone and
 * the subscribe prompt for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {

    /** The app started for a subscriber, its search index ready, on the Playlists tab. */
    private static MainActivity startOnPlaylists() throws Exception {
        AppStart.setPaid();
        MainActivity main = AppStart.start();
        // Searches need the local search index, so the helper blocks until LocalSongSearch reports
        // it is supported.
        TestServer.waitFor(() -> LocalSongSearch.getInstance().isSupported());
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        return main;
    }

    /** Taps Advanced Search and opens the screen it starts. */
    private static AdvancedSearchActivity openSearch(MainActivity main) {
        main.findViewById(R.id.btnAdvancedSearch).performClick();
        // peek leaves the intent queued, so returnResult can later take the same entry with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        // Robolectric only records started activities, so the screen is built from the recorded
        // intent and run through create, start and resume.
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class, started.intent).setup().get();
        // Searching waits until the screen's progress view is hidden.
        TestServer.waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        return search;
    }

    private static void searchFor(AdvancedSearchActivity search, String query) {
        ((EditText) search.findViewById(R.id.etQuery)).setText(query);
        search.findViewById(R.id.btnSearch).performClick();
        // A search with results finishes the screen with its result, while an empty or unmatched
        // one shows a status line; either ends the wait.
        TestServer.waitFor(() -> search.isFinishing() || search.findViewById(R.id.tvStatus).getVisibility() == View.VISIBLE);
    }

    private static String status(AdvancedSearchActivity search) {
        return ((TextView) search.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** Hands the finished screen's result back to the app, as the system does. */
    private static void returnResult(MainActivity main, Activity finished) {
        // getNext removes the entry, so the next returnResult pairs with the screen started after
        // it; receiveResult then delivers the finished screen's code and intent to the main
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Names the playlist for the found songs and opens the review screen the app starts. */
    private static AdvancedPlaylistReviewActivity review(MainActivity main, String name) {
        EditText input = AppStart.dialogEditText();
        // With null the dialog's text is left as it is, as the append test does.
        if (name != null) input.setText(name);
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK makes the main screen start the review screen; peek leaves that intent
        // queued for returnResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AdvancedPlaylistReviewActivity.class, intent).setup().get();
    }

    private static List<String> folders(String playlist) throws Exception {
        // Folders come back in the playlist's stored order; a missing playlist or a missing
        // "Songs" array throws.
        JSONArray songs = PlaylistManager.getInstance().getPlaylist(playlist).getJSONArray("Songs");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) out.add(songs.getJSONObject(i).getString("folder"));
        return out;
    }

    @Test
    public void theShippedEmbedderGivesUnitVectorsOfItsDimension() {
        TextEmbedder embedder = EmbedderFactory.create(RuntimeEnvironment.getApplication());
        assertTrue(embedder.isReady());
        float[] v = embedder.embed("a song about the cross for Good Friday");
        assertEquals(embedder.dimension(), v.length);
        double norm = 0;
        for (float x : v) norm += x * x;
        // The summed squares' root must be 1 within 1e-4, so embed returns a unit-length vector of
        // dimension() entries.
        assertEquals(1.0, Math.sqrt(norm), 1e-4);
    }

    @Test
    public void aDescribedServiceComesBackPartByPartInOrder() throws Exception {
        MainActivity main = startOnPlaylists();
        AdvancedSearchActivity search = openSearch(main);
        searchFor(search, "two songs about grace then a song about the cross");
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        List<String> found = shadowOf(search).getResultIntent().getStringArrayListExtra(AdvancedSearchActivity.EXTRA_FOLDERS);
        assertEquals(3, found.size());
        // The first two found are the two grace songs in either order and the third is either
        // cross song, so the query's part order is kept while the order within a part is left
        // open.
        assertEquals(new java.util.HashSet<>(Arrays.asList("amazing_grace", "grace_greater")), new java.util.HashSet<>(found.subList(0, 2)));
        assertTrue(Arrays.asList("when_i_survey", "old_rugged_cross").contains(found.get(2)));
    }

    @Test
    public void anEmptyQueryAsksForTextAndAnUnmatchedOneSaysSo() throws Exception {
        AdvancedSearchActivity search = openSearch(startOnPlaylists());
        // Whitespace alone counts as empty.
        searchFor(search, "   ");
        assertEquals("Please type something to search.", status(search));
        searchFor(search, "zebra xylophone quantum");
        assertEquals("No matching songs found. Try rephrasing your search.", status(search));
        // Neither query finishes the screen, so the user can try again.
        assertFalse(search.isFinishing());
    }

    @Test
    public void anUnpaidTapIsAskedToSubscribeAndOpensNoScreen() throws Exception {
        // Without setPaid, the tap below shows the subscribe dialog.
        MainActivity main = AppStart.start();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        // Drops what the main screen started while starting, so the null check below sees only
        // what the tap started.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnAdvancedSearch).performClick();
        android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Subscribe $9.99 per month?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void theReviewCreatesThePlaylistInTheDraggedOrderAndQueuesMissingSongs() throws Exception {
        // Only when_i_survey is on the device, so it needs no download if the search picks it as
        // the cross song.
        AppStart.install("when_i_survey");
        MainActivity main = startOnPlaylists();
        AdvancedSearchActivity search = openSearch(main);
        searchFor(search, "two songs about grace then a song about the cross");
        returnResult(main, search);
        AdvancedPlaylistReviewActivity review = review(main, "Lent");

        RecyclerView list = review.findViewById(R.id.recycler);
        AdvancedReviewAdapter adapter = (AdvancedReviewAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>(adapter.getSelectedOrdered());
        // After the move the rows read shown[2], shown[0], shown[1]; tapping row 1 deselects
        // shown[0], which is why the playlist holds just shown[2] then shown[1].
        adapter.onItemMove(2, 0);
        // Runs the looper so the moved rows are laid out before a view holder is looked up.
        AppStart.idle(100);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        review.findViewById(R.id.btnCreate).performClick();
        assertTrue(review.isFinishing());

        assertEquals(Arrays.asList(shown.get(2), shown.get(1)), folders("Lent"));
        List<String> queued = new ArrayList<>();
        for (Song s : Global.getInstance().arrSongsDownloadQueue) queued.add(s.folder);
        // Each kept song that isn't installed is queued in playlist order: just shown[1] when
        // shown[2] is when_i_survey, otherwise both.
        assertEquals("when_i_survey".equals(shown.get(2)) ? Arrays.asList(shown.get(1)) : Arrays.asList(shown.get(2), shown.get(1)), queued);

        returnResult(main, review);
        // Once the review's result reaches the main screen, the new playlist is first in the
        // playlist list.
        assertEquals("Lent", ((android.widget.ListView) main.findViewById(R.id.playlistList)).getAdapter().getItem(0));
    }

    @Test
    public void appendingAddsOnlyTheSongsThePlaylistLacks() throws Exception {
        MainActivity main = startOnPlaylists();
        AdvancedSearchActivity search = openSearch(main);
        searchFor(search, "a song about the cross");
        returnResult(main, search);
        review(main, "Good Friday").findViewById(R.id.btnCreate).performClick();
        // Opening it puts it in the detail pane, whose song list is checked after the append.
        main.objPlaylistFragment.openPlaylist("Good Friday");
        assertEquals(1, folders("Good Friday").size());

        search = openSearch(main);
        // This search can return both cross songs, one of which the playlist already has.
        searchFor(search, "two songs about the cross");
        returnResult(main, search);
        AdvancedPlaylistReviewActivity review = review(main, null);
        // With Good Friday open and no name typed, the review starts in append mode, as its
        // intent's extra shows.
        assertTrue(review.getIntent().getBooleanExtra(AdvancedPlaylistReviewActivity.EXTRA_APPEND, false));
        review.findViewById(R.id.btnCreate).performClick();
        returnResult(main, review);

        // Only the missing cross song is added, with no duplicate, and the open detail list shows
        // both.
        assertEquals(2, folders("Good Friday").size());
        assertEquals(new java.util.HashSet<>(Arrays.asList("when_i_survey", "old_rugged_cross")),
                new java.util.HashSet<>(folders("Good Friday")));
        RecyclerView songs = main.objPlaylistFragment.layoutDetailView.findViewById(R.id.recycler_view);
        assertEquals(2, songs.getAdapter().getItemCount());
    }
}
