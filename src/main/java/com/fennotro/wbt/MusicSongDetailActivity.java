/*
 * Shows one song and drives the song-request calls on it: state check, request or vote, flag, and
 * ban appeal, each through SongRequestManager with a callback. The intent decides which path runs:
 * read-only modes show stored text, and the others need a saved purchase token before any call is
 * made. Every call sets the busy state first and clears it in both callbacks, and each outcome,
 * success or error, is written to the single state line. Success callbacks hide the button whose
 * action is done, and a submission sets MusicSearchActivity's top and mine refresh flags.
 */
package com.fennotro.wbt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * One song of the song-request screen. Opened from Top or Search it checks the request state and lets the
 * user request or vote, flag the song and, when banned, appeal; opened from My Requests or Completed it
 * only shows the request.
 */
public class MusicSongDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys; EXTRA_READ_ONLY carries a MusicSearchAdapter.Mode constant, not a
     * boolean.
     */
    private static final String EXTRA_SONG = "song";
    private static final String EXTRA_READ_ONLY = "read_only";
    private static final String EXTRA_FROM_TOP = "from_top";

    private MusicSong song;
    /**
     * Read once in onCreate and passed with every server call this screen makes.
     */
    private String purchaseToken;

    private TextView stateView;
    private ProgressBar progressBar;
    private EditText messageEdit;
    private Button btnRequest;
    private Button btnFlag;
    private Button btnAppeal;

    /**
     * The song travels as a Serializable extra; fromTop only changes the request button's label.
     */
    public static Intent newIntent(Context context, MusicSong song, boolean fromTop) {
        return new Intent(context, MusicSongDetailActivity.class).putExtra(EXTRA_SONG, song)
                .putExtra(EXTRA_FROM_TOP, fromTop);
    }

    public static Intent newIntentReadOnlyFromMine(Context context, MusicSong song) {
        // onCreate compares the Mode extra with ==, which holds because enum constants stay unique
        // even after serialization.
        return newIntent(context, song, false).putExtra(EXTRA_READ_ONLY, MusicSearchAdapter.Mode.MINE);
    }

    public static Intent newIntentReadOnlyFromCompleted(Context context, MusicSong song) {
        return newIntent(context, song, false).putExtra(EXTRA_READ_ONLY, MusicSearchAdapter.Mode.COMPLETED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_song_detail);

        song = (MusicSong) getIntent().getSerializableExtra(EXTRA_SONG);
        // An empty token, the default when nothing is saved, is treated as no subscription, and
        // the network check is skipped.
        purchaseToken = getSharedPreferences("OriginalTransactionID", MODE_PRIVATE)
                .getString("OriginalTransactionID", "");

        stateView = findViewById(R.id.msdState);
        progressBar = findViewById(R.id.msdProgress);
        messageEdit = findViewById(R.id.msdMessage);
        btnRequest = findViewById(R.id.msdRequest);
        btnFlag = findViewById(R.id.msdFlag);
        btnAppeal = findViewById(R.id.msdAppeal);
        ((TextView) findViewById(R.id.msdTitle)).setText(song.title);
        ((TextView) findViewById(R.id.msdArtist)).setText(song.artist);
        ArtworkLoader.getInstance().load(song.artworkUrl, (ImageView) findViewById(R.id.msdArtwork));

        btnRequest.setOnClickListener(v -> submitRequest());
        btnFlag.setOnClickListener(v -> showFlagDialog());
        btnAppeal.setOnClickListener(v -> showAppealDialog());

        Object readOnly = getIntent().getSerializableExtra(EXTRA_READ_ONLY);
        // Read-only modes are checked before the token, so My Requests and Completed entries show
        // even without a subscription.
        if (readOnly == MusicSearchAdapter.Mode.COMPLETED) {
            showState("This song is now in the catalog.");
        } else if (readOnly == MusicSearchAdapter.Mode.MINE) {
            showState(describeStatus(song.status, song.isOriginator));
        } else if (TextUtils.isEmpty(purchaseToken)) {
            showState("Subscription required to request songs.");
        } else {
            checkState();
        }
    }

    /**
     * Asks the server for this user's state on the song; the answer decides which controls appear
     * and what the state line says.
     */
    private void checkState() {
        setBusy(true);
        SongRequestManager.getInstance().checkSongRequestState(song.appleMusicId, purchaseToken,
                new SongRequestManager.CheckStateCallback() {
                    @Override
                    public void onSuccess(SongRequestManager.SongRequestState state, String reason,
                                          boolean hasUserFlagged, boolean isOriginator, String youtubeUrl) {
                        setBusy(false);
                        // The flag button shows only while the user hasn't flagged this song.
                        btnFlag.setVisibility(hasUserFlagged ? View.GONE : View.VISIBLE);
                        switch (state) {
                            case Available:
                                // Only an Available song shows the request button and message box;
                                // from Top the same button casts a vote. A requestCount of 3 shows
                                // "3 requests so far."
                                btnRequest.setText(getIntent().getBooleanExtra(EXTRA_FROM_TOP, false)
                                        ? "Vote for This Song" : "Request This Song");
                                btnRequest.setVisibility(View.VISIBLE);
                                messageEdit.setVisibility(View.VISIBLE);
                                showState(song.requestCount > 0 ? song.requestCount + " requests so far."
                                        : "No one has requested this song yet.");
                                break;
                            case UserRequested:
                                showState(describeStatus("requested", isOriginator));
                                break;
                            case UserPending:
                                showState(describeStatus("pending", isOriginator));
                                break;
                            case UserCompleted:
                            case GloballyCompleted:
                                showState(describeStatus("completed", isOriginator));
                                break;
                            case UserRejected:
                            case GloballyRejected:
                                // A rejection adds the server's reason on its own line when one is
                                // given.
                                showState(describeStatus("rejected", isOriginator) + (reason == null ? "" : "\n" + reason));
                                break;
                            default:
                                showState("This song's request state is unknown.");
                        }
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        setBusy(false);
                        showError(e);
                    }
                });
    }

    private void submitRequest() {
        // Built from the song's raw server object; a null result stops here with a local error and
        // no network call.
        MusicRequestPayload payload = MusicRequestPayload.fromSong(song.toJson());
        if (payload == null) {
            showError(new SongRequestManager.SongRequestException(SongRequestManager.ERR_MISSING_PAYLOAD,
                    "This song is missing details a request needs."));
            return;
        }
        setBusy(true);
        // The message is trimmed, so text of only spaces is sent as empty.
        SongRequestManager.getInstance().submitAppleMusicRequest(payload.toJson(), purchaseToken,
                messageEdit.getText().toString().trim(), new SongRequestManager.SubmitCallback() {
                    @Override
                    public void onSuccess(int requestId, boolean wasSongExisting, boolean isOriginator) {
                        setBusy(false);
                        // Both refresh flags are set before this screen's controls change, and the
                        // request controls are hidden so the same song can't be sent again from
                        // here.
                        MusicSearchActivity.topNeedsRefresh = true;
                        MusicSearchActivity.mineNeedsRefresh = true;
                        btnRequest.setVisibility(View.GONE);
                        messageEdit.setVisibility(View.GONE);
                        // wasSongExisting picks the wording: adding to an existing request counts
                        // as a vote.
                        showState(wasSongExisting ? "Your vote was added." : "Your request was sent.");
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        setBusy(false);
                        showError(e);
                    }
                });
    }

    private void showFlagDialog() {
        // The picked index goes straight into SongFlagType.values(), so the three labels must stay
        // in the enum's declaration order. choice starts at 0 to match the preselected first item,
        // and the reason is passed as typed, possibly empty, whatever type is chosen.
        final SongRequestManager.SongFlagType[] types = SongRequestManager.SongFlagType.values();
        // A one-element array, because the click lambda can't assign a local variable.
        final int[] choice = {0};
        final EditText reason = new EditText(this);
        reason.setHint("Reason (needed for Other)");
        new AlertDialog.Builder(this)
                .setTitle("Flag this song")
                .setSingleChoiceItems(new String[]{"Not a Christian song", "Already in the catalog", "Other"}, 0,
                        (dialog, which) -> choice[0] = which)
                .setView(reason)
                .setPositiveButton("Flag", (dialog, which) -> flag(types[choice[0]], reason.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void flag(SongRequestManager.SongFlagType type, String reasonText) {
        setBusy(true);
        SongRequestManager.getInstance().flagSong(song.appleMusicId, type, reasonText, purchaseToken,
                new SongRequestManager.FlagCallback() {
                    @Override
                    public void onSuccess(int flagId) {
                        setBusy(false);
                        // The flag button is hidden after success so this screen can't flag the
                        // song twice.
                        btnFlag.setVisibility(View.GONE);
                        showState("Thanks, the song was flagged for review.");
                    }

                    @Override
                    public void onError(SongRequestManager.SongRequestException e) {
                        setBusy(false);
                        showError(e);
                    }
                });
    }

    private void showAppealDialog() {
        final EditText message = new EditText(this);
        message.setHint("Message to the admin");
        new AlertDialog.Builder(this)
                .setTitle("Appeal the ban")
                .setView(message)
                .setPositiveButton("Send", (dialog, which) -> {
                    setBusy(true);
                    // The appeal text is sent untrimmed; on success the appeal button is hidden.
                    SongRequestManager.getInstance().requestUnban(purchaseToken, message.getText().toString(),
                            new SongRequestManager.RequestUnbanCallback() {
                                @Override
                                public void onSuccess() {
                                    setBusy(false);
                                    btnAppeal.setVisibility(View.GONE);
                                    showState("Your appeal was sent.");
                                }

                                @Override
                                public void onError(SongRequestManager.SongRequestException e) {
                                    setBusy(false);
                                    showError(e);
                                }
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private String describeStatus(String status, boolean originator) {
        // A null status is switched on as empty text, since switching on a null String throws; an
        // unknown status is shown raw, e.g. "queued" gives "Request status: queued".
        switch (status == null ? "" : status) {
            case "requested":
                return originator ? "You requested this song." : "You voted for this song.";
            case "pending":
                return "Your request is being prepared.";
            case "completed":
                return "This song is now in the catalog.";
            case "rejected":
                return "This request was not accepted.";
            default:
                return "Request status: " + status;
        }
    }

    private void showError(SongRequestManager.SongRequestException e) {
        String msg;
        // Known error codes get fixed wording; any other shows the exception's message, or
        // "Network error" when it has none.
        switch (e.code) {
            case SongRequestManager.ERR_MISSING_TOKEN:
                msg = "Subscription required to request songs.";
                break;
            case SongRequestManager.ERR_USER_BANNED:
                msg = "Your account can't make requests." + (e.banReason == null ? "" : "\nReason: " + e.banReason);
                // The appeal button appears only when the server says this ban can be appealed,
                // and is hidden otherwise.
                btnAppeal.setVisibility(e.canRequestUnban ? View.VISIBLE : View.GONE);
                break;
            case SongRequestManager.ERR_DUPLICATE_REQUEST:
                // An existingStatus of "pending" gives "You have already requested this song
                // (pending)."
                msg = "You have already requested this song"
                        + (e.existingStatus == null ? "." : " (" + e.existingStatus + ").");
                break;
            case SongRequestManager.ERR_ALREADY_IN_CATALOG:
                msg = "This song is already in the catalog.";
                break;
            case SongRequestManager.ERR_PREVIOUSLY_REJECTED:
                msg = "This song was requested before and not accepted.";
                break;
            case SongRequestManager.ERR_ALREADY_FLAGGED:
                msg = "You have already flagged this song.";
                break;
            default:
                msg = TextUtils.isEmpty(e.getMessage()) ? "Network error" : e.getMessage();
        }
        showState(msg);
    }

    private void showState(String text) {
        stateView.setText(text);
    }

    private void setBusy(boolean busy) {
        // While a call runs, all three buttons are disabled so a second tap can't start a
        // duplicate call.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnRequest.setEnabled(!busy);
        btnFlag.setEnabled(!busy);
        btnAppeal.setEnabled(!busy);
    }
}
