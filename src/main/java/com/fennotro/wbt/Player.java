/*
 * Plays the tracks of one song in sync and streams the mixed result to an AudioTrack. Each track
 * is decoded from AAC on its own thread, and the decoded chunks are mixed slot by slot into a ring
 * that a play loop drains. There are two parallel decoder sets, 1 and 2, so one set can be seeked
 * and refilled while the other is heard. In crossfade mode each set plays through its own
 * AudioTrack and the two fade across a switch point; otherwise both sets take turns on
 * audioTrack1. loadPlayers must run first: it opens the decoders, learns the sample rate, builds
 * the tracks and pitch processing, and starts set 1 decoding. Play, decode and position threads
 * share state through fields, and only the per-slot arrival counters are guarded by locks.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smp.soundtouchandroid.SoundTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Threads started here communicate through the fields below. Set 1 and set 2 each have their own
 * decoder arrays, end flags, rings and SoundTouch instance, and isPlayerAPlaying selects which set
 * is audible.
 */
public class Player {

    /**
     * strSongs holds one file name per track, relative to Global's selectedSongPath. strSongsPitch
     * holds one flag per track; "false" keeps that track out of SoundTouch in the full-memory mix.
     */
    public String[] strSongs, strSongsPitch;
    /**
     * Ensures the activity's playlist data is set at most once per Player, on the first
     * loadPlayers in playlist mode.
     */
    public boolean isPlaylistDataLoaded = false;
    public boolean isCrossfade;

    /**
     * Index n in each array is track n of strSongs. A slot stays null when startDecoding returned
     * early for that track.
     */
    private MediaCodec[] arrmMediaCodec1, arrmMediaCodec2;
    private MediaExtractor[] arrmMediaExtractor1, arrmMediaExtractor2;

    /**
     * Pitch factors for the low-memory mode, filled by setPitchValues and indexed by semitone
     * offset plus 6.
     */
    float[] arrPitch = new float[15];
    AudioTrack audioTrack1, audioTrack2;
    public float startTimeForSectionRearranged = 0;

    /**
     * arrEosReceived ends a track's decode loop. arrEosReceivedForAudioTrack is read by the
     * crossfade play loops, and only at index 0. Both are set by stopPlayer/stopPlayer2 and around
     * reloads.
     */
    boolean[] arrEosReceived1, arrEosReceived2, arrEosReceivedForAudioTrack1, arrEosReceivedForAudioTrack2;
    /**
     * Read through Global's player in fadeOutPlayers: when true, the end of a fade stops every
     * decoder.
     */
    public boolean cancelPreviousLoading = false;
    /**
     * Set by stopPlayers before a section reload so that loadPlayers keeps the current volume,
     * mute and pan arrays. loadPlayers clears it again.
     */
    public boolean isOncePlayed = false;
    /**
     * Static, so every Player instance sees the same value. When true, loadPlayers does not start
     * set 1 decoding, and from-start play loops resume from jumpTimerA/B instead of 0.
     */
    public static boolean isSectionRearranged;
    public boolean isLastSecondOfSection;
    /**
     * False during the 3 s after loadPlayers and during a section reload; set back to true by the
     * delayed runnable in loadPlayers.
     */
    public boolean shouldPlay = false;
    /**
     * One SoundTouch per set. These exist only on full-memory devices and receive the pitched part
     * of each mix.
     */
    SoundTouch soundTouch1, soundTouch2;

    /**
     * lock guards arrWrittenOffset1 and lock2 guards arrWrittenOffset2. Each set mixes under its
     * own lock, so the two sets do not block each other.
     */
    private final Object lock = new Object();
    private final Object lock2 = new Object();


    /**
     * One millisecond, used by dequeueInputBuffer and dequeueOutputBuffer so that a decode pass
     * does not wait long when the codec is busy.
     */
    private static final int TIMEOUT_US = 1000;

    /**
     * arrWrittenbytes grows by audioTrackBuffsize per decoded chunk of a track, and writtenbytes
     * by the same amount per block played. Their difference is the decode lead that loadPlayer
     * limits.
     */
    float[] arrWrittenbytes1, arrWrittenbytes2;
    float writtenbytes1, writtenbytes2;
    /**
     * Per ring slot, the number of tracks that have delivered a chunk for it. When the count
     * reaches strSongs.length the slot is mixed and reset to 0.
     */
    int[] arrWrittenOffset1, arrWrittenOffset2;

    int audioTrackBuffsize;
    /**
     * bufferValue is the number of ring slots (1000). bufferMultiplier is the allowed decode lead
     * in chunks (50), that is 204800 counted bytes when audioTrackBuffsize is 4096.
     */
    int bufferValue = 1000, bufferMultiplier = 50;

    //For TimeUpdate
    float jumpTimerA = 0, jumpTimerB = 0;

    //For OnEnd
    long timeInMillisec = 0;

    /**
     * When true, the next play loop start keeps the pending switch point instead of disabling it;
     * the play loop clears the flag.
     */
    boolean isNextClicked = false;

    //For Repeat,Loop
    long switchTimerOld, switchTimerLocal1, switchTimerLocal2;
    /**
     * Position in ms on the audible set's clock at which startCheckPos starts a crossfade.
     * INFINITE_TIME means no switch is pending.
     */
    public long switchTimer = Global.INFINITE_TIME;
    /**
     * Read and written by the play, decode, position and main threads; volatile makes each write
     * visible to the other threads.
     */
    volatile boolean isRepeat = false, isLoop = false, repeatToogle = false, boolFadeOut, isFirstPlayerSwitchTime, isPlaying;
    /**
     * Length of a crossfade in ms. It offsets the crossfade end, the start position in
     * changeStartTimer and the cut point in the crossfade play loops.
     */
    int ValueSubtract = 1000;
    /**
     * Position in ms where the idle set is seeked to and where a set's clock restarts after a
     * switch.
     */
    long startTimer = 0;
    /**
     * Ring per set of mixed blocks ready for playback, indexed like the decode slots. Each block
     * holds the non-pitch part, or the whole mix on low-memory devices.
     */
    short[][] marraychunkNonPitch1, marraychunkNonPitch2;

    /**
     * marraychunk[n][slot] is track n's decoded chunk waiting for the other tracks. The merge
     * methods read it, then set it back to null.
     */
    short[][][] marraychunk1,
            marraychunk2;
    /**
     * Peak level per track and slot, read by meterAlert; allocated only on full-memory devices.
     */
    double[][] mArrayAvgPower1,
            mArrayAvgPower2;
    // For Crossfade
    boolean isPlayerAPlaying = true, startCrossfading, startedCrossfading;

    //For ChangeVolume
    float[] volume;
    /**
     * Per-track multiplier used in mixing: 1 is audible, 0 is silent.
     */
    int[] mute;

    public boolean isPitchChangeRestrictedSectionTimeStart,
            isPitchChangeRestrictedSectionTimeEnd;
    // For Pan
    float[] pan;
    // For PlaybackRate
    float speedAudioTrack;
    /**
     * Sample rate in Hz of the last track opened by startDecoding1/2; used for the AudioTracks,
     * SoundTouch and all ms-to-sample conversions.
     */
    private int mSampleRate = 0;
    /**
     * Cast to PlayTabletActivity or PlayActivity for progress bars, playlist data and section
     * reset, depending on Global's isDeviceTablet.
     */
    Activity cntx;
    Integer latency;

    /**
     * Keeps the activity and fills the pitch table only on low-memory devices, the only mode in
     * which setPitch reads it.
     */
    public Player(Activity context) {
        cntx = context;

        if (Global.getInstance().isLowMemoryDevice) {
            setPitchValues();
        }
    }

    /**
     * Fills indexes 0 to 12 with pitch factors, where index 6 is 1 (unchanged pitch). setPitch
     * reads index value + 6, so a value of -2 uses 0.890 and a value of 3 uses 1.189. Indexes 13
     * and 14 stay 0.
     */
    public void setPitchValues() {
        arrPitch[0] = 0.707f;
        arrPitch[1] = 0.749f;
        arrPitch[2] = 0.793f;
        arrPitch[3] = 0.840f;
        arrPitch[4] = 0.890f;
        arrPitch[5] = 0.943f;
        arrPitch[6] = 1;
        arrPitch[7] = 1.059f;
        arrPitch[8] = 1.122f;
        arrPitch[9] = 1.189f;
        arrPitch[10] = 1.259f;
        arrPitch[11] = 1.334f;
        arrPitch[12] = 1.414f;
    }

    /**
     * Replaces the activity that later UI calls are made on.
     */
    public void changeContext(Activity context) {
        cntx = context;
    }

    /**
     * Sets the offset that getCurrentTimeA adds to audioTrack1's played duration, so the reported
     * time becomes jumptime plus the time played since then.
     */
    public void changeJumptimeToTime(float jumptime) {
        jumpTimerA = jumptime;
    }

