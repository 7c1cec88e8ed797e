/*
 * Drives the play screen end to end under Robolectric. AppStart installs songs and starts the main
 * screen, PlayHost registers fake decodable tracks, and a song is opened either with its preview
 * button or from a playlist saved to playlistinfo.json. Each test works one area (play and fade,
 * sections, pitch and tempo, mixer strips, section rearranging, the lyrics editor, adding to a
 * playlist, the auto-play countdown) and checks the views and shared Global state. Where a setting
 * persists, it also checks what the app wrote to disk. The host's audio reports no progress, so
 * tests move the position with player.changeJumptimeToTime and then idle to let it take effect.
 */
package com.fennotro.wbt;

import static com.fennotro.wbt.AppStart.idle;
import static com.fennotro.wbt.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The default is a phone-sized screen; the two tablet-layout tests override the qualifiers per
 * method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayScreenTest {

    /**
     * Opens the song at the 44.1 kHz rate that PlayHost uses unless told otherwise.
     */
    private static PlayTabletActivity openSong(String folder, String title) throws Exception {
        return openSong(folder, title, 44100);
    }

    /**
     * The steps run in a fixed order: install the song folder, start the main screen, register the
     * folder's tracks at the rate, and tap the preview button on the row titled title. The idle
     * gives the started play screen time to load its tracks before anything is asserted.
     */
    private static PlayTabletActivity openSong(String folder, String title, int sampleRate) throws Exception {
        AppStart.install(folder);
        MainActivity main = AppStart.start();
        PlayHost.registerTracks(folder, sampleRate);
        tap(main, title, R.id.btnpreview);
        PlayTabletActivity play = (PlayTabletActivity) PlayHost.startedBy(main);
        idle(3500);
        return play;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * populateItems makes the ListView create its row views on the host. getChildAt counts only
     * rows on screen, so the first visible position is subtracted; a row scrolled out of view
     * gives null.
     */
    private static View sectionRow(PlayTabletActivity play, int index) {
        ListView list = play.findViewById(R.id.list);
        org.robolectric.Shadows.shadowOf(list).populateItems();
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /**
     * Passes the row's own view, as a real tap would, then idles briefly so work the click posts
     * has run.
     */
    private static void tapSection(PlayTabletActivity play, int index) {
        ListView list = play.findViewById(R.id.list);
        list.performItemClick(sectionRow(play, index), index, 0);
        idle(50);
    }

    @Test
    public void playFadeSectionsAndLyricsFollowThePosition() throws Exception {
        PlayTabletActivity play = openSong("amazing_grace", "Amazing Grace [G]");
        // On the phone layout the started screen is a PlayActivity; the tablet test asserts the
        // opposite.
        assertTrue(play instanceof PlayActivity);
        // Each control must be shown and wholly inside the 360dp-wide window: its visible
        // rectangle equals its full size, so none is clipped.
        for (int id : new int[] {R.id.buttonplay, R.id.buttoninfo, R.id.buttonmixer, R.id.buttonlyrics, R.id.buttonAddToPlaylist}) {
            View button = play.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(button.isShown() && button.getGlobalVisibleRect(shown)
                    && shown.width() == button.getWidth() && shown.height() == button.getHeight());
        }
        // The song has four sections, and the fourth row is labelled "Ending (Release)".
        assertEquals(4, ((ListView) play.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Ending (Release)", text(sectionRow(play, 3), R.id.label));

        // The first press starts playback and turns the button into Fade. The mini player on the
        // main screen mirrors it, and the first section row is marked Playing.
        play.btnPlay.performClick();
        idle(200);
        assertEquals("Fade", play.btnPlay.getText().toString());
        assertEquals("Fade", Global.objMainActivity.btnPlayMiniPlayer.getText().toString());
        assertEquals("Playing", text(sectionRow(play, 0), R.id.textViewExtend));

        // Tapping a later section queues it as the next one (index B) without leaving the current
        // section.
        tapSection(play, 2);
        assertEquals(2, Global.getInstance().currentPlayingIndexB);
        assertEquals("Next", text(sectionRow(play, 2), R.id.textViewExtend));
        // Tapping the playing section cycles its mode: the first tap sets repeat and the second
        // sets loop. Tapping a different section then clears both.
        tapSection(play, 0);
        assertTrue(Global.getInstance().player.isRepeat());
        tapSection(play, 0);
        assertTrue(Global.getInstance().player.isLoop());
        tapSection(play, 1);
        assertFalse(Global.getInstance().player.isLoop() || Global.getInstance().player.isRepeat());

        // The host's audio track reports no progress: move the position as a device would.
        Global.getInstance().player.changeJumptimeToTime(5000);
        // At 5000 ms the lyrics view shows the line for that time plus the following one, and the
        // playing section (index A) has moved to 1.
        idle(300);
        assertEquals("Amazing grace, how sweet the sound", text(play.getWindow().getDecorView(), R.id.textViewLyrics));
        assertEquals("That saved a wretch like me", text(play.getWindow().getDecorView(), R.id.textViewNextLyrics));
        assertEquals(1, Global.getInstance().currentPlayingIndexA);

        // While playing, the button cycles Fade → Cancel → Fade. The third press starts a fade,
        // which has ended within 4.5 s of idling and leaves Play with the player stopped.
        play.btnPlay.performClick();
        assertEquals("Cancel", play.btnPlay.getText().toString());
        play.btnPlay.performClick();
        assertEquals("Fade", play.btnPlay.getText().toString());
        play.btnPlay.performClick();
        idle(4500);
        assertEquals("Play", play.btnPlay.getText().toString());
        assertFalse(Global.getInstance().player.isPlayerPlaying());
    }

    /** The playlist song as saved on disk. */
    private static JSONObject savedSong(String playlist, int index) throws Exception {
        // Reads the file anew on each call, so each assertion sees what the app last wrote rather
        // than anything held in memory. An unknown playlist fails the test, and an index past the
        // end throws a JSONException.
        String json = new String(java.nio.file.Files.readAllBytes(new java.io.File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "playlistinfo.json").toPath()));
        org.json.JSONArray all = new org.json.JSONArray(json);
        for (int i = 0; i < all.length(); i++) {
            if (playlist.equals(all.getJSONObject(i).getString("PlaylistName"))) {
                return all.getJSONObject(i).getJSONArray("Songs").getJSONObject(index);
            }
        }
        throw new AssertionError("no playlist " + playlist);
    }

    /**
     * The playlist file is written before the app starts so the main screen loads it. Tracks are
     * registered after start and before the song is tapped, as in openSong.
     */
    private static PlayTabletActivity openPlaylistSong(String playlist, int index, String... folders) throws Exception {
        for (String folder : folders) AppStart.install(folder);
        PlayHost.savePlaylist(playlist, folders);
        MainActivity main = AppStart.start();
        for (String folder : folders) PlayHost.registerTracks(folder);
        return PlayHost.playFromPlaylist(main, playlist, index);
    }

    @Test
    public void pitchAndTempoStepAndAreSavedOnThePlaylistSong() throws Exception {
        PlayTabletActivity play = openPlaylistSong("Sunday", 0, "amazing_grace", "it_is_well");
        View screen = play.getWindow().getDecorView();
        // The key shown comes from the "[G]" in the song title.
        assertEquals("G", text(screen, R.id.textViewPitch));
        play.findViewById(R.id.buttoninfo).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.layoutSetting).getVisibility());

        // Each pitch step is one semitone. Going up from G gives Ab, the bracketed key in the
        // title is rewritten, and the playlist entry stores the offset as a string, "1".
        play.findViewById(R.id.buttonplus).performClick();
        assertEquals("Ab", text(screen, R.id.textViewPitch));
        assertEquals("Amazing Grace [Ab]", text(screen, R.id.textViewname));
        assertEquals("1", savedSong("Sunday", 0).getString("pitch"));
        // Two steps down from +1 give -1. The spelling follows what is asserted: Ab above G, F#
        // below it.
        play.findViewById(R.id.buttonminus).performClick();
        play.findViewById(R.id.buttonminus).performClick();
        assertEquals("F#", text(screen, R.id.textViewPitch));
        assertEquals("Amazing Grace [F#]", text(screen, R.id.textViewname));
        assertEquals("-1", savedSong("Sunday", 0).getString("pitch"));

        // Each tempo step is 1% and is saved as a speed factor. One step up gives 1.01, and two
        // steps down from there give 0.99.
        play.findViewById(R.id.buttonpluspitch).performClick();
        assertEquals("1%", text(screen, R.id.textViewplayback));
        assertEquals(1.01f, Float.parseFloat(savedSong("Sunday", 0).getString("speed")), 1e-4);
        play.findViewById(R.id.buttonminusPitch).performClick();
        play.findViewById(R.id.buttonminusPitch).performClick();
        assertEquals("-1%", text(screen, R.id.textViewplayback));
        assertEquals(0.99f, Float.parseFloat(savedSong("Sunday", 0).getString("speed")), 1e-4);
        // Reset returns the display to 0% and saves the speed as the string "1.0", so the check is
        // exact rather than float-tolerant.
        play.findViewById(R.id.buttonreset).performClick();
        assertEquals("0%", text(screen, R.id.textViewplayback));
        assertEquals("1.0", savedSong("Sunday", 0).getString("speed"));
    }

    /**
     * Sends the event straight to the view, skipping hit testing, so x and y are in the view's own
     * coordinates. Down time and event time are the same instant, with no meta keys.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    /** Presses and releases a button with the finger, as a user does (some listeners check it was pressed). */
    private static void press(View view) {
        // Both events land at (5, 5), inside the view, so the up counts as the end of a press on
        // it; the idle lets the resulting work run.
        touch(view, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, android.view.MotionEvent.ACTION_UP, 5, 5);
        idle(200);
    }

    /**
     * A strip's index in linear_layout matches the track's index in the saved volume, pan, mute
     * and solo arrays.
     */
    private static View strip(android.app.Activity screen, int track) {
        return ((android.view.ViewGroup) screen.findViewById(R.id.linear_layout)).getChildAt(track);
    }

    /** Drags track 1's fader down and its pan knob right, mutes it, and solos track 2. */
    private static void workTheMixer(android.app.Activity screen) {
        // The idle lets the strips lay out first, so the knob's width and height are non-zero for
        // the coordinates below.
        idle(600);
        View fader = strip(screen, 1).findViewById(R.id.relativelayoutmove);
        // Moving 20 px down from the fader's top lowers track 1 below full volume without reaching
        // zero.
        touch(fader, android.view.MotionEvent.ACTION_DOWN, 10, 0);
        touch(fader, android.view.MotionEvent.ACTION_MOVE, 10, 20);
        touch(fader, android.view.MotionEvent.ACTION_UP, 10, 20);
        View knob = strip(screen, 1).findViewById(R.id.knob);
        // Dragging from the top centre of the knob to its right edge at mid-height turns the pan
        // to about 0.67.
        touch(knob, android.view.MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, 0);
        touch(knob, android.view.MotionEvent.ACTION_MOVE, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, android.view.MotionEvent.ACTION_UP, knob.getWidth(), knob.getHeight() / 2f);
        press(strip(screen, 1).findViewById(R.id.imageButtonmute));
        press(strip(screen, 2).findViewById(R.id.imageButtonsolo));
    }

    private static void assertMixerSaved() throws Exception {
        JSONObject song = savedSong("Sunday", 0);
        Player player = Global.getInstance().player;
        // The saved fader value must lie strictly between 0 and 1, so the drag both moved the
        // fader and stopped short of silence.
        float volume = Float.parseFloat(song.getJSONArray("volume").getString(1));
        assertTrue(volume > 0 && volume < 1);
        // The pan is checked both on disk and in the live player, so the drag reached both.
        assertEquals(0.67f, Float.parseFloat(song.getJSONArray("pan").getString(1)), 0.01);
        assertEquals(0.67f, player.pan[1], 0.01);
        // Saved flags use "1" for on, while the player's mute array holds 0 for the muted track.
        assertEquals("1", song.getJSONArray("mute").getString(1));
        assertEquals(0, player.mute[1]);
        assertEquals("1", song.getJSONArray("solo").getString(2));
        // With track 2 soloed, the player's volume for track 1 is 0 even though its saved fader
        // value stays above 0.
        assertEquals(0f, player.volume[1], 0);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void tabletMixerControlsAreSavedOnThePlaylistSong() throws Exception {
        // On the tablet layout the mixer is part of the play screen itself, with one strip for
        // each of the song's three tracks.
        PlayTabletActivity play = openPlaylistSong("Sunday", 0, "amazing_grace");
        assertFalse(play instanceof PlayActivity);
        assertEquals(3, ((android.view.ViewGroup) play.findViewById(R.id.linear_layout)).getChildCount());
        workTheMixer(play);
        assertMixerSaved();

        // The meter switch writes straight through to the shared Global.isMeterDisabled flag in
        // both directions.
        android.widget.Switch meters = play.findViewById(R.id.switchDisableMeter);
        meters.setChecked(true);
        assertTrue(Global.isMeterDisabled);
        meters.setChecked(false);
        assertFalse(Global.isMeterDisabled);
    }

    @Test
    public void phoneMixerScreenOpensFromThePlayScreenAndItsButtonsWork() throws Exception {
        PlayTabletActivity play = openPlaylistSong("Sunday", 0, "amazing_grace");
        // On a phone the mixer is a separate screen started from the play screen, and the same
        // mixer helpers work on it.
        play.findViewById(R.id.buttonmixer).performClick();
        MixerActivity mixer = (MixerActivity) PlayHost.startedBy(play);
        assertEquals(3, ((android.view.ViewGroup) mixer.findViewById(R.id.linear_layout)).getChildCount());
        workTheMixer(mixer);
        assertMixerSaved();

        // Playing from the mixer starts the shared player. The wait passes once track 2's meter
        // has grown above zero height, showing that decoded levels reach the strips.
        mixer.findViewById(R.id.buttonplay).performClick();
        assertTrue(Global.getInstance().player.isPlayerPlaying());
        assertEquals("Fade", text(mixer.getWindow().getDecorView(), R.id.buttonplay));
        View meter = strip(mixer, 2).findViewById(R.id.relativelayoutMeter1);
        TestServer.waitFor(() -> meter.getLayoutParams().height > 0);
        // The lyrics button closes the mixer and brings up the lyrics panel on the play screen
        // below it.
        mixer.findViewById(R.id.buttonlyrics).performClick();
        assertTrue(mixer.isFinishing());
        assertEquals(View.VISIBLE, play.findViewById(R.id.layoutLyrics).getVisibility());

        play.findViewById(R.id.buttonmixer).performClick();
        MixerActivity again = (MixerActivity) PlayHost.startedBy(play);
        // The mixer button on the mixer screen itself closes it.
        again.findViewById(R.id.buttonmixer).performClick();
        assertTrue(again.isFinishing());
    }

    /** Drags a row to another position the way the list's ItemTouchHelper reports a drag. */
    static void drag(androidx.recyclerview.widget.RecyclerView list, int from, int to) throws Exception {
        idle(100);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                java.lang.reflect.Field field = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                        (androidx.recyclerview.widget.ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                androidx.recyclerview.widget.RecyclerView.ViewHolder moving = list.findViewHolderForAdapterPosition(from);
                for (int at = from; at != to; at += Integer.signum(to - from)) {
                    callback.onMove(list, moving, list.findViewHolderForAdapterPosition(at + Integer.signum(to - from)));
                }
                callback.clearView(list, moving);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no drag helper");
    }

    /**
     * Idles first so the rows exist; a position with no laid-out row throws a
     * NullPointerException.
     */
    private static View rearrangeRow(SectionRearrangeActivity screen, int position) {
        idle(100);
        return ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(R.id.recycler_view))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void sectionRearrangeIsSavedAndFollowedInPlaybackOrder() throws Exception {
        PlayTabletActivity play = openPlaylistSong("Sunday", 0, "amazing_grace");
        play.findViewById(R.id.buttonectionReaarange).performClick();
        SectionRearrangeActivity screen = (SectionRearrangeActivity) PlayHost.startedBy(play);
        rearrangeRow(screen, 1).findViewById(R.id.buttonplus).performClick();      // Verse 1 twice
        rearrangeRow(screen, 0).findViewById(R.id.buttonDuplicate).performClick(); // Intro, Intro
        rearrangeRow(screen, 3).findViewById(R.id.buttonminus).performClick();     // no Verse 2
        drag(screen.findViewById(R.id.recycler_view), 4, 1);                      // Ending second
        screen.findViewById(R.id.buttonDone).performClick();
        assertTrue(screen.isFinishing());

        // The order traced from four sections: Intro, Verse 1, Verse 2, Ending. Plus gives Verse 1
        // a count of 2, and duplicating Intro adds a second Intro. Minus leaves Verse 2 in place
        // with a count of 0, and the drag moves Ending to second place.
        org.json.JSONArray saved = savedSong("Sunday", 0).getJSONArray("RearrangeSection");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < saved.length(); i++) {
            order.append(saved.getJSONObject(i).getString("Name")).append('x').append(saved.getJSONObject(i).getInt("count")).append(' ');
        }
        assertEquals("Introx1 Ending (Release)x1 Introx1 Verse 1x2 Verse 2x0 ", order.toString());
        // The play order lists section indexes, with each name repeated by its count. Verse 1
        // (index 1) appears twice, and Verse 2, with a count of 0, not at all.
        assertEquals(java.util.Arrays.asList(0, 3, 0, 1, 1), Global.getInstance().arrSectionRearranged);

        // After loading, playback starts in Intro. Once playing, the next section (index B) is 3,
        // the Ending, because the saved order put it second; its row reads "(Auto) Next".
        idle(3600);
        assertEquals(0, Global.getInstance().currentPlayingIndexA);
        play.btnPlay.performClick();
        idle(300);
        assertEquals(3, Global.getInstance().currentPlayingIndexB);
        assertEquals("(Auto) Next", text(sectionRow(play, 3), R.id.textViewExtend));

        // The fade is let finish before the rearrange screen is opened again.
        play.btnPlay.performClick();
        idle(4500);
        play.findViewById(R.id.buttonectionReaarange).performClick();
        screen = (SectionRearrangeActivity) PlayHost.startedBy(play);
        // Reset asks for confirmation. Once accepted, the saved order is removed from the playlist
        // entry and the play order is emptied.
        screen.findViewById(R.id.buttonReset).performClick();
        AppStart.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertFalse(savedSong("Sunday", 0).has("RearrangeSection"));
        assertTrue(Global.getInstance().arrSectionRearranged.isEmpty());
    }

    /**
     * Returns the plist as raw text, so checks only test whether a lyric's words appear in the
     * file.
     */
    private static String songPlist(String folder) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder + "/song.plist").toPath()));
    }

    /**
     * Setting the text alone does nothing; the DONE editor action is what commits the line.
     */
    private static void typeLyric(LyricsActivity lyrics, String words) {
        android.widget.EditText box = lyrics.findViewById(R.id.editTextlyrics);
        box.setText(words);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void customLyricsAreAddedEditedListedExportedAndCleared() throws Exception {
        PlayTabletActivity play = openSong("amazing_grace", "Amazing Grace [G]");
        play.findViewById(R.id.buttonlyricsadd).performClick();
        LyricsActivity lyrics = (LyricsActivity) PlayHost.startedBy(play);
        ListView lines = lyrics.findViewById(R.id.lisview);
        // The song starts with four timed lyric lines.
        assertEquals(4, lines.getAdapter().getCount());

        // The host's extractor reports no position: give the one a device would, inside the second line.
        lyrics.addLyricsPos = 7000;
        lyrics.btnAddLyrics();
        typeLyric(lyrics, "Through many dangers");
        // The new line starts at 7 s, so it goes in at index 2. The line before it now ends at
        // 00:07, the new one runs to 00:08, and the old third line moves down to index 3.
        assertEquals(5, lines.getAdapter().getCount());
        assertEquals("00:06 : 00:07", text(lines.getAdapter().getView(1, null, lines), R.id.textTime));
        assertEquals("Through many dangers", text(lines.getAdapter().getView(2, null, lines), R.id.text));
        assertEquals("00:07 : 00:08", text(lines.getAdapter().getView(2, null, lines), R.id.textTime));
        assertEquals("'Twas grace that taught my heart to fear", text(lines.getAdapter().getView(3, null, lines), R.id.text));
        // The file keeps both the new line and the song's later lines, so the insert did not
        // overwrite them.
        assertTrue(songPlist("amazing_grace").contains("Through many dangers"));
        assertTrue(songPlist("amazing_grace").contains("And grace my fears relieved"));

        // Picking a line from the list hides the list; a tap on the label then edits that line, so
        // the count stays at 5.
        lyrics.findViewById(R.id.buttonlist).performClick();
        assertEquals(View.VISIBLE, lines.getVisibility());
        lines.performItemClick(null, 4, 4);
        assertEquals(View.INVISIBLE, lines.getVisibility());
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        typeLyric(lyrics, "And grace will lead me home");
        assertTrue(songPlist("amazing_grace").contains("And grace will lead me home"));
        assertEquals("And grace will lead me home", text(lines.getAdapter().getView(4, null, lines), R.id.text));
        assertEquals(5, lines.getAdapter().getCount());

        // An edit given up with back: the next lyric is added, not put in place of one.
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        lyrics.onBackPressed();
        lyrics.addLyricsPos = 11000;
        lyrics.btnAddLyrics();
        typeLyric(lyrics, "Was blind, but now I see");
        assertEquals(6, lines.getAdapter().getCount());
        assertEquals("And grace will lead me home", text(lines.getAdapter().getView(4, null, lines), R.id.text));

        // The share button opens a chooser. The wrapped send intent carries a content URI from the
        // app's file provider for "<folder>.wbtlyrics".
        lyrics.findViewById(R.id.buttonShare).performClick();
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(lyrics).getNextStartedActivity();
        android.net.Uri shared = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                .getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content://com.fennotro.wbt.provider/files/amazing_grace.wbtlyrics", shared.toString());

        // Clear asks for confirmation, then empties both the list and the lyrics stored in
        // song.plist.
        lyrics.findViewById(R.id.buttonclear).performClick();
        AppStart.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lines.getAdapter().getCount());
        assertFalse(songPlist("amazing_grace").contains("And grace will lead me home"));

        // With no lyric left, one typed after a tap on the label is added.
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        typeLyric(lyrics, "Amazing grace");
        // The first line added to an empty list goes in as a single line.
        assertEquals(1, lines.getAdapter().getCount());
        lyrics.addLyricsPos = 7000;
        lyrics.btnAddLyrics();
        typeLyric(lyrics, "That saved a wretch");
        // The list picks the second; playing from the start shows the first, which a tap on the label edits.
        lyrics.findViewById(R.id.buttonlist).performClick();
        lines.performItemClick(null, 1, 1);
        lyrics.findViewById(R.id.buttonplay).performClick();
        idle(300);
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        typeLyric(lyrics, "Amazing grace, how sweet");
        // The edit went to the first line, the one playback was on, and not to the one picked from
        // the list.
        assertEquals("Amazing grace, how sweet", text(lines.getAdapter().getView(0, null, lines), R.id.text));
        assertEquals("That saved a wretch", text(lines.getAdapter().getView(1, null, lines), R.id.text));
        // DONE adds nothing again, and stops following the playback.
        lyrics.findViewById(R.id.buttondone).performClick();
        // Two lines remain after DONE, and the lyrics editor no longer follows playback.
        assertEquals(2, Global.getInstance().arrLyrics.size());
        assertFalse(lyrics.playing);
    }

    @Test
    public void thePlayingSongIsAddedToAChosenPlaylistOnce() throws Exception {
        AppStart.install("it_is_well");
        AppStart.install("amazing_grace");
        PlayHost.savePlaylist("Sunday", "it_is_well");
        MainActivity main = AppStart.start();
        PlayHost.registerTracks("amazing_grace");
        tap(main, "Amazing Grace [G]", R.id.btnpreview);
        PlayTabletActivity play = (PlayTabletActivity) PlayHost.startedBy(main);
        idle(3500);

        // The same choice is made twice. The first adds the song; the second is refused with a
        // toast, so the playlist holds one copy.
        for (String toast : new String[]{"Added to \"Sunday\".", "\"Sunday\" already has this song."}) {
            play.findViewById(R.id.buttonAddToPlaylist).performClick();
            AddDirectToPlaylist add = (AddDirectToPlaylist) PlayHost.startedBy(play);
            ((ListView) add.findViewById(R.id.addDirectList)).performItemClick(null, 0, 0);
            assertEquals(toast, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // The added song follows it_is_well, at index 1.
        JSONObject added = savedSong("Sunday", 1);
        assertEquals("amazing_grace", added.getString("folder"));
        assertEquals("Amazing Grace [G]", added.getString("title"));
        // The entry has one slot per track of amazing_grace (three), with the first track's mute
        // flag set.
        assertEquals("[\"1\",\"0\",\"0\"]", added.getJSONArray("mute").toString());
        assertEquals(3, added.getJSONArray("volume").length());
    }

    /** Plays the first of two playlist songs into its last section, where the auto-play countdown shows. */
    private static PlayTabletActivity playToTheEnd() throws Exception {
        // The pad is registered with a 20 s length and no preparation delay. The jump to 8.5 s
        // starts the pad, and the one to 12.5 s shows the countdown naming the playlist's second
        // song.
        PlayTabletActivity play = openPlaylistSong("Sunday", 0, "amazing_grace", "it_is_well");
        // The host can't decode the shipped pad either: tell its media player how long it is.
        String pad = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "Pads/Calm Pad [F] 50s.m4a").getAbsolutePath();
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(pad),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(20000, 0));
        play.btnPlay.performClick();
        idle(200);
        Global.getInstance().player.changeJumptimeToTime(8500);
        idle(300);
        assertTrue(play.crossfadeManager.isPadPlaying);
        Global.getInstance().player.changeJumptimeToTime(12500);
        idle(300);
        assertEquals(View.VISIBLE, play.findViewById(R.id.relativeProgress).getVisibility());
        assertEquals("Song \"It Is Well with My Soul [C]\"", text(play.getWindow().getDecorView(), R.id.textViewAutoPlay));
        return play;
    }

    /**
     * The countdown's third child holds its buttons: Go now first, Cancel second.
     */
    private static View countdownButton(PlayTabletActivity play, int index) {
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) play.findViewById(R.id.relativeProgress))
                .getChildAt(2);
        return buttons.getChildAt(index);
    }

    @Test
    public void autoPlayGoNowLoadsAndPlaysTheNextSongAfterThePad() throws Exception {
        // Go now hides the countdown at once. After 2.5 s the playlist index, both titles and both
        // folder fields point to the second song.
        PlayTabletActivity play = playToTheEnd();
        countdownButton(play, 0).performClick(); // Go now
        assertEquals(View.GONE, play.findViewById(R.id.relativeProgress).getVisibility());
        idle(2500);
        assertEquals(1, Global.getInstance().selectedSongIndexPlayList);
        assertEquals("It Is Well with My Soul [C]", text(play.getWindow().getDecorView(), R.id.textViewname));
        assertEquals("It Is Well with My Soul [C]", text(Global.objMainActivity.getWindow().getDecorView(), R.id.miniTitle));
        assertEquals("it_is_well", PlayTabletActivity.strFolder);
        assertEquals("it_is_well", Global.getInstance().selectedSongFolder);
        // The second song's entry now has two volume slots, one per track of it_is_well.
        assertEquals(2, savedSong("Sunday", 1).getJSONArray("volume").length());
        // Playback of the next song begins only after a further wait.
        idle(3500);
        assertTrue(Global.getInstance().player.isPlayerPlaying());
        assertEquals("Fade", play.btnPlay.getText().toString());
    }

    @Test
    public void autoPlayCancelKeepsTheSong() throws Exception {
        PlayTabletActivity play = playToTheEnd();
        // Cancel hides the countdown, and even 6 s later the first song is still loaded.
        countdownButton(play, 1).performClick(); // Cancel
        assertEquals(View.GONE, play.findViewById(R.id.relativeProgress).getVisibility());
        idle(6000);
        assertEquals(0, Global.getInstance().selectedSongIndexPlayList);
        assertEquals("Amazing Grace [G]", text(play.getWindow().getDecorView(), R.id.textViewname));
    }

    @Test
    public void aSongInCSharpShowsItsKeyAsDbAndStepsFromIt() throws Exception {
        AppStart.install("it_is_well");
        MainActivity main = AppStart.start();
        // The catalog entry is renamed before it is opened, so the song arrives with a key of C#
        // in its title.
        AppStart.song("It Is Well with My Soul [C]").name = "It Is Well with My Soul [C#]";
        PlayHost.registerTracks("it_is_well");
        tap(main, "It Is Well with My Soul [C#]", R.id.btnpreview);
        PlayTabletActivity play = (PlayTabletActivity) PlayHost.startedBy(main);
        idle(3500);
        View screen = play.getWindow().getDecorView();
        // A C# key is shown as Db. One step up gives D, and the title's bracket is rewritten to
        // match.
        assertEquals("Db", text(screen, R.id.textViewPitch));
        play.findViewById(R.id.buttonplus).performClick();
        assertEquals("D", text(screen, R.id.textViewPitch));
        assertEquals("It Is Well with My Soul [D]", text(screen, R.id.textViewname));
    }

    @Test
    public void aSongRecordedAt7350HzOpensInTheLyricsEditor() throws Exception {
        // Opens the song with tracks registered at 7350 Hz instead of 44.1 kHz.
        PlayTabletActivity play = openSong("amazing_grace", "Amazing Grace [G]", 7350);
        play.findViewById(R.id.buttonlyricsadd).performClick();
        LyricsActivity lyrics = (LyricsActivity) PlayHost.startedBy(play);
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        // The editor box appears, so adding a lyric works for a song at this rate.
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.editTextlyrics).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void aSongRecordedAt48kHzGetsDecodersAndFeedsTheMeters() throws Exception {
        AppStart.install("it_is_well");
        MainActivity main = AppStart.start();
        // Tracks at 48 kHz on the tablet layout: after play, the wait passes once track 1's meter
        // has a non-zero height.
        PlayHost.registerTracks("it_is_well", 48000);
        tap(main, "It Is Well with My Soul [C]", R.id.btnpreview);
        PlayTabletActivity play = (PlayTabletActivity) PlayHost.startedBy(main);
        idle(3500);
        play.btnPlay.performClick();
        View meter = strip(play, 1).findViewById(R.id.relativelayoutMeter1);
        TestServer.waitFor(() -> meter.getLayoutParams().height > 0);
    }
}
