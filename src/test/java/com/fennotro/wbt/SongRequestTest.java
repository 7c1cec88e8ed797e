/*
 * Exercises the song request screens against a local TestServer started before every test.
 * MusicSearchActivity lists and searches catalog songs; tapping a row opens
 * MusicSongDetailActivity, whose state text reports the server's replies. The token stored in
 * shared preferences picks which user the server sees, so tests set it before opening screens.
 * Replies arrive asynchronously, so the helpers idle the main looper and poll with
 * TestServer.waitFor instead of asserting at once. Tests cover the top list and paging, search
 * hints, requests and refusals, bans and appeals, flagging, the My Requests and Completed tabs,
 * and direct request manager calls.
 */
package com.fennotro.wbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongRequestTest {

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * commit writes synchronously, so a screen opened right after reads the new token. With no
     * token stored, the screens behave as for a user without a subscription.
     */
    private static void setToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("OriginalTransactionID", Context.MODE_PRIVATE)
                .edit().putString("OriginalTransactionID", token).commit();
    }

    private static MusicSearchActivity openSearchScreen() {
        // setup() takes the activity through create, start and resume. The helper returns only
        // after the first page of results has arrived.
        MusicSearchActivity activity = Robolectric.buildActivity(MusicSearchActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.amsRecyclerView);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    private static RecyclerView.Adapter<?> listOf(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.amsRecyclerView)).getAdapter();
    }

    private static void search(MusicSearchActivity activity, String text) {
        EditText box = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        box.setText(text);
        // Idling 300 ms after typing lets any delayed search the text change posts run before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Searches for one title and waits until it is the only result. */
    private static void searchFor(MusicSearchActivity activity, String title) {
        search(activity, title);
        MusicSearchAdapter adapter = (MusicSearchAdapter) listOf(activity);
        TestServer.waitFor(() -> adapter.getItemCount() == 1 && title.equals(adapter.getItem(0).title));
    }

    /** Taps the row showing the title and opens the screen it starts. */
    private static MusicSongDetailActivity openRow(MusicSearchActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.amsRecyclerView);
        // Rows are laid out first, and only attached children are scanned, so the title must be on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.amsTitle);
            // If several rows match, the last wins. If none match, row stays null and the click
            // below fails the test.
            if (title.equals(t.getText().toString())) row = list.getChildAt(i);
        }
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The click only records the started intent; building the detail activity from it here is
        // what opens the screen. Calling twice therefore gives two separate screens for the same
        // song.
        return Robolectric.buildActivity(MusicSongDetailActivity.class, intent).setup().get();
    }

    private static String state(Activity detail) {
        return ((TextView) detail.findViewById(R.id.msdState)).getText().toString();
    }

    private static void waitForState(Activity detail, String start) {
        // Matches on a prefix, so callers can wait for the start of a longer message.
        TestServer.waitFor(() -> state(detail).startsWith(start));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void topListShowsMostRequestedFirstAndPagesOnScroll() {
        MusicSearchActivity activity = openSearchScreen();
        RecyclerView list = activity.findViewById(R.id.amsRecyclerView);
        // The first page holds 25 songs, and the top row is the most requested song, with a count
        // of 3.
        assertEquals(25, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Jesus Paid It All", ((TextView) list.getChildAt(0).findViewById(R.id.amsTitle)).getText());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.amsCount)).getText());

        // Scrolling far past the end loads the next page, seen as more than 25 items.
        list.scrollBy(0, 100000);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() > 25);
    }

    @Test
    public void searchFindsSongsAndHintsUnderTwoCharacters() {
        MusicSearchActivity activity = openSearchScreen();
        // One character shows the hint and empties the list instead of querying.
        search(activity, "w");
        TextView empty = activity.findViewById(R.id.amsEmptyView);
        assertEquals("Type at least 2 characters to search", empty.getText().toString());
        assertEquals(0, listOf(activity).getItemCount());

        search(activity, "wesley");
        TestServer.waitFor(() -> listOf(activity).getItemCount() == 4);
        // Once search results show, the tab strip is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.amsTabLayout).getVisibility());
    }

    @Test
    public void requestingASongThenTheServersRefusals() {
        setToken("tok-requester");
        MusicSearchActivity activity = openSearchScreen();
        searchFor(activity, "Standing on the Promises");
        // Both screens load before either sends, so the second still offers the request button and
        // its send meets the server's duplicate check.
        MusicSongDetailActivity first = openRow(activity, "Standing on the Promises");
        MusicSongDetailActivity second = openRow(activity, "Standing on the Promises");
        waitForState(first, "No one has requested");
        waitForState(second, "No one has requested");

        first.findViewById(R.id.msdRequest).performClick();
        waitForState(first, "Your request was sent.");
        assertTrue(MusicSearchActivity.topNeedsRefresh && MusicSearchActivity.mineNeedsRefresh);

        second.findViewById(R.id.msdRequest).performClick();
        waitForState(second, "You have already requested this song (requested).");

        // Each pair is a title and the refusal the server's reply should put in the state text.
        for (String[] refused : new String[][]{
                {"Just As I Am", "This song is already in the catalog."},
                {"Softly and Tenderly", "This song was requested before and not accepted."}}) {
            searchFor(activity, refused[0]);
            MusicSongDetailActivity detail = openRow(activity, refused[0]);
            waitForState(detail, "No one has requested");
            detail.findViewById(R.id.msdRequest).performClick();
            waitForState(detail, refused[1]);
        }
    }

    @Test
    public void aBannedUserIsRefusedAndCanAppealOnce() {
        setToken("tok-banned");
        MusicSearchActivity activity = openSearchScreen();
        // Jesus Paid It All is already the top row, so no search is needed. It already has
        // requests, so the button offers a vote.
        MusicSongDetailActivity detail = openRow(activity, "Jesus Paid It All");
        waitForState(detail, "3 requests so far.");
        assertEquals("Vote for This Song", ((TextView) detail.findViewById(R.id.msdRequest)).getText());
        detail.findViewById(R.id.msdRequest).performClick();
        waitForState(detail, "Your account can't make requests.\nReason: Repeated spam requests");

        // The same appeal is sent twice: the first is accepted and the second is refused as
        // already under review.
        for (String expected : new String[]{"Your appeal was sent.", "Your appeal is already under review."}) {
            detail.findViewById(R.id.msdAppeal).performClick();
            AlertDialog dialog = latestDialog();
            AppStart.dialogEditText().setText("Please reconsider.");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForState(detail, expected);
        }
    }

    @Test
    public void flaggingNeedsAReasonForOtherAndCountsOncePerUser() {
        setToken("tok-flagger");
        MusicSearchActivity activity = openSearchScreen();
        searchFor(activity, "Come, Thou Almighty King");
        MusicSongDetailActivity first = openRow(activity, "Come, Thou Almighty King");
        MusicSongDetailActivity second = openRow(activity, "Come, Thou Almighty King");
        waitForState(first, "No one has requested");
        waitForState(second, "No one has requested");

        first.findViewById(R.id.msdFlag).performClick();
        AlertDialog dialog = latestDialog();
        // Item 2 is the Other type. Sending it with no text gets the server's reason-required
        // error, and the dialog must be opened again to retry.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(first, "Reason text required for 'Other' flag type.");

        first.findViewById(R.id.msdFlag).performClick();
        dialog = latestDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        AppStart.dialogEditText().setText("Duplicate of another entry");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(first, "Thanks, the song was flagged for review.");
        // A successful flag hides the flag button on that screen only. The second screen, loaded
        // earlier, still shows it.
        assertEquals(View.GONE, first.findViewById(R.id.msdFlag).getVisibility());

        second.findViewById(R.id.msdFlag).performClick();
        // Sending again from the second screen is refused because the same token already flagged
        // this song.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(second, "You have already flagged this song.");
    }

    /**
     * Selects each tab whose label matches. If no label matches, nothing is selected.
     */
    private static void selectTab(MusicSearchActivity activity, String text) {
        TabLayout tabs = activity.findViewById(R.id.amsTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
    }

    @Test
    public void myRequestsNeedASubscriptionAndOpenReadOnly() {
        // With no token stored, My Requests shows a subscription message in the empty view instead
        // of a list.
        MusicSearchActivity unpaid = openSearchScreen();
        selectTab(unpaid, "My Requests");
        assertEquals("Subscription required to view your requests.",
                ((TextView) unpaid.findViewById(R.id.amsEmptyView)).getText().toString());

        setToken("tok-ben");
        MusicSearchActivity activity = openSearchScreen();
        selectTab(activity, "My Requests");
        TestServer.waitFor(() -> listOf(activity).getItemCount() == 2);
        MusicSongDetailActivity detail = openRow(activity, "Jesus Paid It All");
        // The state is asserted without waiting, so it is set when the screen opens. Both action
        // buttons are hidden because rows from My Requests open read-only.
        assertEquals("You voted for this song.", state(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.msdRequest).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.msdFlag).getVisibility());
    }

    @Test
    public void completedTabAppearsOnlyForAFullPage() {
        setToken("tok-anna");
        MusicSearchActivity few = openSearchScreen();
        // The eligibility check finishes in the background and stores an eligible key in
        // WBTCompletedTabPrefs. Waiting for that key means the tab count read next is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestServer.waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("WBTCompletedTabPrefs", Context.MODE_PRIVATE).contains("eligible"));
        // A user without a full page of completed songs keeps two tabs.
        assertEquals(2, ((TabLayout) few.findViewById(R.id.amsTabLayout)).getTabCount());

        setToken("tok-veteran");
        MusicSearchActivity activity = openSearchScreen();
        TabLayout tabs = activity.findViewById(R.id.amsTabLayout);
        // For this user a third, Completed tab appears, and selecting it lists 21 songs.
        TestServer.waitFor(() -> tabs.getTabCount() == 3);
        selectTab(activity, "Completed");
        TestServer.waitFor(() -> listOf(activity).getItemCount() == 21);
    }

    @Test
    public void formRequestAndPurchaseTokenUpdateReachTheServer() throws Exception {
        // A one-element array lets the anonymous callback set a flag the test can poll.
        boolean[] sentOnMainThread = {false};
        SongRequestManager.getInstance().sendSongRequest("https://video.example/watch?v=abc", "tok-form",
                "New Song", "New Artist", new SongRequestManager.RequestCallback() {
                    // The flag is set only if onSuccess runs on the main looper thread, so the
                    // wait ends only when the callback is delivered there.
                    @Override public void onSuccess() { sentOnMainThread[0] = android.os.Looper.getMainLooper().isCurrentThread(); }
                    @Override public void onError(Exception e) { }
                });
        TestServer.waitFor(() -> sentOnMainThread[0]);

        boolean[] updated = {false};
        // After the token is renamed on the server, My Requests opened with the renewed token is
        // expected to list one request.
        SongRequestManager.getInstance().updatePurchaseTokenOnServer("tok-erin", "tok-erin-renewed",
                new SongRequestManager.RequestCallback() {
                    @Override public void onSuccess() { updated[0] = true; }
                    @Override public void onError(Exception e) { }
                });
        TestServer.waitFor(() -> updated[0]);
        setToken("tok-erin-renewed");
        MusicSearchActivity activity = openSearchScreen();
        selectTab(activity, "My Requests");
        TestServer.waitFor(() -> listOf(activity).getItemCount() == 1);
    }
}
