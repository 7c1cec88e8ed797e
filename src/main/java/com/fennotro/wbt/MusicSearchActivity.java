/*
 * Drives a song-request screen whose single list shows one of four modes: top requests, the user's
 * own requests, completed songs, or search results. Tab taps and the search box both funnel into
 * switchToMode, which caches the outgoing list, restores the incoming one, and starts a first load
 * if that mode has none yet. Each mode keeps its own offset, hasMore and loading fields, and each
 * load method fetches through the SongRequestManager singleton and discards responses that arrive
 * after the user has moved to another mode. Scrolling near the end drives paging through
 * tryLoadMore, and a background first-page fetch of completed songs decides whether the Completed
 * tab is added and also seeds its data.
 */
package com.fennotro.wbt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * currentMode decides which list the adapter shows, and every async callback below compares
 * against it before touching the adapter, so a response for a mode the user has left only resets
 * its loading flags.
 */
public class MusicSearchActivity extends AppCompatActivity {

    // ---- Tab Definitions ----
    private static final Object TAG_TOP       = MusicSearchAdapter.Mode.TOP;
    /**
     * The tab tags are the Mode constants themselves, so the tab listener can cast getTag() back
     * to a Mode and syncTabSelection can match tabs with ==, which is reliable because each enum
     * constant is a single instance.
     */
    private static final Object TAG_MINE      = MusicSearchAdapter.Mode.MINE;
    private static final Object TAG_COMPLETED = MusicSearchAdapter.Mode.COMPLETED;

    /**
     * Passed unchanged as the storefront argument of every search request.
     */
    private static final String STOREFRONT = "us";

    /**
     * Applied after trimming, so a query of "a " counts as one character and never reaches the
     * network; it only shows the hint text.
     */
    private static final int MIN_QUERY_LENGTH = 2;
    /**
     * Each keystroke removes the previously scheduled search, so typing "abc" quickly issues one
     * search for "abc", this many milliseconds after the last key.
     */
    private static final long DEBOUNCE_MS = 300L;

    // Trigger load-more when the last visible item is within this many items of the end.
    private static final int LOAD_MORE_THRESHOLD = 5;

    // Hard cap on the search offset; load-more stops once it is reached.
    private static final int MAX_SEARCH_OFFSET = 200;

    // ---- SharedPreferences for Completed Tab eligibility ----
    private static final String PREFS_COMPLETED_TAB = "WBTCompletedTabPrefs";
    /**
     * Holds the last gating result; reads default to false when it has never been written.
     */
    private static final String KEY_COMPLETED_TAB_ELIGIBLE = "eligible";

    // ---- Views ----
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private SearchView searchView;
    private TextView titleLabel;
    private ImageButton btnClose;

    // ---- State ----
    private MusicSearchAdapter.Mode currentMode = MusicSearchAdapter.Mode.TOP;
    /**
     * Always the last non-search mode (switchToMode never assigns SEARCH here), so clearing the
     * search box returns to whichever list tab was shown before.
     */
    private MusicSearchAdapter.Mode lastListMode = MusicSearchAdapter.Mode.TOP; // 给 search 返回用
    private MusicSearchAdapter adapter;

    /**
     * Read once in onCreate and empty when nothing is stored; the My Requests, Completed and
     * gating loads all refuse to send a request while it is empty.
     */
    private String currentPurchaseToken;

    // Per-mode pagination/loading state
    private int topOffset = 0;
    /**
     * Offsets count the items already loaded and are sent as the next page's start; hasMore comes
     * from the response, and the loading flag blocks a second concurrent request until one of the
     * callbacks clears it.
     */
    private boolean topHasMore = true;
    private boolean topLoading = false;

    /**
     * Capped by MAX_SEARCH_OFFSET; reset to 0 on every initial search.
     */
    private int searchOffset = 0;
    private boolean searchHasMore = true;
    private boolean searchLoading = false;
    /**
     * Null while the box is empty or shorter than MIN_QUERY_LENGTH; search responses are matched
     * against it to detect staleness.
     */
    private String activeQuery;

    /**
     * My Requests is fetched in one request, so it needs no offset or hasMore.
     */
    private boolean mineLoading = false;

