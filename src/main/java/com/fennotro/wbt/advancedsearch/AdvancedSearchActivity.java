package com.fennotro.wbt.advancedsearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennotro.wbt.R;

import java.util.ArrayList;

/**
 * Minimal full-screen UI for song search.
 *
 * Layout:
 *   - header:  Cancel
 *   - input:   EditText for the query
 *   - actions: Search button
 *   - body:    progress while working, status text
 *
 * On success the activity sets RESULT_OK with the matching folder names
 * under {@link #EXTRA_FOLDERS} and finishes.
 *
 * All async work delegates to {@link LocalSongSearch}.
 */
public class AdvancedSearchActivity extends AppCompatActivity {

    /** Extra key on the RESULT_OK intent. */
    public static final String EXTRA_FOLDERS = "advanced_search_folders";

    private EditText etQuery;
    private Button   btnSearch;
    private TextView tvStatus;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the action bar.
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        setContentView(R.layout.activity_advanced_search);

        etQuery    = findViewById(R.id.etQuery);
        btnSearch  = findViewById(R.id.btnSearch);
        tvStatus   = findViewById(R.id.tvStatus);
        progress   = findViewById(R.id.progress);

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
        btnSearch.setOnClickListener(v -> doSearch());

        // Prepare the search index before enabling input.
        setBusy(true);
        showStatus("Preparing search…", false);
        // The callback re-enables input through setBusy(false) before checking the result, so a
        // failed preparation must disable the button afterwards.
        LocalSongSearch.getInstance().prepareIndex(ok -> {
            setBusy(false);
            hideStatus();
            if (!ok) {
                showStatus("Search isn't available on this device.", true);
                // Must stay after setBusy(false), which would otherwise turn the button back on.
                // The query field stays editable, but no search can start.
                btnSearch.setEnabled(false);
            }
        });
    }

    private void doSearch() {
        // Trimming makes a whitespace-only query count as empty, so it never reaches the search.
        String query = etQuery.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            showStatus("Please type something to search.", true);
            return;
        }
        setBusy(true);
        hideStatus();

        LocalSongSearch.getInstance().search(query, 0, folders -> {
            setBusy(false);
            // Null and empty are both treated as no match. The activity stays open so the user can
            // edit and retry.
            if (folders == null || folders.isEmpty()) {
                showStatus(
                    "No matching songs found. Try rephrasing your search.", true);
                return;
            }
            Intent result = new Intent();
            // putStringArrayListExtra needs an ArrayList, so the folders are copied into one
            // whatever list type the callback supplies.
            result.putStringArrayListExtra(
                EXTRA_FOLDERS, new ArrayList<>(folders));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * Disables both field and button while busy so a second search cannot start or the query
     * change mid-search.
     */
    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnSearch.setEnabled(!busy);
        etQuery.setEnabled(!busy);
    }

    private void showStatus(String text, boolean isError) {
        tvStatus.setText(text);
        tvStatus.setTextColor(isError ? 0xFFC0392B : 0xFF555555);
        tvStatus.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        tvStatus.setVisibility(View.GONE);
    }
}