    /**
     * Rebuilds the engine for the song described in Global. It releases the previous decoders,
     * sizes every per-track array to strSongs.length, opens both decoder sets, builds the
     * AudioTracks and pitch processing, applies the speed, and, unless a section is rearranged,
     * starts one decode thread per track for set 1. Playback is held back for 3 s through
     * shouldPlay.
     */
    public void loadPlayers() {
        // Logs the current call chain, one method name per line, under the same tag.
        StackTraceElement[] arrEle = Thread.currentThread().getStackTrace();
        Log.d("loadPlayersMethod", "loadPlayersMethod");
        for (StackTraceElement element : arrEle) {
            Log.d("loadPlayersMethod", element.getMethodName());
        }

        // Cleared by the delayed runnable at the end of this method, 3 s later.
        Global.getInstance().isEngineLoading = true;

        strSongsPitch = Global.getInstance().strSongsPitch;
        strSongs = Global.getInstance().strSongs;
        isCrossfade = Global.getInstance().isCrossfade;

        // The decoders and extractors of the song loaded before are not used again.
        for (int i = 0; arrmMediaCodec1 != null && i < arrmMediaCodec1.length; i++) {
            // The null check on arrmMediaCodec1 in the loop condition skips this loop on the first
            // load. Each slot is checked on its own because startDecoding can return early and
            // leave it null.
            if (arrmMediaCodec1[i] != null) arrmMediaCodec1[i].release();
            if (arrmMediaCodec2[i] != null) arrmMediaCodec2[i].release();
            if (arrmMediaExtractor1[i] != null) arrmMediaExtractor1[i].release();
            if (arrmMediaExtractor2[i] != null) arrmMediaExtractor2[i].release();
        }
        // Fresh arrays for the new track count. The decode and play methods read these fields
        // directly, so they see the new arrays from now on.
        arrmMediaExtractor1 = new MediaExtractor[strSongs.length];
        arrmMediaCodec1 = new MediaCodec[strSongs.length];
        arrEosReceived1 = new boolean[strSongs.length];
        arrEosReceivedForAudioTrack1 = new boolean[strSongs.length];

        arrWrittenbytes1 = new float[strSongs.length];

        marraychunk1 = new short[strSongs.length][][];

        // Meter levels are kept only on full-memory devices; the low-memory play loops do not call
        // meterAlert.
        if (!Global.getInstance().isLowMemoryDevice) {
            mArrayAvgPower1 = new double[strSongs.length][];
        }

        arrmMediaExtractor2 = new MediaExtractor[strSongs.length];
        arrmMediaCodec2 = new MediaCodec[strSongs.length];
        arrEosReceived2 = new boolean[strSongs.length];
        arrEosReceivedForAudioTrack2 = new boolean[strSongs.length];

        arrWrittenbytes2 = new float[strSongs.length];

        marraychunk2 = new short[strSongs.length][][];

        if (!Global.getInstance().isLowMemoryDevice) {
            mArrayAvgPower2 = new double[strSongs.length][];
        }

        // isOncePlayed keeps the user's volume, mute and pan across a section reload and is
        // consumed here. Otherwise each track starts at volume 1, mute 1 (audible) and pan 0
        // (centre).
        if (isOncePlayed) {
            isOncePlayed = false;
        } else {
            volume = new float[strSongs.length];
            mute = new int[strSongs.length];
            pan = new float[strSongs.length];

            for (int i = 0; i < strSongs.length; i++) {
                volume[i] = 1;
                mute[i] = 1;
                pan[i] = 0;
                // Outside playlist mode, a track stored as muted starts with multiplier 0.
                // strSongsMuted must have an entry for every track index.
                if (!Global.getInstance().isPlaylist && Global.getInstance().strSongsMuted[i].equals("true")) {
                    mute[i] = 0;
                }
            }
        }
        // Both sets are opened before the AudioTracks are built because startDecoding sets
        // mSampleRate, which the tracks and SoundTouch need. The last track opened decides the
        // rate.
        for (int i = 0; i < strSongs.length; i++) {
            startDecoding1(i);
        }

        for (int i = 0; i < strSongs.length; i++) {
            startDecoding2(i);
        }

        // AACDecoderAndPlay1 also sets audioTrackBuffsize, which the decode threads and merges
        // use. audioTrack2 is rebuilt here only in crossfade mode, because non-crossfade playback
        // writes both sets to audioTrack1.
        AACDecoderAndPlay1();
        if (isCrossfade) {
            AACDecoderAndPlay2();
        }

        if (!isPlaylistDataLoaded) {
            if (Global.getInstance().isPlaylist) {
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).setPlaylistData();
                } else {
                    ((PlayActivity) cntx).setPlaylistData();
                }
            }
            isPlaylistDataLoaded = true;
        }
        // Full-memory devices pitch-shift through one SoundTouch per set, built with the decoded
        // sample rate and the global pitch. Low-memory devices apply the pitch on the AudioTracks
        // through setPitch instead.
        if (!Global.getInstance().isLowMemoryDevice) {
            soundTouch1 = new SoundTouch(0, 2, mSampleRate, 2, 1F, Global.getInstance().pitch);
            soundTouch2 = new SoundTouch(1, 2, mSampleRate, 2, 1F, Global.getInstance().pitch);
        } else {
            setPitch(Global.getInstance().pitch);
        }

        // New AudioTracks start with default playback params, so the global speed is applied
        // again.
        changePlayBackValue(Global.getInstance().playback);

        // With a rearranged section, set 1 is not started here. The changeStartTimer methods reset
        // the ring and start loadPlayer threads on their own.
        if (!isSectionRearranged) {
            // Made before any track's thread runs: each of them counts into these.
            marraychunkNonPitch1 = new short[bufferValue][];

            if (!Global.getInstance().isLowMemoryDevice) {
                // Drops pitched samples left over from the previous load so the first blocks
                // played belong to the new song.
                soundTouch1.clearBuffer();
            }
            // Counters start at zero so each slot is mixed after exactly strSongs.length arrivals.
            arrWrittenOffset1 = new int[bufferValue];
            for (int i = 0; i < strSongs.length; i++) {
                // One thread per track. pass(i) copies the loop index into the runnable, since the
                // changing loop variable cannot be captured. Each thread runs until its track ends
                // or stopPlayer sets its flag.
                Thread loadPlayer = new Thread(new Runnable() {
                    int n;

                    @Override
                    public void run() {
                        loadPlayer1(n);
                    }

                    public Runnable pass(int n) {
                        this.n = n;
                        return this;
                    }
                }.pass(i));
                loadPlayer.start();
            }
        }

        // shouldPlay stays false for the next 3 s while the decode threads start filling the ring.
        shouldPlay = false;
        if (Global.getInstance().isDeviceTablet) {
            ((PlayTabletActivity) cntx).showProgressBar();

        } else {
            ((PlayActivity) cntx).showProgressBar();
        }
        // Uses the main looper so the progress bar is hidden on the UI thread, whatever thread
        // called loadPlayers.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Global.getInstance().isEngineLoading = false;
                shouldPlay = true;
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).hideProgressBar();
                } else {
                    ((PlayActivity) cntx).hideProgressBar();
                }
                Global.willLoadNewSong = false;
            }
        }, 3000);
    }

    /**
     * When playing, starts a fade-out instead of stopping at once; isPlaying stays true until
     * stopPlayers. When stopped, it sets isPlaying and runs one play loop on a new thread. It
     * picks the low-memory or full variant, crossfade or not, and in crossfade mode the set that
     * is currently audible.
     */
    public void onPlayPause(final boolean isAppCrashed, final boolean isAutoPlay) {
        if (isPlaying) {
            btnFadeOutClicked(isAutoPlay);
        } else {
            // Set before the thread starts because every play loop runs only while isPlaying is
            // true. stopPlayers clears it to end the loop.
            isPlaying = true;
            Thread playerthread1 = new Thread(new Runnable() {
                int n;

                @Override
                public void run() {

                    if (Global.getInstance().isLowMemoryDevice) {
                        if (isCrossfade) {
                            // isFromStart true plays at full volume with no fade-in, and resets
                            // the clock offset to 0 unless a section is rearranged.
                            if (isPlayerAPlaying) {
                                playAudioTrackNew1LowMemory(true);
                            } else {
                                playAudioTrackNew2LowMemory(true);
                            }
                        } else {
                            playAudioTrackNonCrossfadeLowMemory();
                        }
                    } else {
                        if (isCrossfade) {
                            if (isPlayerAPlaying) {
                                playAudioTrackNew1(true);
                            } else {
                                playAudioTrackNew2(true);
                            }
                        } else {
                            playAudioTrackNonCrossfade();
                        }
                    }

                }
            });
            playerthread1.start();
        }
    }

    /**
     * Fades out over Global.DEFAULT_FADEOUT_TIMING seconds, starting fadeOutPlayers directly
     * without looking for a fade already running.
     */
    public void btnFadeOutClicked(boolean isAutoPlay) {
        fadeOutPlayers(Global.DEFAULT_FADEOUT_TIMING, isAutoPlay);
    }

    /**
     * Starts a fade of the given length. If a fade is running, clearing boolFadeOut stops its
     * runnable, and the new fade begins 200 ms later. That is longer than the 100 ms fade tick, so
     * the old runnable's next tick sees the cleared flag and does not repost.
     */
    public void btnFadeOutClicked(final int time, final boolean isAutoPlay) {
        if (boolFadeOut) {
            boolFadeOut = false;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeOutPlayers(time, isAutoPlay);
                }
            }, 200);
        } else {
            fadeOutPlayers(time, isAutoPlay);
        }
    }

    /**
     * Runs one crossfade on its own thread. It polls the audible set's clock every 10 ms and
     * starts the idle set's play loop when the clock reaches switchTimer. Once the clock is
     * ValueSubtract (1000 ms) past that point, it swaps isPlayerAPlaying and stops the old set's
     * decoding. With switchTimer 29000, set 2 starts at 29000 ms and the handover happens at 30000
     * ms or later.
     */
    public void startCheckPos() {
        Thread posthread = (new Thread(new Runnable() {
            @Override
            public void run() {
                float timer;
                while (true) {
                    timer = getCurrentTime();
                    // startedCrossfading keeps the incoming set from being started twice. After
                    // starting it, the thread sleeps 980 ms and then resumes polling for the end
                    // condition.
                    if ((timer >= (float) switchTimer)
                            && (startedCrossfading != true)) {
                        switchTimerOld = switchTimer;

                        // The incoming set plays with isFromStart false: it aligns its clock to
                        // startTimer and fades in over its first second.
                        if (isPlayerAPlaying) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.getInstance().isLowMemoryDevice) {
                                        playAudioTrackNew2LowMemory(false);
                                    } else {
                                        playAudioTrackNew2(false);
                                    }
                                }
                            }).start();

                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Global.getInstance().isLowMemoryDevice) {
                                        playAudioTrackNew1LowMemory(false);
                                    } else {
                                        playAudioTrackNew1(false);
                                    }
                                }
                            }).start();
                        }
                        startedCrossfading = true;
                        //Start Cross Fade
                        try {
                            Thread.sleep(980);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if ((timer >= (float) switchTimer + ValueSubtract)
                            && (startedCrossfading == true)) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The set started above becomes the audible one, so getCurrentTime now reads its
                // clock.
                isPlayerAPlaying = !isPlayerAPlaying;

                // Stops the set that just faded out: set 2 if A is now audible, otherwise set 1.
                // stopPlayer only sets flags, so each decode thread ends at its next loop check.
                for (int i = 0; i < strSongs.length; i++) {
                    Thread stopPlayer = new Thread(new Runnable() {
                        int n;

                        @Override
                        public void run() {
                            if (isPlayerAPlaying) {
                                stopPlayer2(n);
                            } else {
                                stopPlayer(n);
                            }
                        }

                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }
                    }.pass(i));
                    stopPlayer.start();
                }
                // With loop on, reloads the now idle set at the loop start. changeStartTimer adds
                // Global.ADJUSTED_DELAY_STARTTIMER (D) and subtracts ValueSubtract, so the
                // argument nets back to startTimer: 5000 becomes 5000 + 1000 - D, then (5000 +
                // 1000 - D) + D - 1000 = 5000.
                if (isLoop) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            changeStartTimer((startTimer + ValueSubtract) - Global.ADJUSTED_DELAY_STARTTIMER);
                        }
                    }, 100);
                }
                // Without loop, switchTimer goes back to INFINITE_TIME so no further crossfade is
                // triggered. repeatToogle flips once when either loop or repeat is on, and ends
                // unchanged when both are on.
                if (!isLoop) {
                    switchTimer = Global.INFINITE_TIME;
                } else {
                    repeatToogle = !repeatToogle;
                }

                if (isRepeat) {
                    repeatToogle = !repeatToogle;
                }
                // Clearing both flags lets a play loop post startCheckPos again at the next switch
                // point.
                startedCrossfading = false;
                startCrossfading = false;
            }
        }));
        posthread.start();
    }

    /**
     * Reloads one decoder set from timer ms. The set is chosen by _isFirstPlayer rather than by
     * which set is audible, and no delay adjustment is applied. Each track's flags are set to stop
     * its running decode loop, its extractor is seeked, and 100 ms later a thread per track clears
     * the flags and decodes again. The crossfade and non-crossfade branches do the same steps.
     */
    public void changeStartTimerFirstPlayer(double timer, boolean _isFirstPlayer) {
        try {
            if (isCrossfade) {
                // startTimer is in ms and seekTo takes µs, hence * 1000: 12500 ms seeks to
                // 12,500,000 µs, at the nearest sync sample.
                startTimer = (long) (timer);

                for (int j = 0; j < strSongs.length; j++) {
                    final boolean isFirstPlayer = _isFirstPlayer;

                    if (isFirstPlayer) {
                        // Setting both flags ends this track's loadPlayer1 loop, and for track 0
                        // the set's crossfade play loop, so the old threads can exit during the
                        // pause below.
                        arrEosReceived1[j] = true;
                        arrEosReceivedForAudioTrack1[j] = true;
                        try {
                            arrmMediaExtractor1[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    } else {
                        arrEosReceived2[j] = true;
                        arrEosReceivedForAudioTrack2[j] = true;
                        try {
                            arrmMediaExtractor2[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    }
                    Thread playerthread = new Thread(new Runnable() {
                        int n;

                        @Override
                        public void run() {
                            try {
                                // The 100 ms pause lets the previous decode thread for this track
                                // see its flag and leave its loop before the flags are cleared and
                                // decoding restarts on the same codec.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isFirstPlayer) {
                                arrEosReceived1[n] = false;
                                arrEosReceivedForAudioTrack1[n] = false;

                                // Only track 0's thread resets the set's ring, SoundTouch buffer
                                // and arrival counters, so the reset happens once per reload
                                // rather than once per track.
                                if (n == 0) {
                                    marraychunkNonPitch1 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch1.clearBuffer();
                                    }
                                    arrWrittenOffset1 = new int[bufferValue];
                                }
                                loadPlayer1(n);
                            } else {
                                arrEosReceived2[n] = false;
                                arrEosReceivedForAudioTrack2[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch2 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch2.clearBuffer();
                                    }
                                    arrWrittenOffset2 = new int[bufferValue];
                                }
                                loadPlayer2(n);
                            }
                        }

                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }
                    }.pass(j));
                    playerthread.start();
                }
            } else {
                // Same steps as the crossfade branch, with timer used unchanged.
                startTimer = (long) (timer);
                for (int j = 0; j < strSongs.length; j++) {
                    final boolean isFirstPlayer = _isFirstPlayer;

                    if (isFirstPlayer) {
                        arrEosReceived1[j] = true;
                        arrEosReceivedForAudioTrack1[j] = true;
                        try {
                            arrmMediaExtractor1[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    } else {
                        arrEosReceived2[j] = true;
                        arrEosReceivedForAudioTrack2[j] = true;
                        try {
                            arrmMediaExtractor2[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    }
                    Thread playerthread = new Thread(new Runnable() {
                        int n;

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isFirstPlayer) {
                                arrEosReceived1[n] = false;
                                arrEosReceivedForAudioTrack1[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch1 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch1.clearBuffer();
                                    }
                                    arrWrittenOffset1 = new int[bufferValue];
                                }
                                loadPlayer1(n);
                            } else {
                                arrEosReceived2[n] = false;
                                arrEosReceivedForAudioTrack2[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch2 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch2.clearBuffer();
                                    }
                                    arrWrittenOffset2 = new int[bufferValue];
                                }
                                loadPlayer2(n);
                            }
                        }

                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }
                    }.pass(j));
                    playerthread.start();
                }

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reloads the set that is not audible (the opposite of isPlayerAPlaying) from timer ms, so it
     * is ready for the next switch. In crossfade mode the start moves by ADJUSTED_DELAY_STARTTIMER
     * minus ValueSubtract and is floored at 0. For example, timer 3000 gives 2000 plus the delay,
     * and a result below 0 becomes 0. Exceptions anywhere in the loop are swallowed.
     */
    public void changeStartTimer(double timer) {
        try {
            if (isCrossfade) {
                startTimer = (long) (timer + Global.ADJUSTED_DELAY_STARTTIMER - ValueSubtract);
                if (startTimer < 0) {
                    startTimer = 0;
                }

                for (int j = 0; j < strSongs.length; j++) {
                    // The value is the same for every track: true reloads set 1, which happens
                    // while set 2 is audible.
                    final boolean isFirstPlayer = !isPlayerAPlayingNow();

                    if (!isFirstPlayer) {
                        arrEosReceived2[j] = true;
                        arrEosReceivedForAudioTrack2[j] = true;
                        try {
                            arrmMediaExtractor2[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    } else {
                        arrEosReceived1[j] = true;
                        arrEosReceivedForAudioTrack1[j] = true;
                        try {
                            arrmMediaExtractor1[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    }
                    Thread playerthread = new Thread(new Runnable() {
                        int n;

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isFirstPlayer) {
                                arrEosReceived1[n] = false;
                                arrEosReceivedForAudioTrack1[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch1 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch1.clearBuffer();
                                    }
                                    arrWrittenOffset1 = new int[bufferValue];
                                }
                                loadPlayer1(n);
                            } else {
                                arrEosReceived2[n] = false;
                                arrEosReceivedForAudioTrack2[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch2 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch2.clearBuffer();
                                    }
                                    arrWrittenOffset2 = new int[bufferValue];
                                }
                                loadPlayer2(n);
                            }
                        }

                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }
                    }.pass(j));
                    playerthread.start();
                }
            } else {
                // Non-crossfade mode seeks to timer unchanged. playAudioTrackNonCrossfade reads
                // this set after its next switch.
                startTimer = (long) (timer);
                for (int j = 0; j < strSongs.length; j++) {
                    final boolean isFirstPlayer = !isPlayerAPlayingNow();

                    if (!isFirstPlayer) {
                        arrEosReceived2[j] = true;
                        arrEosReceivedForAudioTrack2[j] = true;
                        try {
                            arrmMediaExtractor2[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    } else {
                        arrEosReceived1[j] = true;
                        arrEosReceivedForAudioTrack1[j] = true;
                        try {
                            arrmMediaExtractor1[j].seekTo(
                                    startTimer * 1000,
                                    MediaExtractor.SEEK_TO_CLOSEST_SYNC
                            );
                        } catch (Exception ex) {
                        }
                    }
                    Thread playerthread = new Thread(new Runnable() {
                        int n;

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isFirstPlayer) {
                                arrEosReceived1[n] = false;
                                arrEosReceivedForAudioTrack1[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch1 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch1.clearBuffer();
                                    }
                                    arrWrittenOffset1 = new int[bufferValue];
                                }
                                loadPlayer1(n);
                            } else {
                                arrEosReceived2[n] = false;
                                arrEosReceivedForAudioTrack2[n] = false;

                                if (n == 0) {
                                    marraychunkNonPitch2 = new short[bufferValue][];
                                    if (!Global.getInstance().isLowMemoryDevice) {
                                        soundTouch2.clearBuffer();
                                    }
                                    arrWrittenOffset2 = new int[bufferValue];
                                }
                                loadPlayer2(n);
                            }
                        }

                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }
                    }.pass(j));
                    playerthread.start();
                }
            }
        } catch (Exception ex) {

        }
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public boolean isPlayerPlaying() {
        return isPlaying;
    }

    /**
     * Flipped by the switch handling in startCheckPos and in the non-crossfade play loops.
     */
    public boolean isRepeatToogle() {
        return repeatToogle;
    }

    /**
     * isRepeat is read only at switch time, where it flips repeatToogle.
     */
    public void setIsRepeat(boolean _isRepeat) {
        isRepeat = _isRepeat;
    }

    /**
     * With loop on, switch points survive a switch and the set just left is reloaded at
     * startTimer. With loop off, the switch point is reset to INFINITE_TIME after a switch.
     */
    public void setIsLoop(boolean _isLoop) {
        isLoop = _isLoop;
    }

    /**
     * Sets the switch point in ms. Crossfade mode moves it 1000 ms earlier so the handover in
     * startCheckPos, ValueSubtract later, lands on the requested time: 30000 becomes 29000. The
     * per-set copies add ADJUSTED_DELAY_SWITCHTIMER, and isFirstPlayerSwitchTime records which set
     * was audible when the point was set.
     */
    public void changeSwitchTimer(double timer) {
        if (isCrossfade) {
            switchTimer = (long) (timer - 1000);
        } else {
            switchTimer = (long) (timer);
        }
        switchTimerLocal1 = switchTimer + Global.ADJUSTED_DELAY_SWITCHTIMER;
        switchTimerLocal2 = switchTimer + Global.ADJUSTED_DELAY_SWITCHTIMER;
        isFirstPlayerSwitchTime = isPlayerAPlaying;
    }

    /**
     * Position in ms taken from the audible set's AudioTrack. Non-crossfade mode plays through
     * audioTrack1 only.
     */
    public float getCurrentTime() {
        if (isCrossfade) {
            if (isPlayerAPlaying) {
                // If First Player is what we're playing, ask for its time
                return getCurrentTimeA();
            } else {
                return getCurrentTimeB();
            }
        } else {
            return getCurrentTimeA();
        }
    }

    /**
     * Frames played by audioTrack1 converted to ms, plus jumpTimerA. For example, 88200 frames at
     * 44100 Hz is 2000 ms, so with jumpTimerA 5000 the result is 7000. Multiplying before dividing
     * keeps whole-ms precision. mSampleRate must already be set by startDecoding.
     */
    public float getCurrentTimeA() {
        AudioTimestamp timestamp = new AudioTimestamp();
        audioTrack1.getTimestamp(timestamp);

        long currentProgress = timestamp.framePosition;
        currentProgress = currentProgress * 1000 / mSampleRate;
        return (jumpTimerA + currentProgress);
    }

    /**
     * Returns 0 while audioTrack2 has not been built.
     */
    public float getCurrentTimeB() {
        if (audioTrack2 == null) return 0;

        AudioTimestamp timestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(timestamp);

        long currentProgress = timestamp.framePosition;
        currentProgress = currentProgress * 1000 / mSampleRate;
        return (jumpTimerB + currentProgress);
    }

    public boolean isPlayerAPlayingNow() {
        return isPlayerAPlaying;
    }

    /**
     * Same as cancelFade.
     */
    public void cancelFadeoutClicked() {
        cancelFade();
    }

    /**
     * Clearing boolFadeOut stops the fade runnable at its next tick. Volume goes back to full on
     * audioTrack1, and on audioTrack2 in crossfade mode, the only mode in which fades lower it.
     */
    public void cancelFade() {
        boolFadeOut = false;
        audioTrack1.setVolume(1);
        if (isCrossfade) {
            audioTrack2.setVolume(1);
        }
    }

    /**
     * Returns the largest absolute sample divided by 32767, a peak level from 0 to about 1. A
     * chunk peaking at -16384 gives about 0.5, and an empty chunk gives 0.
     */
    public static double calculateRms(short[] audioData) {
        double maxAmplitude = 0;
        for (int i = 0; i < audioData.length; i++) {
            if (Math.abs(audioData[i]) > maxAmplitude) {
                maxAmplitude = Math.abs(audioData[i]);
            }
        }
        double maxPower;
        maxPower = maxAmplitude / 32767;
        return maxPower;
    }

    /**
     * Decode loop for track n of set 1, run on its own thread. It feeds compressed samples from
     * the extractor into the codec and copies each decoded output buffer into this track's ring
     * slot i. When the last of the strSongs.length tracks fills slot i, that slot is mixed.
     * Decoding stays within bufferMultiplier chunks of playback and ends at codec end of stream,
     * or when arrEosReceived1[n] is set by stopPlayer or a reload.
     */
    public void loadPlayer1(int n) {
        try {
            ByteBuffer[] codecInputBuffers;
            ByteBuffer[] codecOutputBuffers;
            MediaCodec.BufferInfo info;

            codecInputBuffers = arrmMediaCodec1[n].getInputBuffers();
            codecOutputBuffers = arrmMediaCodec1[n].getOutputBuffers();

            info = new MediaCodec.BufferInfo();

            // A fresh ring for this track is published in marraychunk1[n] so the merge can read
            // every track's chunk for a slot. Slot i starts at 0 to line up with the play loop's
            // inputBufIndex, which also starts at 0.
            final short[][] marraychunkTemp1 = new short[bufferValue][];
            marraychunk1[n] = marraychunkTemp1;
            arrWrittenbytes1[n] = 0;
            int i = (0);
            // flush drops buffers still pending in the codec, so nothing decoded from the position
            // before a seek reaches the ring.
            arrmMediaCodec1[n].flush();

            double[] rms = null;
            if (!Global.getInstance().isLowMemoryDevice) {
                rms = new double[bufferValue];
                mArrayAvgPower1[n] = rms;
            }

            while (!arrEosReceived1[n]) {
                // Flow control: each decoded chunk adds audioTrackBuffsize and each played block
                // adds the same amount to writtenbytes1. With 4096 and 50, this track decodes
                // while it is fewer than 50 chunks ahead and otherwise sleeps 100 ms.
                if ((arrWrittenbytes1[n] - writtenbytes1) < (audioTrackBuffsize * bufferMultiplier)) {

                    // Waits up to 1 ms for a free input buffer. A negative index skips feeding,
                    // and output is still polled below.
                    int inIndex = arrmMediaCodec1[n].dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codecInputBuffers[inIndex];

                        int sampleSize = arrmMediaExtractor1[n].readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            // We shouldn't stop the playback at this point, just pass the EOS
                            // flag to decoder, we will get it again from the
                            // dequeueOutputBuffer
                            arrmMediaCodec1[n].queueInputBuffer(
                                    inIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                        } else {
                            // The extractor's timestamp goes with the sample. advance moves to the
                            // next sample only after this one is queued.
                            long presentationTimeUs = arrmMediaExtractor1[n].getSampleTime();

                            arrmMediaCodec1[n].queueInputBuffer(
                                    inIndex,
                                    0,
                                    sampleSize,
                                    presentationTimeUs,
                                    0
                            );
                            arrmMediaExtractor1[n].advance();
                        }
                    }

                    // Returns a buffer index, or one of the negative INFO_ codes handled by the
                    // first three cases.
                    int outIndex = arrmMediaCodec1[n].dequeueOutputBuffer(info, TIMEOUT_US);

                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            codecOutputBuffers = arrmMediaCodec1[n].getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Sets audioTrack1's rate to the sample rate the decoder reports for
                            // its output.
                            MediaFormat format = arrmMediaCodec1[n].getOutputFormat();
                            audioTrack1.setPlaybackRate(
                                    format.getInteger("sample-rate")
                            );

                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            ByteBuffer buffer = codecOutputBuffers[outIndex];

                            final ShortBuffer shortbuffer = buffer.asShortBuffer();

                            // info.size is in bytes and each 16-bit sample takes two, so 4096
                            // bytes give 2048 shorts, or 1024 stereo frames.
                            final short[] chunk = new short[info.size / 2];

                            shortbuffer.get(chunk);

                            shortbuffer.clear();

                            // Counts one chunk as audioTrackBuffsize whatever its real size,
                            // matching the play loop's count of one block per pass.
                            arrWrittenbytes1[n] += audioTrackBuffsize;
                            marraychunkTemp1[i] = chunk;

                            // Mix once every track has delivered its chunk for this slot
                            synchronized (lock) {
                                // The counter for slot i is shared by every track's thread, so the
                                // increment and test run under lock. With 3 tracks the third
                                // arrival mixes the slot and resets the count to 0 for the ring's
                                // next pass.
                                ++arrWrittenOffset1[i];
                                if (arrWrittenOffset1[i] == strSongs.length) {
                                    if (Global.getInstance().isLowMemoryDevice) {
                                        mergeAudio1LowMemory(i);
                                    } else {
                                        mergeAudio1(i);
                                    }
                                    arrWrittenOffset1[i] = 0;
                                }
                            }

                            if (!Global.getInstance().isLowMemoryDevice) {
                                // The level is stored at the same slot index the play loop passes
                                // to meterAlert.
                                rms[i] = calculateRms(chunk);
                            }

                            // Wraps after 1000 slots so the ring is reused from slot 0.
                            i++;
                            if (i == bufferValue) {
                                i = 0;
                            }

                            // The output buffer goes back to the codec only after its samples are
                            // copied into chunk.
                            arrmMediaCodec1[n].releaseOutputBuffer(outIndex, false);
                            break;
                    }

                    // All decoded frames have been rendered, we can stop playing
                    // now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The codec's end-of-stream flag ends only this decode thread. The play
                        // loops watch arrEosReceivedForAudioTrack1 and isPlaying, so they keep
                        // running.
                        arrEosReceived1[n] = true;
                        break;
                    }
                } else {
                    // Too far ahead of playback: waits for the play loop to consume blocks.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mixes slot offset of every track into two stereo blocks of audioTrackBuffsize/2 samples.
     * Tracks whose strSongsPitch entry is not "false" are summed into a byte block fed to
     * soundTouch1. The rest are summed into a short block stored in marraychunkNonPitch1[offset],
     * which the play loop adds after pitch shifting. Each sample is scaled by volume and mute, and
     * by pan on one channel.
     */
    public void mergeAudio1(final int offset) {

        try {
            byte[] mixBuffer = new byte[audioTrackBuffsize];
            short[] mixBufferShortNonPitch = new short[audioTrackBuffsize / 2];

            int byteOutput = 0;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float byteValue = 0;
                float byteValueNonPitch = 0;

                for (int j = 0; j < marraychunk1.length; j++) {
                    // A missing or shorter chunk contributes nothing past its end, so tracks whose
                    // decoded chunks differ in size still mix.
                    if (marraychunk1[j][offset] != null && i < marraychunk1[j][offset].length) {
                        float f = 0;

                        // Stereo samples are interleaved: even indexes are left and odd are right.
                        // Positive pan keeps the right channel and scales the left by f = 1 - pan,
                        // so pan 0.25 gives left × 0.75. Negative pan keeps the left and scales
                        // the right by 1 + pan, so pan -0.5 gives right × 0.5.
                        if (pan[j] != 0) {
                            if (pan[j] > 0) {
                                f = Math.abs(pan[j] - 1);

                                if (i % 2 != 0) {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        );
                                    } else {
                                        byteValue += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        );
                                    }
                                } else {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    } else {
                                        byteValue += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    }
                                }
                            } else {
                                f = Math.abs(pan[j] + 1);

                                if (i % 2 == 0) {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        );
                                    } else {
                                        byteValue += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        );
                                    }
                                } else {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    } else {
                                        byteValue += (
                                                marraychunk1[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    }
                                }
                            }
                        } else {
                            if (strSongsPitch[j].equals("false")) {
                                byteValueNonPitch += (marraychunk1[j][offset][i] * volume[j] * mute[j]);
                            } else {
                                byteValue += (marraychunk1[j][offset][i] * volume[j] * mute[j]);
                            }
                        }
                    }
                }

                // Clamping keeps the sum of several loud tracks from wrapping when cast to short.
                // The low bound is -32767, not -32768, so 40000 becomes 32767 and -40000 becomes
                // -32767.
                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }
                byteOutput = (short) byteValue;
                // Stored little-endian, low byte first: 0x1234 is written as 0x34 then 0x12, the
                // order the play loop reads back.
                mixBuffer[i * 2] = (byte) (byteOutput & 0xff);
                mixBuffer[i * 2 + 1] = (byte) ((byteOutput >> 8) & 0xff);

                if (byteValueNonPitch > Short.MAX_VALUE) {
                    byteValueNonPitch = Short.MAX_VALUE;
                }
                if (byteValueNonPitch < Short.MIN_VALUE + 1) {
                    byteValueNonPitch = -Short.MAX_VALUE;
                }
                byteOutput = (short) byteValueNonPitch;

                mixBufferShortNonPitch[i] = (short) byteOutput;
            }
            // The non-pitch block is published in the same slot the play loop reads at this index.
            marraychunkNonPitch1[offset] = mixBufferShortNonPitch;

            // Hands the pitched part to SoundTouch; the play loop pulls the processed bytes out
            // with getBytes.
            soundTouch1.putBytes(mixBuffer);

            // Each slot reads as null until a track refills it on the next pass through the ring.
            for (int i = 0; i < marraychunk1.length; i++) {
                marraychunk1[i][offset] = null;
            }

        } catch (ArrayIndexOutOfBoundsException exc) {
            System.out.println("Error " + exc.getMessage());
        }
    }

    /**
     * Same mix as mergeAudio1 for set 2: it reads marraychunk2, writes marraychunkNonPitch2, feeds
     * soundTouch2, and runs under lock2.
     */
    public void mergeAudio2(final int offset) {

        try {
            byte[] mixBuffer = new byte[audioTrackBuffsize];
            short[] mixBufferShortNonPitch = new short[audioTrackBuffsize / 2];

            int byteOutput = 0;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float byteValue = 0;
                float byteValueNonPitch = 0;
                for (int j = 0; j < marraychunk2.length; j++) {
                    if (marraychunk2[j][offset] != null && i < marraychunk2[j][offset].length) {
                        float f = 0;
                        if (pan[j] != 0) {
                            if (pan[j] > 0) {
                                f = Math.abs(pan[j] - 1);

                                if (i % 2 != 0) {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        );
                                    } else {
                                        byteValue += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        );
                                    }
                                } else {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    } else {
                                        byteValue += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    }
                                }
                            } else {
                                f = Math.abs(pan[j] + 1);

                                if (i % 2 == 0) {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        );
                                    } else {
                                        byteValue += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        );
                                    }
                                } else {
                                    if (strSongsPitch[j].equals("false")) {
                                        byteValueNonPitch += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    } else {
                                        byteValue += (
                                                marraychunk2[j][offset][i] * volume[j] * mute[j]
                                        ) * f;
                                    }
                                }
                            }
                        } else {
                            if (strSongsPitch[j].equals("false")) {
                                byteValueNonPitch += (
                                        marraychunk2[j][offset][i] * volume[j] * mute[j]
                                );
                            } else {
                                byteValue += (marraychunk2[j][offset][i] * volume[j] * mute[j]);
                            }
                        }
                    }
                }

                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }
                byteOutput = (short) byteValue;
                mixBuffer[i * 2] = (byte) (byteOutput & 0xff);
                mixBuffer[i * 2 + 1] = (byte) ((byteOutput >> 8) & 0xff);

                if (byteValueNonPitch > Short.MAX_VALUE) {
                    byteValueNonPitch = Short.MAX_VALUE;
                }
                if (byteValueNonPitch < Short.MIN_VALUE + 1) {
                    byteValueNonPitch = -Short.MAX_VALUE;
                }
                byteOutput = (short) byteValueNonPitch;

                mixBufferShortNonPitch[i] = (short) byteOutput;
            }
            marraychunkNonPitch2[offset] = mixBufferShortNonPitch;

            soundTouch2.putBytes(mixBuffer);

            for (int i = 0; i < marraychunk2.length; i++) {
                marraychunk2[i][offset] = null;
            }

        } catch (ArrayIndexOutOfBoundsException exc) {
            System.out.println("Error " + exc.getMessage());
        }
    }

    /**
     * Posts every track's level for ring slot index to the meter view on the main thread. It
     * returns early when meters are disabled, when index is a multiple of 16 (0, 16, 32 ...), or
     * when no meter screen is visible. On tablets the play screen must be visible; on phones the
     * mixer activity must exist and be shown.
     */
    public void meterAlert(final int index, final double[][] mArrayAvgPower) {
        if (Global.isMeterDisabled) {
            return;
        }

        if ((index % 16) == 0) {
            return;
        }

        if (Global.getInstance().isDeviceTablet) {
            if (!Global.isPlayScreenVisible) {
                return;
            }
        } else {
            if (Global.objMixerViewActivity == null) {
                return;
            } else if (!Global.isMixerShown) {
                return;
            }
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // Levels are read when the runnable runs on the main thread, not when it is posted. A
        // missing row or index reports 0 for that track.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (strSongs != null) {
                    double[] AvgRms = new double[strSongs.length];

                    for (int i = 0; i < strSongs.length; i++) {
                        try {
                            AvgRms[i] = mArrayAvgPower[i][index];
                        } catch (Exception e) {
                            Log.e("Error", "Error accessing mArrayAvgPower at index " + i, e);
                            AvgRms[i] = 0;
                        }
                    }

                    if (Global.getInstance().isDeviceTablet) {
                        Global.objPlayTabletActivity.setMeter(AvgRms, pan);
                    } else {
                        Global.objPlayActivity.setMeter(AvgRms, pan);
                    }
                }
            }
        });
    }

    /**
     * Play loop for non-crossfade mode, on the thread from onPlayPause. Each pass builds one block
     * of audioTrackBuffsize/2 samples from the audible set: SoundTouch's processed output plus
     * that slot's non-pitch mix, clamped, written to audioTrack1. At switchTimerLocal1 it writes
     * only up to the switch sample and flips isPlayerAPlaying, so the next blocks come from the
     * other set, which changeStartTimer fills while it is idle. It then stops the old set and runs
     * until isPlaying is cleared.
     */
    public void playAudioTrackNonCrossfade() {
        audioTrack1.play();
        double timer = 0;
        long currentTimerPositionInMillisecond;
        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;

        // A pending switch point is kept when isNextClicked was set, and the flag is consumed.
        // Otherwise, with loop off, the switch point is disabled.
        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;
            }
        }
        while (isPlaying) {

            if (isPlayerAPlaying) {
                final byte[] mixBuffer = new byte[audioTrackBuffsize];
                final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
                final short[] mixShort = marraychunkNonPitch1[inputBufIndex];

                soundTouch1.getBytes(mixBuffer);

                // Samples left until the switch point: ms × (2 × rate / 1000) samples per ms,
                // minus samples already counted, rounded toward zero to an even count so the cut
                // falls between stereo frames. At 44100 Hz a switch at 1000 ms is 88200 samples;
                // after 43 blocks of 2048 (88064 samples), 136 remain, so this block stops at
                // index 136.
                currentTimerPositionInMillisecond = (long) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                    // Matches only when the switch falls inside this block. A point already passed
                    // gives a negative count, which never equals an index.
                    if (currentTimerPositionInMillisecond == i) {
                        isTimeToSwitch = true;
                        break;
                    }
                    // Rebuilds a signed sample from SoundTouch's little-endian bytes. The low byte
                    // is masked to 0..255, and the high byte keeps its sign through the shift.
                    int byteOutput = ((mixBuffer[i * 2] & 0xff) | (mixBuffer[(i * 2) + 1] << 8));

                    float byteValue = 0;
                    byteValue += ((byteOutput));

                    // A null slot, one not yet mixed, adds nothing, so only the pitched part
                    // sounds at that position.
                    if (mixShort != null) {
                        byteValue += mixShort[i];
                    }

                    if (byteValue > Short.MAX_VALUE) {
                        byteValue = Short.MAX_VALUE;
                    }
                    if (byteValue < Short.MIN_VALUE + 1) {
                        byteValue = -Short.MAX_VALUE;
                    }

                    samplesNonPitch[i] = (short) byteValue;
                }
                // timer advances by a full block even when the block is cut short; the switch code
                // below resets it.
                timer += audioTrackBuffsize / 2;

                if (isTimeToSwitch) {
                    // Writes only the samples before the switch point; the rest of this block is
                    // dropped.
                    audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);
                } else {
                    audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
                }

                // Matches the decoders' per-chunk count so loadPlayer1's flow control lets
                // decoding continue.
                writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
                inputBufIndex++;
                // Clearing the played slot lets mergeAudio1 refill it on the next pass, and lets a
                // late slot read as null.
                marraychunkNonPitch1[inputBufIndex - 1] = null;
                meterAlert(inputBufIndex - 1, mArrayAvgPower1);
                if (inputBufIndex == bufferValue) {
                    inputBufIndex = 0;
                }

                if (isTimeToSwitch) {
                    isTimeToSwitch = false;
                    // The clock restarts at startTimer in samples: 5000 ms at 44100 Hz is 441000.
                    timer = (startTimer) * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    //For getCurrentTimeA
                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;

                    // Sets jumpTimerA so that getCurrentTimeA reads startTimer from now on. With
                    // startTimer 5000 and 60000 frames played at 44100 Hz (1360 ms), jumpTimerA
                    // becomes 3640.
                    jumpTimerA = (float) (startTimer - currentDuration);

                    // With loop on, the set just left is reloaded at startTimer 100 ms later on
                    // the main thread, ready for the next switch.
                    if (isLoop) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);

                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle = !repeatToogle;
                    }

                    if (isRepeat) {
                        repeatToogle = !repeatToogle;
                    }
                    // Restarts flow control and drops SoundTouch's samples from the old position
                    // before set 1's decoders are stopped.
                    writtenbytes1 = 0;
                    soundTouch1.clearBuffer();
                    for (int i = 0; i < strSongs.length; i++) {
                        stopPlayer(i);
                    }
                    inputBufIndex = 0;
                    isTimeToSwitch = false;
                }
            } else {
                // Mirrors set 1's branch but reads ring 2 and soundTouch2. Output still goes to
                // audioTrack1, and the switch point is still switchTimerLocal1.
                final byte[] mixBuffer = new byte[audioTrackBuffsize];
                final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
                final short[] mixShort = marraychunkNonPitch2[inputBufIndex];

                soundTouch2.getBytes(mixBuffer);

                currentTimerPositionInMillisecond = (long) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                    if (currentTimerPositionInMillisecond == i) {
                        isTimeToSwitch = true;
                        break;
                    }
                    int byteOutput = ((mixBuffer[i * 2] & 0xff) | (mixBuffer[(i * 2) + 1] << 8));

                    float byteValue = 0;
                    byteValue += ((byteOutput));

                    if (mixShort != null) {
                        byteValue += mixShort[i];
                    }

                    if (byteValue > Short.MAX_VALUE) {
                        byteValue = Short.MAX_VALUE;
                    }
                    if (byteValue < Short.MIN_VALUE + 1) {
                        byteValue = -Short.MAX_VALUE;
                    }

                    samplesNonPitch[i] = (short) byteValue;
                }
                timer += audioTrackBuffsize / 2;

                if (isTimeToSwitch) {
                    audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);

                } else {
                    audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
                }

                writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
                inputBufIndex++;
                marraychunkNonPitch2[inputBufIndex - 1] = null;
                meterAlert(inputBufIndex - 1, mArrayAvgPower2);
                if (inputBufIndex == bufferValue) {
                    inputBufIndex = 0;
                }

                if (isTimeToSwitch) {
                    isTimeToSwitch = false;
                    timer = (startTimer) * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    //For getCurrentTimeA
                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;

                    jumpTimerA = (float) (startTimer - currentDuration);

                    if (isLoop) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);
                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle = !repeatToogle;
                    }

                    if (isRepeat) {
                        repeatToogle = !repeatToogle;
                    }
                    writtenbytes2 = 0;
                    soundTouch2.clearBuffer();
                    for (int i = 0; i < strSongs.length; i++) {
                        stopPlayer2(i);
                    }
                    inputBufIndex = 0;
                    isTimeToSwitch = false;
                }
            }
        }

        // On exit, resets both flow counters and SoundTouch buffers so the next start begins
        // clean.
        writtenbytes1 = 0;
        writtenbytes2 = 0;
        soundTouch1.clearBuffer();
        soundTouch2.clearBuffer();
    }

    /**
     * Crossfade play loop for set 1 on audioTrack1. Started from the start, it plays at full
     * volume. As the incoming set (isFromStart false), it aligns its clock to startTimer and fades
     * in over its first 1000 ms. Past switchTimerLocal1 it fades out and asks the main thread once
     * to run startCheckPos. It stops 1100 ms after the switch point, at track 0's end flag, or
     * when isPlaying clears.
     */
    public void playAudioTrackNew1(Boolean isFromStart) {
        if (isFromStart) {
            if (!isSectionRearranged) {
                jumpTimerA = 0;
            }
        } else {
            // Aligns getCurrentTimeA to startTimer before playing, the same way the non-crossfade
            // switch does.
            AudioTimestamp timestamp = new AudioTimestamp();
            audioTrack1.getTimestamp(timestamp);
            long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;
            jumpTimerA = (float) (startTimer - currentDuration);
        }
        audioTrack1.play();

        double timer = 0;
        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;
            }
        }
        // timer counts 16-bit samples across both channels. For a rearranged section it starts
        // from jumpTimerA: 2000 ms at 44100 Hz is 176400.
        if (isFromStart) {
            if (!isSectionRearranged) {
                timer = 0;
            } else {
                timer = (jumpTimerA) * (mSampleRate * 2 / 1000.0);
            }
        } else {
            timer = (startTimer) * (mSampleRate * 2 / 1000.0);
        }

        // Keeps the starting sample so the fade-in measures time since this loop began, not since
        // the song began.
        double lengthToStart = timer;

        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;
        // 0 makes the incoming set start silent; 1 means no fade-in.
        float lastSecondVolume = 0;
        if (isFromStart) {
            lastSecondVolume = 1;
        }
        while (!arrEosReceivedForAudioTrack1[0] && isPlaying) {

            final byte[] mixBuffer = new byte[audioTrackBuffsize];
            final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
            final short[] mixShort = marraychunkNonPitch1[inputBufIndex];

            soundTouch1.getBytes(mixBuffer);

            // Fade in during the first second after a crossfade start
            if (!isFromStart) {

                // Volume is ms since start divided by 1000, so 250 ms gives 0.25. After the first
                // second, the last ramp value stays in place until the fade-out takes over.
                if (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) < 1000) {
                    lastSecondVolume = (float) (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) / 1000);
                }
            }

            // Fade out once the switch time is passed
            if ((timer / (mSampleRate * 2 / 1000.0)) > (switchTimerLocal1)) {
                // 400 ms past the switch point gives 1 - 400/1000 = 0.6, and 1000 ms past gives 0.
                lastSecondVolume = (float) (1 - (((timer / (mSampleRate * 2 / 1000.0)) - (switchTimerLocal1))) / 1000);
                // startCrossfading makes this post happen once per switch; startCheckPos clears it
                // after the handover.
                if (!startCrossfading) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }

            long currentTimerPositionInMillisecond;
            // The cut point is 1100 ms after switchTimerLocal1 (ValueSubtract 1000 plus 100),
            // counted in samples and rounded to an even count. It falls after the 1000 ms fade-out
            // has reached 0.
            currentTimerPositionInMillisecond = (long) (((switchTimerLocal1 + ValueSubtract + 100)) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                if (currentTimerPositionInMillisecond == i) {
                    isTimeToSwitch = true;
                    break;
                }
                int byteOutput = ((mixBuffer[i * 2] & 0xff) | (mixBuffer[(i * 2) + 1] << 8));

                float byteValue = 0;
                byteValue += byteOutput;

                if (mixShort != null) {
                    byteValue += mixShort[i];
                }
                // The fade scales the sum of the pitched and non-pitch parts before clamping.
                byteValue *= lastSecondVolume;


                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }

                samplesNonPitch[i] = (short) byteValue;
            }
            timer += audioTrackBuffsize / 2;
            if (isTimeToSwitch) {
                // The partial block ends this loop; the other set's loop carries on.
                audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);

                break;
            } else {
                audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
            }

            writtenbytes1 = writtenbytes1 + audioTrackBuffsize;

            inputBufIndex++;
            marraychunkNonPitch1[inputBufIndex - 1] = null;
            meterAlert(inputBufIndex - 1, mArrayAvgPower1);

            if (inputBufIndex == bufferValue) {
                inputBufIndex = 0;
            }
        }
        // Resets flow control and SoundTouch for set 1's next start.
        writtenbytes1 = 0;
        soundTouch1.clearBuffer();
    }

    /**
     * Set 2's crossfade loop: the same steps as playAudioTrackNew1, using audioTrack2, jumpTimerB,
     * ring 2, soundTouch2 and switchTimerLocal2.
     */
    public void playAudioTrackNew2(Boolean isFromStart) {
        if (isFromStart) {
            if (!isSectionRearranged) {
                jumpTimerB = 0;
            }
        } else {
            // Aligns getCurrentTimeB to startTimer before playing, as the incoming set of a
            // crossfade.
            AudioTimestamp timestamp = new AudioTimestamp();
            audioTrack2.getTimestamp(timestamp);
            long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;
            jumpTimerB = (float) (startTimer - currentDuration);
        }

        audioTrack2.play();

        double timer = 0;
        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal2 = Global.INFINITE_TIME;
            }
        }
        if (isFromStart) {
            if (!isSectionRearranged) {
                timer = 0;
            } else {
                timer = (jumpTimerB) * (mSampleRate * 2 / 1000.0);
            }
        } else {
            timer = (startTimer) * (mSampleRate * 2 / 1000.0);
        }

        double lengthToStart = timer;

        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;
        float lastSecondVolume = 0;

        if (isFromStart) {
            lastSecondVolume = 1;
        }

        while (!arrEosReceivedForAudioTrack2[0] && isPlaying) {

            final byte[] mixBuffer = new byte[audioTrackBuffsize];
            final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
            final short[] mixShort = marraychunkNonPitch2[inputBufIndex];

            soundTouch2.getBytes(mixBuffer);

            if (!isFromStart) {
                if (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) < 1000) {
                    lastSecondVolume = (float) (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) / 1000);
                }
            }

            if ((timer / (mSampleRate * 2 / 1000.0)) > (switchTimerLocal2)) {
                lastSecondVolume = (float) (1 - (((timer / (mSampleRate * 2 / 1000.0)) - (switchTimerLocal2))) / 1000);

                if (!startCrossfading) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }
            long currentTimerPositionInMillisecond;
            // Cut point is 1100 ms past switchTimerLocal2, in even sample counts, as in set 1.
            currentTimerPositionInMillisecond = (long) (((switchTimerLocal2 + ValueSubtract + 100)) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                if (currentTimerPositionInMillisecond == i) {
                    isTimeToSwitch = true;
                    break;
                }
                int byteOutput = ((mixBuffer[i * 2] & 0xff) | (mixBuffer[(i * 2) + 1] << 8));

                float byteValue = 0;
                byteValue += byteOutput;

                if (mixShort != null) {
                    byteValue += mixShort[i];
                }
                byteValue *= lastSecondVolume;

                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }

                samplesNonPitch[i] = (short) byteValue;
            }
            timer += audioTrackBuffsize / 2;
            if (isTimeToSwitch) {
                audioTrack2.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);

                break;
            } else {
                audioTrack2.write(samplesNonPitch, 0, samplesNonPitch.length);
            }

            writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
            inputBufIndex++;
            marraychunkNonPitch2[inputBufIndex - 1] = null;
            meterAlert(inputBufIndex - 1, mArrayAvgPower2);

            if (inputBufIndex == bufferValue) {
                inputBufIndex = 0;
            }
        }
        // Resets flow control and SoundTouch for set 2's next start.
        writtenbytes2 = 0;
        soundTouch2.clearBuffer();
    }

    /**
     * Low-memory mix for set 1. Every track, whatever its strSongsPitch entry, is summed with
     * volume, mute and pan into one short block stored in marraychunkNonPitch1[offset]. SoundTouch
     * is not used because pitch is applied on the AudioTrack. Pan and clamping follow mergeAudio1.
     */
    public void mergeAudio1LowMemory(final int offset) {

        try {
            short[] mixBufferShortNonPitch = new short[audioTrackBuffsize / 2];

            float byteValueNonPitch = 0;

            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                // The sum is declared outside the loop, so this reset is what keeps one sample's
                // sum from carrying into the next.
                byteValueNonPitch = 0;
                for (int j = 0; j < marraychunk1.length; j++) {
                    if (marraychunk1[j][offset] != null && i < marraychunk1[j][offset].length) {
                        float f = 0;
                        if (pan[j] != 0) {
                            if (pan[j] > 0) {
                                f = Math.abs(pan[j] - 1);

                                if (i % 2 != 0) {
                                    byteValueNonPitch += (
                                            marraychunk1[j][offset][i] * volume[j] * mute[j]
                                    );
                                } else {
                                    byteValueNonPitch += (
                                            marraychunk1[j][offset][i] * volume[j] * mute[j]
                                    ) * f;
                                }
                            } else {
                                f = Math.abs(pan[j] + 1);

                                if (i % 2 == 0) {
                                    byteValueNonPitch += (
                                            marraychunk1[j][offset][i] * volume[j] * mute[j]
                                    );
                                } else {
                                    byteValueNonPitch += (
                                            marraychunk1[j][offset][i] * volume[j] * mute[j]
                                    ) * f;
                                }
                            }
                        } else {
                            byteValueNonPitch += (
                                    marraychunk1[j][offset][i] * volume[j] * mute[j]
                            );
                        }
                    }
                }


                if (byteValueNonPitch > Short.MAX_VALUE) {
                    byteValueNonPitch = Short.MAX_VALUE;
                }
                if (byteValueNonPitch < Short.MIN_VALUE + 1) {
                    byteValueNonPitch = -Short.MAX_VALUE;
                }

                mixBufferShortNonPitch[i] = (short) byteValueNonPitch;
            }
            // The whole mix goes into the ring the low-memory play loops read.
            marraychunkNonPitch1[offset] = mixBufferShortNonPitch;

            for (int i = 0; i < marraychunk1.length; i++) {
                marraychunk1[i][offset] = null;
            }
        } catch (ArrayIndexOutOfBoundsException exc) {
            System.out.println("Error " + exc.getMessage());
        }
    }

    /**
     * Set 2's low-memory mix, writing marraychunkNonPitch2 under lock2.
     */
    public void mergeAudio2LowMemory(final int offset) {

        try {
            short[] mixBufferShortNonPitch = new short[audioTrackBuffsize / 2];

            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float byteValueNonPitch = 0;
                for (int j = 0; j < marraychunk2.length; j++) {
                    if (marraychunk2[j][offset] != null && i < marraychunk2[j][offset].length) {
                        float f = 0;
                        if (pan[j] != 0) {
                            if (pan[j] > 0) {
                                f = Math.abs(pan[j] - 1);

                                if (i % 2 != 0) {
                                    byteValueNonPitch += (
                                            marraychunk2[j][offset][i] * volume[j] * mute[j]
                                    );
                                } else {
                                    byteValueNonPitch += (
                                            marraychunk2[j][offset][i] * volume[j] * mute[j]
                                    ) * f;
                                }
                            } else {
                                f = Math.abs(pan[j] + 1);

                                if (i % 2 == 0) {
                                    byteValueNonPitch += (
                                            marraychunk2[j][offset][i] * volume[j] * mute[j]
                                    );
                                } else {
                                    byteValueNonPitch += (
                                            marraychunk2[j][offset][i] * volume[j] * mute[j]
                                    ) * f;
                                }
                            }
                        } else {
                            byteValueNonPitch += (
                                    marraychunk2[j][offset][i] * volume[j] * mute[j]
                            );
                        }
                    }
                }


                if (byteValueNonPitch > Short.MAX_VALUE) {
                    byteValueNonPitch = Short.MAX_VALUE;
                }
                if (byteValueNonPitch < Short.MIN_VALUE + 1) {
                    byteValueNonPitch = -Short.MAX_VALUE;
                }

                mixBufferShortNonPitch[i] = (short) byteValueNonPitch;
            }
            marraychunkNonPitch2[offset] = mixBufferShortNonPitch;

            for (int i = 0; i < marraychunk2.length; i++) {
                marraychunk2[i][offset] = null;
            }

        } catch (ArrayIndexOutOfBoundsException exc) {
            System.out.println("Error " + exc.getMessage());
        }
    }

    /**
     * Low-memory form of playAudioTrackNonCrossfade. Each block is just the ring slot's mix, with
     * no SoundTouch and no meter updates; switching, clock alignment and loop handling are the
     * same.
     */
    public void playAudioTrackNonCrossfadeLowMemory() {
        audioTrack1.play();
        double timer = 0;
        long currentTimerPositionInMillisecond;
        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;

        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;
            }
        }
        while (isPlaying) {

            if (isPlayerAPlaying) {
                final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
                final short[] mixShort = marraychunkNonPitch1[inputBufIndex];

                currentTimerPositionInMillisecond = (long) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                    if (currentTimerPositionInMillisecond == i) {
                        isTimeToSwitch = true;
                        break;
                    }

                    float byteValue = 0;

                    // A slot not yet mixed gives a silent block instead of waiting.
                    if (mixShort != null) {
                        byteValue += mixShort[i];
                    }

                    if (byteValue > Short.MAX_VALUE) {
                        byteValue = Short.MAX_VALUE;
                    }
                    if (byteValue < Short.MIN_VALUE + 1) {
                        byteValue = -Short.MAX_VALUE;
                    }

                    samplesNonPitch[i] = (short) byteValue;
                }
                timer += audioTrackBuffsize / 2;

                if (isTimeToSwitch) {
                    audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);
                } else {
                    audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
                }

                writtenbytes1 = writtenbytes1 + audioTrackBuffsize;
                inputBufIndex++;
                marraychunkNonPitch1[inputBufIndex - 1] = null;

                if (inputBufIndex == bufferValue) {
                    inputBufIndex = 0;
                }

                if (isTimeToSwitch) {
                    isTimeToSwitch = false;
                    timer = (startTimer) * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    //For getCurrentTimeA
                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;

                    jumpTimerA = (float) (startTimer - currentDuration);

                    if (isLoop) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);

                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle = !repeatToogle;
                    }

                    if (isRepeat) {
                        repeatToogle = !repeatToogle;
                    }

                    writtenbytes1 = 0;
                    for (int i = 0; i < strSongs.length; i++) {
                        stopPlayer(i);
                    }
                    inputBufIndex = 0;
                    isTimeToSwitch = false;
                }
            } else {
                final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
                final short[] mixShort = marraychunkNonPitch2[inputBufIndex];

                // Set 2 also uses switchTimerLocal1 and audioTrack1 in this mode.
                currentTimerPositionInMillisecond = (long) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                    if (currentTimerPositionInMillisecond == i) {
                        isTimeToSwitch = true;
                        break;
                    }

                    float byteValue = 0;

                    if (mixShort != null) {
                        byteValue += mixShort[i];
                    }

                    if (byteValue > Short.MAX_VALUE) {
                        byteValue = Short.MAX_VALUE;
                    }
                    if (byteValue < Short.MIN_VALUE + 1) {
                        byteValue = -Short.MAX_VALUE;
                    }

                    samplesNonPitch[i] = (short) byteValue;
                }
                timer += audioTrackBuffsize / 2;

                if (isTimeToSwitch) {
                    audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);

                } else {
                    audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
                }

                writtenbytes2 = writtenbytes2 + audioTrackBuffsize;
                inputBufIndex++;
                marraychunkNonPitch2[inputBufIndex - 1] = null;

                if (inputBufIndex == bufferValue) {
                    inputBufIndex = 0;
                }

                if (isTimeToSwitch) {
                    isTimeToSwitch = false;
                    timer = (startTimer) * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    //For getCurrentTimeA
                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;
                    jumpTimerA = (float) (startTimer - currentDuration);

                    if (isLoop) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);
                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle = !repeatToogle;
                    }
                    if (isRepeat) {
                        repeatToogle = !repeatToogle;
                    }

                    writtenbytes2 = 0;
                    for (int i = 0; i < strSongs.length; i++) {
                        stopPlayer2(i);
                    }
                    inputBufIndex = 0;
                    isTimeToSwitch = false;
                }
            }
        }
        writtenbytes1 = 0;
        writtenbytes2 = 0;
    }

    /**
     * Low-memory crossfade loop for set 1. It works like playAudioTrackNew1 but reads only the
     * ring and scales each sample by the fade volume before clamping.
     */
    public void playAudioTrackNew1LowMemory(Boolean isFromStart) {
        if (isFromStart) {
            if (!isSectionRearranged) {
                jumpTimerA = 0;
            }
        } else {
            AudioTimestamp timestamp = new AudioTimestamp();
            audioTrack1.getTimestamp(timestamp);
            long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;
            jumpTimerA = (float) (startTimer - currentDuration);
        }
        audioTrack1.play();

        double timer = 0;
        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;
            }
        }
        if (isFromStart) {
            if (!isSectionRearranged) {
                timer = 0;
            } else {
                timer = (jumpTimerA) * (mSampleRate * 2 / 1000.0);
            }
        } else {
            timer = (startTimer) * (mSampleRate * 2 / 1000.0);
        }

        double lengthToStart = timer;

        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;
        float lastSecondVolume = 0;
        if (isFromStart) {
            lastSecondVolume = 1;
        }
        while (!arrEosReceivedForAudioTrack1[0] && isPlaying) {

            final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
            final short[] mixShort = marraychunkNonPitch1[inputBufIndex];

            if (!isFromStart) {

                if (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) < 1000) {
                    lastSecondVolume = (float) (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) / 1000);
                }
            }

            if ((timer / (mSampleRate * 2 / 1000.0)) > (switchTimerLocal1)) {
                lastSecondVolume = (float) (1 - (((timer / (mSampleRate * 2 / 1000.0)) - (switchTimerLocal1))) / 1000);
                if (!startCrossfading) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }

            long currentTimerPositionInMillisecond;
            currentTimerPositionInMillisecond = (long) (((switchTimerLocal1 + ValueSubtract + 100)) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                if (currentTimerPositionInMillisecond == i) {
                    isTimeToSwitch = true;
                    break;
                }

                float byteValue = 0;

                if (mixShort != null) {
                    // The fade applies per sample; a null slot stays silent.
                    byteValue += (mixShort[i] * (lastSecondVolume));
                }

                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }

                samplesNonPitch[i] = (short) byteValue;
            }
            timer += audioTrackBuffsize / 2;
            if (isTimeToSwitch) {
                audioTrack1.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);
                break;
            } else {
                audioTrack1.write(samplesNonPitch, 0, samplesNonPitch.length);
            }

            writtenbytes1 = writtenbytes1 + audioTrackBuffsize;

            inputBufIndex++;
            marraychunkNonPitch1[inputBufIndex - 1] = null;

            if (inputBufIndex == bufferValue) {
                inputBufIndex = 0;
            }
        }
        writtenbytes1 = 0;
    }

    /**
     * Low-memory crossfade loop for set 2 on audioTrack2, mirroring playAudioTrackNew1LowMemory
     * with set 2's fields.
     */
    public void playAudioTrackNew2LowMemory(Boolean isFromStart) {
        if (isFromStart) {
            if (!isSectionRearranged) {
                jumpTimerB = 0;
            }
        } else {
            AudioTimestamp timestamp = new AudioTimestamp();
            audioTrack2.getTimestamp(timestamp);
            long currentDuration = (timestamp.framePosition) * 1000 / mSampleRate;
            jumpTimerB = (float) (startTimer - currentDuration);
        }

        audioTrack2.play();

        double timer = 0;
        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal2 = Global.INFINITE_TIME;
            }
        }
        if (isFromStart) {
            if (!isSectionRearranged) {
                timer = 0;
            } else {
                timer = (jumpTimerB) * (mSampleRate * 2 / 1000.0);
            }
        } else {
            timer = (startTimer) * (mSampleRate * 2 / 1000.0);
        }

        double lengthToStart = timer;

        int inputBufIndex = 0;
        boolean isTimeToSwitch = false;
        float lastSecondVolume = 0;

        if (isFromStart) {
            lastSecondVolume = 1;
        }

        while (!arrEosReceivedForAudioTrack2[0] && isPlaying) {

            final short[] samplesNonPitch = new short[audioTrackBuffsize / 2];
            final short[] mixShort = marraychunkNonPitch2[inputBufIndex];

            if (!isFromStart) {
                if (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) < 1000) {
                    lastSecondVolume = (float) (((timer / (mSampleRate * 2 / 1000.0)) - (lengthToStart / (mSampleRate * 2 / 1000.0))) / 1000);
                }
            }

            if ((timer / (mSampleRate * 2 / 1000.0)) > (switchTimerLocal2)) {
                lastSecondVolume = (float) (1 - (((timer / (mSampleRate * 2 / 1000.0)) - (switchTimerLocal2))) / 1000);

                if (!startCrossfading) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }
            long currentTimerPositionInMillisecond;
            currentTimerPositionInMillisecond = (long) (((switchTimerLocal2 + ValueSubtract + 100)) * (mSampleRate * 2 / 1000.0) - timer) / 2 * 2;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {
                if (currentTimerPositionInMillisecond == i) {
                    isTimeToSwitch = true;
                    break;
                }

                float byteValue = 0;
                if (mixShort != null) {
                    byteValue += (mixShort[i] * (lastSecondVolume));
                }

                if (byteValue > Short.MAX_VALUE) {
                    byteValue = Short.MAX_VALUE;
                }
                if (byteValue < Short.MIN_VALUE + 1) {
                    byteValue = -Short.MAX_VALUE;
                }

                samplesNonPitch[i] = (short) byteValue;
            }
            timer += audioTrackBuffsize / 2;
            if (isTimeToSwitch) {
                audioTrack2.write(samplesNonPitch, 0, (int) currentTimerPositionInMillisecond);
                break;
            } else {
                audioTrack2.write(samplesNonPitch, 0, samplesNonPitch.length);
            }

            writtenbytes2 = writtenbytes2 + audioTrackBuffsize;

            inputBufIndex++;
            marraychunkNonPitch2[inputBufIndex - 1] = null;

            if (inputBufIndex == bufferValue) {
                inputBufIndex = 0;
            }
        }
        writtenbytes2 = 0;
    }

    /**
     * Set 2's decode loop: the same steps as loadPlayer1, using set 2's codecs, ring and flow
     * counters and lock2.
     */
    public void loadPlayer2(int n) {
        try {
            ByteBuffer[] codecInputBuffers;
            ByteBuffer[] codecOutputBuffers;
            MediaCodec.BufferInfo info;

            codecInputBuffers = arrmMediaCodec2[n].getInputBuffers();
            codecOutputBuffers = arrmMediaCodec2[n].getOutputBuffers();

            info = new MediaCodec.BufferInfo();

            final short[][] marraychunkTemp2 =
                    new short[bufferValue][];
            marraychunk2[n] = marraychunkTemp2;
            arrWrittenbytes2[n] = 0;
            int i = (0);
            arrmMediaCodec2[n].flush();

            double[] rms = null;
            if (!Global.getInstance().isLowMemoryDevice) {
                rms = new double[bufferValue];
                mArrayAvgPower2[n] = rms;
            }

            while (!arrEosReceived2[n]) {

                if ((arrWrittenbytes2[n] - writtenbytes2) < (audioTrackBuffsize * bufferMultiplier)) {

                    int inIndex = arrmMediaCodec2[n].dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codecInputBuffers[inIndex];

                        int sampleSize = arrmMediaExtractor2[n].readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            arrmMediaCodec2[n].queueInputBuffer(
                                    inIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                        } else {

                            long presentationTimeUs = arrmMediaExtractor2[n].getSampleTime();

                            arrmMediaCodec2[n].queueInputBuffer(
                                    inIndex,
                                    0,
                                    sampleSize,
                                    presentationTimeUs,
                                    0
                            );
                            arrmMediaExtractor2[n].advance();
                        }
                    }

                    int outIndex = arrmMediaCodec2[n].dequeueOutputBuffer(info, TIMEOUT_US);

                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            codecOutputBuffers = arrmMediaCodec2[n].getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat format = arrmMediaCodec2[n].getOutputFormat();
                            // Applied only in crossfade mode, where set 2 plays through
                            // audioTrack2. Otherwise set 2 is written to audioTrack1.
                            if (isCrossfade) {
                                audioTrack2.setPlaybackRate(
                                        format.getInteger("sample-rate")
                                );
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            ByteBuffer buffer = codecOutputBuffers[outIndex];

                            final ShortBuffer shortbuffer = buffer.asShortBuffer();

                            final short[] chunk = new short[info.size / 2];
                            shortbuffer.get(chunk);

                            shortbuffer.clear();

                            arrWrittenbytes2[n] += audioTrackBuffsize;
                            marraychunkTemp2[i] = chunk;

                            // Mix once every track has delivered its chunk for this slot
                            synchronized (lock2) {
                                // Counting and mixing for set 2 run under lock2, separate from set
                                // 1's lock.
                                ++arrWrittenOffset2[i];
                                if (arrWrittenOffset2[i] == strSongs.length) {
                                    if (Global.getInstance().isLowMemoryDevice) {
                                        mergeAudio2LowMemory(i);
                                    } else {
                                        mergeAudio2(i);
                                    }
                                    arrWrittenOffset2[i] = 0;
                                }
                            }

                            if (!Global.getInstance().isLowMemoryDevice) {
                                rms[i] = calculateRms(chunk);
                            }

                            i++;
                            if (i == bufferValue) {
                                i = 0;
                            }

                            arrmMediaCodec2[n].releaseOutputBuffer(outIndex, false);
                            break;
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        arrEosReceived2[n] = true;
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens track trackIndex for set 1. It clears the track's end flags, points a MediaExtractor
     * at the file's descriptor, selects the first audio track, records mSampleRate and the channel
     * count, and starts an AAC decoder configured from a format built here. It returns early,
     * leaving the slots null, when the file cannot be opened or read, or when the sample rate is
     * not in makeAACCodecSpecificData's table.
     */
    public void startDecoding1(int trackIndex) {
        arrEosReceived1[trackIndex] = false;
        arrEosReceivedForAudioTrack1[trackIndex] = false;
        MediaExtractor extractor = new MediaExtractor();
        FileDescriptor afd;
        FileInputStream inputStream;
        try {
            // The file path is selectedSongPath, a slash, then the track's file name.
            File file = new File(Global.getInstance().selectedSongPath + "/" + strSongs[trackIndex]);

            inputStream = new FileInputStream(file);
            afd = inputStream.getFD();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            extractor.setDataSource(afd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                inputStream.close(); // the extractor keeps its own copy of the descriptor
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The duration is read for track 0 only, and getDuration reports it for the whole song.
        if (trackIndex == 0) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            File file = new File(Global.getInstance().selectedSongPath + "/" + strSongs[trackIndex]);
            Uri uri = Uri.fromFile(file);
            mmr.setDataSource(cntx, uri);

            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(durationStr);
            try {
                mmr.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        MediaFormat format;
        int channelCount = 0;

        // Stops at the first track whose MIME type starts with audio/. If there is none,
        // channelCount stays 0 and mSampleRate keeps its previous value.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            long duration = format.getLong(MediaFormat.KEY_DURATION);


            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);

                ByteBuffer csd0 = format.getByteBuffer("csd-0");
                for (int j = 0; j < csd0.capacity(); ++j) {
                }

                // Each call overwrites mSampleRate, so the last track opened decides the rate for
                // both AudioTracks and SoundTouch.
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }
        }

        // The decoder is configured from a new format with profile 2 and a built csd-0, not from
        // the extractor's own track format.
        final MediaFormat mediaCodecFormat = makeAACCodecSpecificData(

                2, mSampleRate,
                channelCount
        );
        if (mediaCodecFormat == null) {
            return;
        }

        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        decoder.configure(mediaCodecFormat, null, null, 0);
        if (decoder == null) {
            return;
        }

        decoder.start();

        // The codec and extractor are stored only after start, so loadPlayer finds both ready; it
        // flushes the codec before its first read.
        arrmMediaCodec1[trackIndex] = decoder;


        arrmMediaExtractor1[trackIndex] = extractor;
    }

    /**
     * Same as startDecoding1 for set 2, without reading the duration.
     */
    public void startDecoding2(int trackIndex) {
        arrEosReceived2[trackIndex] = false;
        arrEosReceivedForAudioTrack2[trackIndex] = false;
        MediaExtractor extractor = new MediaExtractor();
        FileDescriptor afd;
        FileInputStream inputStream;
        try {
            File file = new File(Global.getInstance().selectedSongPath + "/" + strSongs[trackIndex]);

            inputStream = new FileInputStream(file);
            afd = inputStream.getFD();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            extractor.setDataSource(afd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                inputStream.close(); // the extractor keeps its own copy of the descriptor
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaFormat format;
        int channelCount = 0;

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);


            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);

                ByteBuffer csd0 = format.getByteBuffer("csd-0");
                for (int j = 0; j < csd0.capacity(); ++j) {
                }

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }
        }

        final MediaFormat mediaCodecFormat = makeAACCodecSpecificData(

                2, mSampleRate,
                channelCount
        );
        if (mediaCodecFormat == null) {
            return;
        }

        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        decoder.configure(mediaCodecFormat, null, null, 0);
        if (decoder == null) {
            return;
        }
        decoder.start();

        arrmMediaCodec2[trackIndex] = decoder;


        arrmMediaExtractor2[trackIndex] = extractor;
    }

    /**
     * Builds a decoder format for AAC with a two-byte csd-0: 5 bits of audioProfile, 4 bits for
     * the index of sampleRate in samplingFreq, 4 bits of channelConfig, and the rest 0. It returns
     * null for a rate not in the table. Profile 2 at 44100 Hz (index 4) with 2 channels gives 0x12
     * then 0x10. At 48000 Hz (index 3) the index's low bit moves to the top of byte two, giving
     * 0x11 and 0x90.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile,
                                                 int sampleRate,
                                                 int channelConfig) {
        final String AAC_MIME_TYPE = "audio/mp4a-latm";

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AAC_MIME_TYPE);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100,
                32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350
        };


        int sampleIndex = -1;
        // There is no break, so the last match wins; the rates in the table are distinct, so there
        // is at most one match.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        // AudioSpecificConfig: profile, sampling index, channel config
        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        csd.put((byte) (((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        // flip sets the limit to 2 and the position to 0 so that both bytes are read from the
        // buffer.
        csd.flip();
        format.setByteBuffer("csd-0", csd);

        for (int k = 0; k < csd.capacity(); ++k) {
        }

        return format;

    }


    /**
     * Replaces audioTrack1 with a streaming stereo 16-bit track at mSampleRate. It fixes
     * audioTrackBuffsize at 4096 bytes, the block size used by flow control, mixing and every play
     * loop: 2048 samples, 1024 frames, about 23 ms at 44100 Hz. The track's own buffer is
     * mSampleRate rounded down to a multiple of 4 bytes, so 44100 Hz gives 44100 bytes, which is
     * 11025 frames or 250 ms.
     */
    public void AACDecoderAndPlay1() {


        int mBufferSize = AudioTrack.getMinBufferSize(
                mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        // The old track is released before the new one is made, freeing its native resources.
        if (audioTrack1 != null) audioTrack1.release();
        audioTrack1 = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mSampleRate / 4 * 4, // whole 4-byte frames
                AudioTrack.MODE_STREAM
        );

        audioTrackBuffsize = 4096;
    }

    /**
     * Same for audioTrack2; audioTrackBuffsize stays as AACDecoderAndPlay1 set it.
     */
    public void AACDecoderAndPlay2() {
        int mBufferSize = AudioTrack.getMinBufferSize(
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        if (audioTrack2 != null) audioTrack2.release();
        audioTrack2 = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mSampleRate / 4 * 4, // whole 4-byte frames
                AudioTrack.MODE_STREAM
        );
    }

    /**
     * Duration in ms of track 0, read in startDecoding1.
     */
    public float getDuration() {
        return timeInMillisec;
    }

    /**
     * Gain multiplier for track callIndex, read per sample by the merge methods: 1 leaves it
     * unchanged and 0.5 halves it.
     */
    public void setVolume(int callIndex, float set) {
        volume[callIndex] = set;
    }

    /**
     * Stops playback; it needs a thread with a Looper, because new Handler() binds to the caller's
     * looper. For the main player every track of both sets is stopped and set A becomes current.
     * Otherwise the audible set flips and both AudioTracks are rebuilt 500 ms later with the
     * stored speed. With isSectionPlay, the engine is reloaded 500 ms later and keeps the mixer
     * settings through isOncePlayed.
     */
    public void stopPlayers(boolean isSectionPlay, boolean isMainPlayer) {
        Log.d("wbt11","stopPlayers");
        if (isSectionPlay) {
            shouldPlay = false;

            if (Global.getInstance().isDeviceTablet) {
                ((PlayTabletActivity) cntx).showProgressBar();
            } else {
                ((PlayActivity) cntx).showProgressBar();
            }
        }

        // Clearing isPlaying ends whichever play loop is running at its next check.
        isPlaying = false;
        switchTimer = Global.INFINITE_TIME;

        if (isMainPlayer) {
            for (int i = 0; i < strSongs.length; i++) {
                stopPlayer(i);
                stopPlayer2(i);
            }
        }

        boolFadeOut = false;
        // Resets fade state and both clock offsets so the next start reports time from 0.
        fadeVolume = 1f;
        jumpTimerA = 0;
        jumpTimerB = 0;

        if (isMainPlayer) {
            isPlayerAPlaying = true;
        } else {
            isPlayerAPlaying = !isPlayerAPlaying;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AACDecoderAndPlay1();
                    AACDecoderAndPlay2();

                    changePlayBackValue(speedAudioTrack);
                }
            }, 500);
        }

        Global.getInstance().isChangeStartTimerCalled = false;

        if (!isSectionPlay) {
            return;
        }
        Global.getInstance().isEngineLoading = true;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Makes loadPlayers keep the current volume, mute and pan arrays for the reload.
                isOncePlayed = true;
                loadPlayers();

                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).resetRearrangedSection();
                } else {
                    ((PlayActivity) cntx).resetRearrangedSection();
                }

            }
        }, 500);
    }

    /**
     * Current fade level: lowered each tick by fadeOutPlayers and reset to 1 by stopPlayers.
     */
    float fadeVolume;

    /**
     * Every 100 ms lowers the AudioTracks' volume by 1/(seconds × 10), so 3 seconds takes about 30
     * steps of 0.033. The runnable reposts itself while boolFadeOut is set; cancelFade and
     * btnFadeOutClicked clear the flag to stop it. At 0 it stops every track of both sets only if
     * Global's player has cancelPreviousLoading set or isAutoPlay is true, and it does not repost.
     * new Handler() binds to the calling thread's looper.
     */
    public void fadeOutPlayers(int seconds, boolean isAutoPlay) {
        boolFadeOut = true;
        float volVal = 1.0f;
        fadeVolume = volVal;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (boolFadeOut) {
                    if (fadeVolume <= 0) {


                        Log.d("cancelPreviousLoading", "if");
                        if (Global.getInstance().player.cancelPreviousLoading
                                || isAutoPlay) {
                            for (int i = 0; i < strSongs.length; i++) {
                                stopPlayer(i);
                                stopPlayer2(i);
                            }
                        }
                        return;
                    }
                    audioTrack1.setVolume(fadeVolume);

                    if (isCrossfade) {
                        audioTrack2.setVolume(fadeVolume);
                    }

                    fadeVolume -= 1 / (seconds * 10.0);
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    /**
     * Stops track trackIndex of set 1 by setting both flags. Its loadPlayer1 loop exits at its
     * next check, and for track 0 the set's crossfade play loop ends too. Errors from missing
     * arrays or a bad index are ignored.
     */
    public void stopPlayer(int trackIndex) {
        try {
            arrEosReceivedForAudioTrack1[trackIndex] = true;
            arrEosReceived1[trackIndex] = true;
        } catch (Exception ex) {

        }
    }

    /**
     * Same as stopPlayer for set 2's flags.
     */
    public void stopPlayer2(int trackIndex) {
        try {
            arrEosReceivedForAudioTrack2[trackIndex] = true;
            arrEosReceived2[trackIndex] = true;
        } catch (Exception ex) {

        }
    }

    /**
     * isMute is the multiplier itself: 0 silences the track and 1 lets it through. An index
     * outside the array is logged and ignored.
     */
    public void  setMuteForIndex(int idx, int isMute) {
        if (idx >= 0 && idx < mute.length) {
            mute[idx] = isMute;
        } else {
            Log.e("Player", "Invalid index: " + idx + ". Array length: " + mute.length);
        }
    }

    /**
     * Pan ranges from -1 to 1 as the merge methods use it. A bad index or missing array is
     * ignored.
     */
    public void setPanForIndex(int idx, float value) {
        try {
            pan[idx] = value;
        } catch (Exception ex) {

        }
    }

    /**
     * Sets every track's gain; if the arrays do not exist yet, the exception is swallowed.
     */
    public void setVolumeForAll(float volume) {
        try {
            for (int i = 0; i < strSongs.length; i++) {
                setVolume(i, volume);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sets every track's mute multiplier, ignoring errors from arrays that do not exist yet.
     */
    public void setMuteForAll(int isMute) {
        try {
            for (int i = 0; i < strSongs.length; i++) {
                mute[i] = isMute;
            }
        } catch (Exception ex) {

        }
    }

    public void setVolumeForIndex(int idx, float volume) {
        try {
            setVolume(idx, volume);
        } catch (Exception ex) {

        }
    }
    /**
     * Stores the speed first so stopPlayers can apply it again to rebuilt tracks, then sets it on
     * audioTrack1 and, in crossfade mode, on audioTrack2. Errors, such as a track not built yet or
     * a speed the track rejects, are ignored.
     */
    public void changePlayBackValue(float value) {
        speedAudioTrack = value;
        try {
            PlaybackParams playback1 = audioTrack1.getPlaybackParams();
            playback1.setSpeed(value);
            audioTrack1.setPlaybackParams(playback1);

            if (isCrossfade) {
                PlaybackParams playback2 = audioTrack2.getPlaybackParams();
                playback2.setSpeed(value);
                audioTrack2.setPlaybackParams(playback2);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * On low-memory devices, sets arrPitch[value + 6] as the AudioTrack pitch on two short-lived
     * threads, so value must be -6 to 6 to hit a filled entry. Otherwise the semitone shift goes
     * to both SoundTouch instances, which changes only the tracks mixed into the pitched part.
     */
    public void setPitch(int value) {
        if (Global.getInstance().isLowMemoryDevice) {
            final int pitch = value + 6;
            Thread pitchthread1 = new Thread(new Runnable() {
                int n;

                @Override
                public void run() {
                    if (audioTrack1 != null) {
                        PlaybackParams playback1 = audioTrack1.getPlaybackParams();
                        playback1.setPitch(arrPitch[pitch]);
                        audioTrack1.setPlaybackParams(playback1);
                    }
                }
            });
            pitchthread1.start();

            Thread pitchthread2 = new Thread(new Runnable() {
                int n;

                @Override
                public void run() {
                    if (audioTrack2 != null) {
                        PlaybackParams playback2 = audioTrack2.getPlaybackParams();
                        playback2.setPitch(arrPitch[pitch]);
                        audioTrack2.setPlaybackParams(playback2);
                    }
                }
            });
            pitchthread2.start();
        } else {
            soundTouch1.setPitchSemi(value);
            soundTouch2.setPitchSemi(value);
        }
    }
    /**
     * Only logs when the Player is garbage collected.
     */
    @Override
    protected void finalize() {
        Log.d("wbt1", "finalize");
    }

}