    private int completedOffset = 0;
    /**
     * Starts false, unlike topHasMore, so load-more cannot fire for Completed until a first page
     * has reported hasMore.
     */
    private boolean completedHasMore = false;
    private boolean completedLoading = false;

    // ---- Completed Tab eligibility gating ----
    // Seeded from the first-page prefetch so we don't re-fetch when the user taps the tab.
    private List<MusicSong> completedSeedItems = null;
    /**
     * completedSeedItems is non-null only between an eligible gating response and the first switch
     * into COMPLETED, which consumes and nulls it; once completedInitialLoadDone is true the
     * gating response no longer overwrites the Completed state.
     */
    private boolean completedInitialLoadDone = false;
    /**
     * Makes installCompletedTabIfNeeded idempotent, since both onCreate and the gating callback
     * may call it.
     */
    private boolean completedTabInstalled = false;

    // ---- Tab switch cache ----
    // Stores items per-mode so tab switches don't lose data.
    private List<MusicSong> topCachedItems = new ArrayList<>();
    /**
     * Each cache is always reassigned to a new ArrayList copy, never edited in place.
     */
    private List<MusicSong> mineCachedItems = new ArrayList<>();
    private List<MusicSong> completedCachedItems = new ArrayList<>();
    /**
     * When true, switchToMode shows the cache instead of fetching; onResume resets them to force a
     * re-fetch.
     */
    private boolean topInitialLoadDone = false;
    private boolean mineInitialLoadDone = false;

    /**
     * Bound to the main looper, so debounced searches run on the UI thread where they may touch
     * views.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The single scheduled debounced search, kept so it can be removed; null when none is pending.
     */
    private Runnable pendingSearchRunnable;

    /**
     * Raised around programmatic tab.select() calls so the selection listener does not re-enter
     * switchToMode.
     */
    private boolean suppressTabListener = false;

    // Cross-screen refresh flags. onResume consumes them so the next visit
    // to a given tab re-fetches its data.
    static boolean topNeedsRefresh = false;
    /**
     * Being static, a flag set while no instance is alive is still seen by the next instance's
     * first onResume; right after onCreate that onResume calls loadTop(true) again, which returns
     * at once because the first request has topLoading set.
     */
    static boolean mineNeedsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views are bound before any setup uses them, the token is read before the
        // adapter receives it, and the two fixed tabs exist before the Completed tab is appended
        // after them.
        setContentView(R.layout.activity_music_search);

        bindViews();
        readPurchaseToken();
        setupAdapter();
        setupRecyclerView();
        setupSwipeRefresh();
        setupSearchView();
        setupTabs();
        setupCloseButton();

        // Make the search bar and tab bar visible immediately.
        searchView.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        // If the user was eligible in a previous session, install the Completed tab
        // right away.
        if (isCompletedTabPersistedEligible()) {
            installCompletedTabIfNeeded();
        }

        // currentMode is TOP here, so loadTop fills the list while the gating fetch runs alongside
        // it and only touches the adapter if the user is on Completed when it returns.
        loadTop(true);
        loadCompletedFirstPageForGating();
    }

    // ======================================================================
    // == Completed Tab persistence helpers
    // ======================================================================

    private boolean isCompletedTabPersistedEligible() {
        // A fresh install, or a launch before any gating response has succeeded, reads false and
        // starts without the Completed tab.
        return getSharedPreferences(PREFS_COMPLETED_TAB, MODE_PRIVATE)
                .getBoolean(KEY_COMPLETED_TAB_ELIGIBLE, false);
    }

    private void persistCompletedTabEligibility(boolean eligible) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process already sees the new value.
        getSharedPreferences(PREFS_COMPLETED_TAB, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_COMPLETED_TAB_ELIGIBLE, eligible)
                .apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a refresh was requested while away, drop the cache and reload
        // the current tab.
        if (topNeedsRefresh) {
            // Clearing the done flag and the cache means a later switch to Top fetches instead of
            // showing stale rows; the fetch happens now only if Top is on screen.
            topNeedsRefresh = false;
            topInitialLoadDone = false;
            topCachedItems = new ArrayList<>();
            if (currentMode == MusicSearchAdapter.Mode.TOP) {
                loadTop(true);
            }
        }
        if (mineNeedsRefresh) {
            mineNeedsRefresh = false;
            // Same reset for My Requests; if another tab is showing, the reload waits until the
            // user switches to it.
            mineInitialLoadDone = false;
            mineCachedItems = new ArrayList<>();
            if (currentMode == MusicSearchAdapter.Mode.MINE) {
                loadMine();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued debounced search so it cannot run a load after the activity is
        // destroyed.
        cancelPendingSearch();
        if (adapter != null) {
            adapter.setOnSongClickListener(null);
        }
    }

    // ======================================================================
    // == Setup
    // ======================================================================

    private void bindViews() {
        recyclerView = findViewById(R.id.amsRecyclerView);
        swipeRefresh = findViewById(R.id.amsSwipeRefresh);
        emptyView = findViewById(R.id.amsEmptyView);
        progressBar = findViewById(R.id.amsProgressBar);
        tabLayout = findViewById(R.id.amsTabLayout);
        searchView = findViewById(R.id.amsSearchView);
        titleLabel = findViewById(R.id.amsTitleLabel);
        btnClose = findViewById(R.id.amsBtnClose);
    }

    private void readPurchaseToken() {
        // The same name is used for the preferences file and the key; an empty string is returned
        // when nothing is stored.
        SharedPreferences sp = getSharedPreferences("OriginalTransactionID", MODE_PRIVATE);
        currentPurchaseToken = sp.getString("OriginalTransactionID", "");
    }

    private void setupAdapter() {
        adapter = new MusicSearchAdapter(this);
        adapter.setMode(MusicSearchAdapter.Mode.TOP);
        adapter.setCurrentUserPurchaseToken(currentPurchaseToken);

        adapter.setOnSongClickListener(this::onAdapterSongClicked);
    }

    private void onAdapterSongClicked(MusicSong song, int position) {
        Intent intent;
        // The detail screen is chosen by currentMode; TOP and SEARCH both use newIntent and differ
        // only in its boolean argument, while MINE and COMPLETED open their read-only variants.
        switch (currentMode) {
            case TOP:
                intent = MusicSongDetailActivity.newIntent(this, song, true);
                startActivity(intent);
                break;
            case MINE:
                // Read-only view of one of the user's own requests.
                intent = MusicSongDetailActivity.newIntentReadOnlyFromMine(this, song);
                startActivity(intent);
                break;
            case COMPLETED:
                // Read-only view of a completed song.
                intent = MusicSongDetailActivity.newIntentReadOnlyFromCompleted(this, song);
                startActivity(intent);
                break;
            case SEARCH:
            default:
                intent = MusicSongDetailActivity.newIntent(this, song, false);
                startActivity(intent);
                break;
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can page; RecyclerView also reports dy of 0 after layout
                // changes, so a short first page never triggers load-more by itself.
                if (dy <= 0) return;
                tryLoadMore();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Hides the keyboard as soon as the user starts dragging the list.
                    dismissKeyboard();
                }
            }
        });
    }

    private void dismissKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused, the search view's window token is still usable for hiding the
        // keyboard.
        if (focus == null) {
            focus = searchView;
        }
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    private void setupSwipeRefresh() {
        // An opaque ARGB colour int for the refresh spinner.
        swipeRefresh.setColorSchemeColors(0xFF007AFF);
        swipeRefresh.setOnRefreshListener(this::refreshCurrent);
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search Song To Request");

        // The SearchView's inner EditText is looked up by the appcompat id so a TextWatcher sees
        // every edit; if it is not found, searches run only on submit, because onQueryTextChange
        // below does nothing.
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit, including the programmatic setQuery("") from the tab listener,
                    // goes through handleQueryChanged.
                    handleQueryChanged(s == null ? "" : s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Enter / 按键提交：立即触发搜索（绕过 300ms debounce）
                cancelPendingSearch();
                // A submitted query shorter than MIN_QUERY_LENGTH after trimming starts no search;
                // only the focus is cleared.
                String trimmed = query == null ? "" : query.trim();
                if (trimmed.length() >= MIN_QUERY_LENGTH) {
                    activeQuery = trimmed;
                    if (currentMode != MusicSearchAdapter.Mode.SEARCH) {
                        // switchToMode clears the list before loadSearch(true) resets the offset
                        // and fetches the first page without waiting for the debounce.
                        switchToMode(MusicSearchAdapter.Mode.SEARCH);
                    }
                    loadSearch(true);
                }
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void setupTabs() {
        // Top is added at index 0 and selected before the listener is attached, so this selection
        // does not call switchToMode.
        tabLayout.addTab(tabLayout.newTab().setText("Top").setTag(TAG_TOP), 0, true);
        tabLayout.addTab(tabLayout.newTab().setText("My Requests").setTag(TAG_MINE), 1, false);
        // "Completed" tab is NOT added here — it is installed lazily only for users
        // whose completed-song list has >= 20 entries or more than one page
        // (see loadCompletedFirstPageForGating).

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (suppressTabListener) return;
                Object tag = tab.getTag();
                if (!(tag instanceof MusicSearchAdapter.Mode)) return;
                MusicSearchAdapter.Mode target = (MusicSearchAdapter.Mode) tag;
                // Selecting the mode already shown does nothing; reselection is handled in
                // onTabReselected.
                if (target == currentMode) return;

                // 切换前，清空搜索框文本 + 关键盘
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    // setQuery("") fires the TextWatcher, which clears activeQuery and, in a list
                    // mode, only refreshes the empty view before the switch below.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }
                switchToMode(target);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (suppressTabListener) return;
                if (!(tab.getTag() instanceof MusicSearchAdapter.Mode)) return;
                // Tapping the current tab again reloads it, the same as a pull-to-refresh.
                refreshCurrent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    private void setupCloseButton() {
        btnClose.setOnClickListener(this::onCloseButtonClicked);
    }

    private void onCloseButtonClicked(View v) {
        confirmExit();
    }

    private void confirmExit() {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // ignored then.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("Leave Song Request?")
                .setMessage("Are you sure you want to close this screen?")
                .setPositiveButton("Leave", this::onExitConfirmed)
                .setNegativeButton("Stay", null)
                .setCancelable(true)
                .show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back action never closes the screen without the
        // dialog's confirmation.
        confirmExit();
    }

    // ======================================================================
    // == Mode switching
    // ======================================================================

    private void handleQueryChanged(String query) {
        // Each edit cancels the previous debounced search before deciding what this edit needs.
        cancelPendingSearch();
        final String trimmed = query == null ? "" : query.trim();

        // 清空 → 退出搜索模式回上一个列表
        if (trimmed.isEmpty()) {
            // Clearing the box leaves search: SEARCH returns to lastListMode, and any other mode
            // only refreshes its empty text.
            activeQuery = null;
            if (currentMode == MusicSearchAdapter.Mode.SEARCH) {
                switchToMode(lastListMode);
            } else {
                updateEmptyView();
            }
            return;
        }

        // 长度不足 2 → 保持 SEARCH 模式显示 hint 文案
        if (trimmed.length() < MIN_QUERY_LENGTH) {
            // With one character, e.g. "a", activeQuery is null, so the empty view shows the "Type
            // at least 2 characters" hint.
            activeQuery = null;
            if (currentMode != MusicSearchAdapter.Mode.SEARCH) {
                switchToMode(MusicSearchAdapter.Mode.SEARCH);
            } else {
                // Already in SEARCH, so switchToMode would not run; the old results are cleared
                // directly.
                adapter.clear();
                updateEmptyView();
            }
            return;
        }

        // 长度 >= 2 → debounce 后真搜
        if (currentMode != MusicSearchAdapter.Mode.SEARCH) {
            switchToMode(MusicSearchAdapter.Mode.SEARCH);
        }
        activeQuery = trimmed;
        // Hides the previous query's "No results" text during the debounce wait.
        emptyView.setVisibility(View.GONE);

        // trimmed is captured at scheduling time, so the runnable searches exactly the text that
        // was typed when it was queued.
        pendingSearchRunnable = () -> runQueryChange(trimmed);
        uiHandler.postDelayed(pendingSearchRunnable, DEBOUNCE_MS);
    }

    private void runQueryChange(String trimmed) {
        // Cleared first so a later cancelPendingSearch does not try to remove a runnable that has
        // already run.
        pendingSearchRunnable = null;
        activeQuery = trimmed;
        loadSearch(true);
    }

    private void cancelPendingSearch() {
        if (pendingSearchRunnable != null) {
            uiHandler.removeCallbacks(pendingSearchRunnable);
            pendingSearchRunnable = null;
        }
    }

    private void switchToMode(MusicSearchAdapter.Mode mode) {
        // Save current mode's items to cache before switching
        if (currentMode != null && currentMode != mode) {
            saveCurrentItemsToCache(currentMode);
        }

        currentMode = mode;
        // Cached lists are shown at once, so a tab switch has rows to display before any reload
        // returns.
        adapter.setMode(mode);

        // Restore cached items for the target mode (if available)
        switch (mode) {
            case TOP:
                adapter.setItems(topCachedItems);
                break;
            case MINE:
                adapter.setItems(mineCachedItems);
                break;
            case COMPLETED:
                adapter.setItems(completedCachedItems);
                break;
            case SEARCH:
            default:
                // SEARCH 模式会重新触发搜索，先清空
                adapter.clear();
                break;
        }
        // Spinners from the previous mode are hidden; that mode's in-flight callback will reset
        // its loading flag and then return without drawing.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        // Tabs are hidden while searching and shown again on leaving search.
        tabLayout.setVisibility(mode == MusicSearchAdapter.Mode.SEARCH ? View.GONE : View.VISIBLE);

        if (mode != MusicSearchAdapter.Mode.SEARCH) {
            lastListMode = mode;
            // Keeps the selected tab matching the mode when the switch came from clearing the
            // search box rather than a tab tap.
            syncTabSelection(mode);
        }

        // Pull-to-refresh is disabled in SEARCH, which refreshCurrent would not reload anyway.
        swipeRefresh.setEnabled(mode != MusicSearchAdapter.Mode.SEARCH);

        switch (mode) {
            case TOP:
                if (!topInitialLoadDone) {
                    loadTop(true);
                } else {
                    updateEmptyView();
                }
                break;
            case MINE:
                if (!mineInitialLoadDone) {
                    loadMine();
                } else {
                    updateEmptyView();
                }
                break;
            case COMPLETED:
                // Seed items take priority over the done flag, so the first visit after an
                // eligible gating response needs no request.
                if (completedSeedItems != null) {
                    // Reuse the first-page payload prefetched for eligibility gating —
                    // no extra network round-trip.
                    adapter.setItems(completedSeedItems);
                    completedCachedItems = new ArrayList<>(completedSeedItems);
                    // Paging continues from the seed size, e.g. 20 seeded items make the next
                    // request start at offset 20; completedHasMore was already set by the gating
                    // callback.
                    completedOffset = completedSeedItems.size();
                    completedInitialLoadDone = true;
                    completedSeedItems = null;
                    updateEmptyView();
                } else if (!completedInitialLoadDone) {
                    // No seed and no earlier load: fetch the first page now.
                    loadCompleted(true);
                } else {
                    updateEmptyView();
                }
                break;
            case SEARCH:
                // 搜索由输入框自己触发，这里只刷新空状态文案
                updateEmptyView();
                break;
        }
    }

    /** Save the current list items to the mode-specific cache. */
    private void saveCurrentItemsToCache(MusicSearchAdapter.Mode mode) {
        // With a null item list nothing is cached and the mode's previous cache stays.
        List<MusicSong> items = adapter.getItems();
        if (items == null) return;
        switch (mode) {
            case TOP:
                topCachedItems = new ArrayList<>(items);
                break;
            case MINE:
                mineCachedItems = new ArrayList<>(items);
                break;
            case COMPLETED:
                completedCachedItems = new ArrayList<>(items);
                break;
            case SEARCH:
            default:
                // Search results are ephemeral — don't cache
                break;
        }
    }

    private void syncTabSelection(MusicSearchAdapter.Mode mode) {
        // Linear scan over the current tabs; if no tab carries the mode, such as COMPLETED before
        // its tab is installed, the selection is left unchanged.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tab.getTag() == mode) {
                if (!tab.isSelected()) {
                    // The flag is raised only around select(), so the listener ignores exactly
                    // this programmatic change.
                    suppressTabListener = true;
                    tab.select();
                    suppressTabListener = false;
                }
                return;
            }
        }
    }

    private void refreshCurrent() {
        // Runs for pull-to-refresh and tab reselection; TOP and COMPLETED restart at offset 0,
        // MINE reloads its single list.
        switch (currentMode) {
            case TOP:
                loadTop(true);
                break;
            case MINE:
                loadMine();
                break;
            case COMPLETED:
                loadCompleted(true);
                break;
            case SEARCH:
            default:
                // Stops the spinner, since search results are never refreshed this way.
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    // ======================================================================
    // == Data loading
    // ======================================================================

    private void loadTop(boolean initial) {
        // A call made while a Top request is in flight returns without sending another.
        if (topLoading) return;
        topLoading = true;
        if (initial) {
            // An initial load restarts paging at the first page and re-enables load-more.
            topOffset = 0;
            topHasMore = true;
            // The centre spinner shows only over an empty list; with cached rows the old rows stay
            // visible until the response replaces them.
            if (adapter.getItemCount() == 0) progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        SongRequestManager.getInstance().fetchTopRequests(topOffset,
                new SongRequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Flags and spinners are reset before the mode check so a response for a
                        // tab the user has left still frees the next load.
                        topLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.TOP) return;

                        JSONArray results = json.optJSONArray("results");
                        List<MusicSong> songs = MusicSong.listFromArray(results);
                        // A missing hasMore field reads as false and stops paging.
                        topHasMore = json.optBoolean("hasMore", false);

                        // An initial page of 20 replaces the list and sets the offset to 20; a
                        // following page of 20 is appended and moves it to 40.
                        if (initial) {
                            adapter.setItems(songs);
                            topOffset = songs.size();
                        } else {
                            adapter.appendItems(songs);
                            topOffset += songs.size();
                        }
                        // Keep cache in sync with what's on screen.
                        topCachedItems = new ArrayList<>(adapter.getItems());
                        topInitialLoadDone = true;
                        updateEmptyView();
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        topLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.TOP) return;
                        showErrorToast(e);
                        updateEmptyView();
                    }
                });
    }

    private void loadMine() {
        if (mineLoading) return;
        // With no token no request is made and mineInitialLoadDone stays false, so every visit to
        // the tab shows this message again.
        if (TextUtils.isEmpty(currentPurchaseToken)) {
            swipeRefresh.setRefreshing(false);
            showEmptyMessage("Subscription required to view your requests.");
            return;
        }
        mineLoading = true;
        // No offset handling here: every call replaces the whole list.
        if (adapter.getItemCount() == 0) progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        SongRequestManager.getInstance().fetchMyRequests(currentPurchaseToken,
                new SongRequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        mineLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.MINE) return;

                        JSONArray results = json.optJSONArray("results");
                        List<MusicSong> songs = MusicSong.listFromArray(results);
                        // The single response replaces the list, and the cache is a copy of the
                        // same list.
                        adapter.setItems(songs);
                        mineCachedItems = new ArrayList<>(songs);
                        mineInitialLoadDone = true;
                        updateEmptyView();
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        mineLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.MINE) return;
                        showErrorToast(e);
                        updateEmptyView();
                    }
                });
    }

    private void loadCompleted(boolean initial) {
        if (completedLoading) return;
        // Same token requirement as My Requests; the Completed done flag also stays false.
        if (TextUtils.isEmpty(currentPurchaseToken)) {
            swipeRefresh.setRefreshing(false);
            showEmptyMessage("Subscription required.");
            return;
        }
        completedLoading = true;
        if (initial) {
            completedOffset = 0;
            // Reset so an initial reload can page again even after the previous page reported no
            // more.
            completedHasMore = true;
            if (adapter.getItemCount() == 0) progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        SongRequestManager.getInstance().fetchCompletedRequests(
                currentPurchaseToken, completedOffset,
                new SongRequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        completedLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.COMPLETED) return;

                        JSONArray results = json.optJSONArray("results");
                        List<MusicSong> songs = MusicSong.listFromArray(results);
                        // As for Top, a missing hasMore field ends paging.
                        completedHasMore = json.optBoolean("hasMore", false);

                        if (initial) {
                            adapter.setItems(songs);
                            completedOffset = songs.size();
                        } else {
                            adapter.appendItems(songs);
                            completedOffset += songs.size();
                        }
                        // The cache tracks every loaded page, appended ones included.
                        completedCachedItems = new ArrayList<>(adapter.getItems());
                        completedInitialLoadDone = true;
                        updateEmptyView();
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        completedLoading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (currentMode != MusicSearchAdapter.Mode.COMPLETED) return;
                        showErrorToast(e);
                        updateEmptyView();
                    }
                });
    }

    /**
     * Fetches the first page of completed songs in the background to determine
     * whether the user qualifies for the "Completed" tab (>= COMPLETED_TAB_THRESHOLD items
     * or hasMore=true → more than one page exists).
     *
     * The response is used as both the gate check and the data seed, so no duplicate
     * request is made if the user taps into the Completed tab.
     */
    private static final int COMPLETED_TAB_THRESHOLD = 20;

    /**
     * Runs once from onCreate whatever mode is showing, and does not use or set completedLoading.
     */
    private void loadCompletedFirstPageForGating() {
        if (TextUtils.isEmpty(currentPurchaseToken)) {
            // No subscription — nothing is fetched or persisted.
            return;
        }
        SongRequestManager.getInstance().fetchCompletedRequests(
                currentPurchaseToken, 0,
                new SongRequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONArray results = json.optJSONArray("results");
                        List<MusicSong> songs = MusicSong.listFromArray(results);
                        // Eligibility worked: 20 songs with hasMore false qualify, 12 songs with
                        // hasMore true qualify, 12 songs with hasMore false do not.
                        boolean hasMore = json.optBoolean("hasMore", false);
                        // >= threshold OR has more pages → more than one page of data
                        boolean eligible = songs.size() >= COMPLETED_TAB_THRESHOLD || hasMore;

                        // Always persist the gating decision so the next launch
                        // can install the tab before this callback fires.
                        persistCompletedTabEligibility(eligible);

                        // An ineligible result installs nothing and does not remove a tab already
                        // installed from the stored flag; the false value only affects the next
                        // launch.
                        if (!eligible) return;

                        // Ensure the tab pill is visible (may already be installed from a
                        // previous session restore — installCompletedTabIfNeeded is idempotent).
                        installCompletedTabIfNeeded();

                        // Seed the Completed data; if the user is already on the Completed
                        // tab when this response arrives, populate immediately.
                        if (!completedInitialLoadDone) {
                            // The seed, offset and hasMore are filled together so the first switch
                            // into Completed continues paging from this page.
                            completedSeedItems = songs;
                            completedOffset = songs.size();
                            completedHasMore = hasMore;

                            // If the user is already on Completed, the page is shown now and the
                            // seed is consumed, so switchToMode will not apply it again.
                            if (currentMode == MusicSearchAdapter.Mode.COMPLETED) {
                                adapter.setItems(completedSeedItems);
                                completedInitialLoadDone = true;
                                completedSeedItems = null;
                                progressBar.setVisibility(View.GONE);
                                updateEmptyView();
                            }
                        }
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        // Gating failed; the persisted flag stays as-is.
                    }
                });
    }

    private void installCompletedTabIfNeeded() {
        if (completedTabInstalled) return;
        // The tab is appended last and not selected, so adding it does not fire onTabSelected.
        tabLayout.addTab(tabLayout.newTab()
                        .setText("Completed").setTag(TAG_COMPLETED),
                tabLayout.getTabCount(), false);
        completedTabInstalled = true;
    }

    private void loadSearch(boolean initial) {
        // Guards loads reached without a usable query, such as a paging call after the box was
        // cleared.
        if (TextUtils.isEmpty(activeQuery) || activeQuery.length() < MIN_QUERY_LENGTH) return;
        // Initial searches are not blocked by searchLoading, so a new query can start while an
        // older one is in flight; the older response is then discarded as stale.
        if (!initial && searchLoading) return;
        if (initial) {
            searchOffset = 0;
            searchHasMore = true;
            if (adapter.getItemCount() == 0) progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            // 硬上限：超过 200 后停止加载更多
            if (searchOffset >= MAX_SEARCH_OFFSET) {
                // At offset 200 or beyond, load-more is switched off without a request.
                searchHasMore = false;
                return;
            }
        }

        searchLoading = true;
        // The query is captured so the callbacks can tell whether the user has since typed
        // something else.
        final String queryAtRequestTime = activeQuery;

        SongRequestManager.getInstance().searchAppleMusic(
                queryAtRequestTime, STOREFRONT, searchOffset,
                new SongRequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A stale response returns before touching any state; the newer request's
                        // own callback resets searchLoading and the spinner.
                        if (isStaleSearchResponse(queryAtRequestTime)) return;
                        searchLoading = false;
                        progressBar.setVisibility(View.GONE);

                        JSONArray results = json.optJSONArray("results");
                        List<MusicSong> songs = MusicSong.listFromArray(results);

                        if (initial) {
                            adapter.setItems(songs);
                            searchOffset = songs.size();
                        } else {
                            adapter.appendItems(songs);
                            // Search stops paging on an empty page or at the cap: offset 175 plus
                            // a page of 25 gives 200, so searchHasMore becomes false.
                            searchOffset += songs.size();
                        }
                        // 硬上限：到 200 后停止加载更多
                        searchHasMore = songs.size() > 0
                                && searchOffset < MAX_SEARCH_OFFSET;
                        updateEmptyView();
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        if (isStaleSearchResponse(queryAtRequestTime)) return;
                        searchLoading = false;
                        progressBar.setVisibility(View.GONE);

                        showErrorToast(e);
                        updateEmptyView();
                    }
                });
    }

    private boolean isStaleSearchResponse(String queryAtRequestTime) {
        // A response is stale if the user left SEARCH, cleared or shortened the query, or typed a
        // different query since the request was sent.
        return currentMode != MusicSearchAdapter.Mode.SEARCH
                || activeQuery == null
                || !activeQuery.equals(queryAtRequestTime);
    }

    private void tryLoadMore() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int total = llm.getItemCount();
        int lastVisible = llm.findLastVisibleItemPosition();
        // With 30 rows and a threshold of 5, loading starts once the last visible position reaches
        // 25; an empty list never pages.
        if (total <= 0 || lastVisible < total - LOAD_MORE_THRESHOLD) return;

        switch (currentMode) {
            case TOP:
                // Each branch checks its own loading and hasMore flags before paging; My Requests
                // never pages.
                if (!topLoading && topHasMore) loadTop(false);
                break;
            case SEARCH:
                if (!searchLoading && searchHasMore) loadSearch(false);
                break;
            case COMPLETED:
                if (!completedLoading && completedHasMore) loadCompleted(false);
                break;
            case MINE:
            default:
                // My Requests 不分页
                break;
        }
    }

    // ======================================================================
    // == UI helpers
    // ======================================================================

    private void updateEmptyView() {
        // Any row hides the empty view whatever the mode.
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
            return;
        }
        String msg;
        switch (currentMode) {
            case TOP:
                msg = "No requests yet.\nBe the first to request a song!";
                break;
            case MINE:
                msg = "You haven't requested any songs yet.";
                break;
            case COMPLETED:
                msg = "No completed songs to show.";
                break;
            case SEARCH:
                // In SEARCH an empty activeQuery means the query is too short, so the hint is
                // shown instead of a "No results" text.
                msg = TextUtils.isEmpty(activeQuery)
                        ? "Type at least " + MIN_QUERY_LENGTH + " characters to search"
                        : "No results for \"" + activeQuery + "\"";
                break;
            default:
                msg = "No requests yet.\nBe the first to request a song!";
        }
        showEmptyMessage(msg);
    }

    private void showEmptyMessage(String message) {
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showErrorToast(SongRequestManager.SongRequestException e) {
        String msg = e.getMessage();
        // A null or empty exception message falls back to a generic network error text.
        Toast.makeText(this,
                TextUtils.isEmpty(msg) ? "Network error" : msg,
                Toast.LENGTH_LONG).show();
    }
}
