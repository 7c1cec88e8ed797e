/*
 * Mixes and plays several audio files of one song in step, with optional crossfaded looping of a
 * section. loadPlayers opens two decoder sets per file (suffix 1 and 2). Per-file decode threads
 * (loadPlayer1/2) drop PCM chunks into a ring of slots, and once every file has filled a slot, a
 * merge applies volume, mute and pan. Play loops pull the mix, write it to an AudioTrack and cut
 * over at a switch point, where startCheckPos hands playback from one set to the other. Decode and
 * play threads meet only through shared fields (end flags, byte counters, ring slots), so a reseek
 * must reset them together.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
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

public class Player23jul21 {


    /**
     * Used to read file metadata and, depending on Global.getInstance().isDeviceTablet, cast to
     * PlayTabletActivity or PlayActivity for progress bar, playlist and section calls;
     * changeCOntext replaces it.
     */
    Activity cntx;
    /**
     * Set by the first loadPlayers, so the activity is asked to show playlist data only once per
     * instance, not on every reload.
     */
    public boolean isPlaylistDataLoaded = false;
    /**
     * Pitch factors for the low-memory path, filled by setPitchValues; setPitch reads entry pitch
     * + 6, so only pitch values from -6 to 6 land inside the 13 filled entries of the 15.
     */
    float arrPitch[] = new float[15];
    /**
     * Set 1, used by the playAudioTrackNew1 loops and the A branches: one extractor and one
     * decoder per file, in the index order of strSongs; loadPlayers releases and rebuilds them.
     */
    private MediaExtractor[] arrmMediaExtractor1;
    private MediaCodec[] arrmMediaCodec1;

    /**
     * Set 2, built from the same files as set 1 but decoded on its own, so the idle player can be
     * positioned elsewhere while the other plays.
     */
    private MediaExtractor[] arrmMediaExtractor2;
    private MediaCodec[] arrmMediaCodec2;


    //Muting, panning and volume
    float volume[];
    /**
     * mute is an int multiplier, 1 to hear a file and 0 to silence it, applied next to volume in
     * every merge; loadPlayers keeps all three arrays after a stopPlayers(true) reload.
     */
    int mute[];
    /**
     * Pan per file: 0 keeps both channels, a positive value scales even-index interleaved samples
     * by |pan - 1|, a negative one scales odd-index samples by |pan + 1|; e.g. pan -0.4 multiplies
     * odd samples by 0.6.
     */
    float pan[];

    /**
     * Stop flags for each loadPlayer loop, set at decoder end of stream, by stopPlayer or by a
     * reseek, and cleared by startDecoding and the reseek threads.
     */
    boolean arrEosReceived1[];
    /**
     * Play-side stop flags; the crossfade play loops stop when index 0 of their set is set, which
     * stopPlayer(0) or a reseek of file 0 does.
     */
    boolean arrEosReceivedForAudioTrack1[];
    boolean arrEosReceived2[];
    boolean arrEosReceivedForAudioTrack2[];
    /**
     * Per-file decode counters, raised by audioTrackBuffsize for each chunk whatever its real
     * size; compared with writtenbytes1 or writtenbytes2 so a decode loop runs at most
     * audioTrackBuffsize * bufferMultiplier bytes ahead of playback.
     */
    float arrWrittenbytes1[];
    float arrWrittenbytes2[];

    /**
     * Ring of decoded chunks, [file][slot] with bufferValue slots per file; each file's thread
     * fills its own row and the merge sets the slot back to null for all files.
     */
    short marraychunk1[][][];
    /**
     * Mixed blocks per slot waiting for the play loop: on normal devices the sum of the files that
     * bypass SoundTouch, on low-memory devices the whole mix; the play loop nulls a slot once
     * written.
     */
    short marraychunkNonPitch1[][];
    short marraychunk2[][][];
    short marraychunkNonPitch2[][];

    /**
     * Bytes written to the AudioTrack since the last reset, the consumer side of the decode
     * throttle; play loops zero it when they end or cut over, which lets a freshly flushed decode
     * loop start at 0 as well.
     */
    float writtenbytes1;
    float writtenbytes2;
    /**
     * Bytes per mix block, set to 4096 by AACDecoderAndPlay1: 2048 16-bit samples, i.e. 1024
     * stereo frames, about 23 ms at 44100 Hz.
     */
    int audioTrackBuffsize;
    /**
     * Microseconds each dequeueInputBuffer and dequeueOutputBuffer call may wait, so a decode loop
     * re-checks its stop flag at least every couple of milliseconds.
     */
    private static final int TIMEOUT_US = 1000;

    /**
     * bufferValue is the ring length in slots; bufferMultiplier is how many blocks a decode loop
     * may lead playback by, 4096 * 50 = 204800 bytes with the block size above.
     */
    int bufferValue = 1000;
    int bufferMultiplier = 50;
    /**
     * File names under Global.getInstance().selectedSongPath, copied from Global by loadPlayers;
     * their count sizes every per-file array. An entry of strSongsPitch equal to "false" keeps
     * that file out of the SoundTouch path.
     */
    public String strSongs[];
    public String[] strSongsPitch;

    /**
     * Offsets in ms that getCurrentTimeA and getCurrentTimeB add to each track's frame position,
     * turning frames played since the track started into a song position.
     */
    float jumpTimerA = 0;
    float jumpTimerB = 0;

    /**
     * One pitch shifter per set, made in loadPlayers with mSampleRate on non-low-memory devices
     * only; the merge puts the pitched mix in and the play loop reads processed bytes out.
     */
    SoundTouch soundTouch1;
    SoundTouch soundTouch2;

    /**
     * Duration in ms of the first file, read by startDecoding1(0) and returned by getDuration.
     */
    long timeInMillisec = 0;

    AudioTrack audioTrack1, audioTrack2;

    /**
     * Play-loop switch points in ms: changeSwitchTimer sets both to switchTimer plus
     * Global.ADJUSTED_DELAY_SWITCHTIMER, and a play loop starting without isNextClicked or isLoop
     * moves them to Global.INFINITE_TIME.
     */
    long switchTimerLocal1, switchTimerLocal2;
    long switchTimerOld;

    /**
     * Position in ms at which startCheckPos launches the incoming player; Global.INFINITE_TIME
     * means no switch is pending.
     */
    public long switchTimer = Global.INFINITE_TIME;

    public boolean isLastSecondOfSection;
    public boolean isCrossfade;

    public float startTimeForSectionRearranged = 0;
    /**
     * When set, the next play loop to start keeps its switch point and clears this flag, instead
     * of pushing the switch point to infinity.
     */
    boolean isNextClicked = false;
    /**
     * isLoop keeps switch points alive and reseeks the stopped set after each cut-over; isRepeat
     * flips repeatToogle a second time at each cut-over.
     */
    boolean isRepeat = false;
    boolean isLoop = false;

    /**
     * Shared with the fadeOutPlayers runnable: boolFadeOut false makes the next tick restore
     * volume 1 and stop, and fadeVolume is the volume the next tick applies.
     */
    boolean boolFadeOut;
    float fadeVolume;
    public boolean cancelPreviousLoading = false;
    /**
     * Set by the delayed reload in stopPlayers so loadPlayers keeps volume, mute and pan;
     * loadPlayers clears it again.
     */
    public boolean isOncePlayed = false;
    /**
     * loadPlayers sets this false and a main-thread callback sets it true 3000 ms later, together
     * with hiding the progress bar.
     */
    public boolean shouldPlay = false;
    /**
     * Static, so shared by every instance; while set, loadPlayers starts no set 1 decode threads
     * and a from-start play loop begins counting at jumpTimerA instead of 0.
     */
    public static boolean isSectionRearranged;

    boolean isFirstPlayerSwitchTime;

    Integer latency;


    /**
     * lock guards set 1's per-slot counters so exactly one decode thread sees a slot become full
     * and merges it; lock2 does the same for set 2.
     */
    private final Object lock = new Object();
    private final Object lock2 = new Object();

    /**
     * Low-memory devices change pitch through AudioTrack playback params, so the factor table must
     * be filled before setPitch runs; other devices use SoundTouch, made in loadPlayers.
     */
    public Player23jul21(Activity cntx) {
        this.cntx = cntx;
        if (Global.getInstance().isLowMemoryDevice) {
            setPitchValues();
        }
    }

    /**
     * Fills entries 0 to 12; entry 6 is 1.0, and entries k and 12 - k multiply to about 1, e.g.
     * 0.707 * 1.414 ≈ 1.0, so pitch -n and +n are near inverses.
     */
    public void setPitchValues() {

        arrPitch[0] = 0.707f;
        arrPitch[1] = 0.749f;
        arrPitch[2] = 0.793f;
        arrPitch[3] = 0.840f;
        arrPitch[4] = 0.890f;
        arrPitch[5] = 0.943f;
        arrPitch[6] = 1.0f;
        arrPitch[7] = 1.059f;
        arrPitch[8] = 1.122f;
        arrPitch[9] = 1.189f;
        arrPitch[10] = 1.259f;
        arrPitch[11] = 1.334f;
        arrPitch[12] = 1.414f;
    }


    public void changeCOntext(Activity cntx) {
        this.cntx = cntx;
    }

    /**
     * Sets player A's offset directly; with isSectionRearranged set, a from-start play loop also
     * starts its sample count here, e.g. 12000 ms at 44100 Hz gives numCount 12000 * 88.2 =
     * 1058400.
     */
    public void changeJumptimeToTime(float time) {
        this.jumpTimerA = time;
    }

    /**
     * Rebuilds playback for the files in Global, in an order that matters: startDecoding sets
     * mSampleRate, which the AudioTracks and SoundTouch are built with, and changePlayBackValue
     * needs audioTrack1. Unless a rearranged section is active, it then starts one set 1 decode
     * thread per file; set 2 only decodes once changeStartTimer runs loadPlayer2. Playback is held
     * back for 3000 ms through shouldPlay.
     */
    public void loadPlayers() {
        strSongsPitch = Global.getInstance().strSongsPitch;
        strSongs = Global.getInstance().strSongs;
        isCrossfade = Global.getInstance().isCrossfade;

        // The decoders and extractors of the song loaded before are not used again.
        for (int i = 0; arrmMediaCodec1 != null && i < arrmMediaCodec1.length; i++) {
            if (arrmMediaCodec1[i] != null) arrmMediaCodec1[i].release();
            if (arrmMediaCodec2[i] != null) arrmMediaCodec2[i].release();
            if (arrmMediaExtractor1[i] != null) arrmMediaExtractor1[i].release();
            if (arrmMediaExtractor2[i] != null) arrmMediaExtractor2[i].release();
        }
        // Fresh arrays sized by the new file count; each file's ring row is created later by its
        // loadPlayer call.
        arrmMediaExtractor1 = new MediaExtractor[strSongs.length];
        arrmMediaCodec1 = new MediaCodec[strSongs.length];
        arrEosReceived1 = new boolean[strSongs.length];
        arrEosReceivedForAudioTrack1 = new boolean[strSongs.length];
        arrWrittenbytes1 = new float[strSongs.length];

        marraychunk1 = new short[strSongs.length][][];
        arrmMediaExtractor2 = new MediaExtractor[strSongs.length];
        arrmMediaCodec2 = new MediaCodec[strSongs.length];
        arrEosReceived2 = new boolean[strSongs.length];
        arrEosReceivedForAudioTrack2 = new boolean[strSongs.length];
        arrWrittenbytes2 = new float[strSongs.length];

        marraychunk2 = new short[strSongs.length][][];


        // A reload after stopPlayers(true) keeps the user's mix; any other load resets it, so the
        // file count must not change across a kept reload.
        if (isOncePlayed) {
            isOncePlayed = false;
        } else {
            volume = new float[strSongs.length];
            mute = new int[strSongs.length];
            pan = new float[strSongs.length];

            for (int i = 0; i < strSongs.length; i++) {
                volume[i] = 1.0f;
                mute[i] = 1;
                pan[i] = 0;
                if(!Global.getInstance().isPlaylist)
                {
                    // strSongsMuted is consulted only outside playlist mode, and only the exact
                    // string "true" silences a file by setting its multiplier to 0.
                    if(Global.getInstance().strSongsMuted[i].equals("true")){
                        mute[i] = 0;
                    }
                }
            }
        }


        for (int i = 0; i < strSongs.length; i++) {
            startDecoding1(i);
        }

        for (int i = 0; i < strSongs.length; i++) {
            startDecoding2(i);
        }


        // audioTrack2 is created only in crossfade mode; the non-crossfade loops play both sets
        // through audioTrack1.
        AACDecoderAndPlay1();
        if (isCrossfade)
            AACDecoderAndPlay2();

        if(!isPlaylistDataLoaded){
            if(Global.getInstance().isPlaylist) {
                if(Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).setPlaylistData();
                }
                else{
                    ((PlayActivity) cntx).setPlaylistData();
                }
            }
            isPlaylistDataLoaded = true;
        }

        // Normal devices get one SoundTouch per set using the current pitch; low-memory devices
        // apply the same pitch to the AudioTracks instead.
        if (!Global.getInstance().isLowMemoryDevice) {
            soundTouch1 = new SoundTouch(0, 2, mSampleRate, 2, 1.0f, Global.getInstance().pitch);
            soundTouch2 = new SoundTouch(1, 2, mSampleRate, 2, 1.0f, Global.getInstance().pitch);
        } else {
            setPitch(Global.getInstance().pitch);
        }

        changePlayBackValue(Global.getInstance().playback);


        // The shared ring and counters are reallocated before any decode thread starts, since
        // every thread writes into them.
        if (!isSectionRearranged) {
            // Made before any track's thread runs: each of them counts into these.
            marraychunkNonPitch1 = new short[bufferValue][];
            if (!Global.getInstance().isLowMemoryDevice) {
                soundTouch1.clearBuffer();
            }
            arrWrittenOffset1 = new int[bufferValue];
            for (int i = 0; i < strSongs.length; i++) {
                // pass(i) stores the loop index in the runnable because i itself is not
                // effectively final and cannot be captured.
                new Thread(new Runnable() {
                    public Runnable pass(int n) {
                        this.n = n;
                        return this;
                    }
                    public void run() {
                        loadPlayer1(n);
                    }

                    int n;

                }.pass(i)).start();
            }
        }

        shouldPlay = false;
        if(Global.getInstance().isDeviceTablet) {
            ((PlayTabletActivity)cntx).showProgressBar();
        }
        else
        {
            ((PlayActivity) cntx).showProgressBar();
        }

        // Posted on the main looper because it touches the activity's progress bar.
        Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                shouldPlay = true;
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).hideProgressBar();
                } else {
                    ((PlayActivity) cntx).hideProgressBar();
                }
            }
        }, 3000);
    }

    /**
     * Per-slot count of files that have filled the slot; when it reaches strSongs.length the merge
     * runs and the count returns to 0 for the next pass round the ring.
     */
    int[] arrWrittenOffset1;
    int[] arrWrittenOffset2;

    /**
     * Volatile so the play loops on their own threads see stopPlayers set it false and leave their
     * loops.
     */
    volatile boolean isPlaying;

    /**
     * The argument is not read; the choice rests on the field. If a play loop is running, this
     * starts a fade-out; otherwise it marks playback on and starts the loop for the device class
     * and crossfade mode on a new thread, with set 1 from the start.
     */
    public void onPlayPause(boolean isPlaying) {

        if (this.isPlaying) {
            btnFadeOutClicked();
        } else {
            this.isPlaying = true;
            new Thread(new Runnable() {
                public void run() {

                    if (Global.getInstance().isLowMemoryDevice) {
                        if (isCrossfade)
                            playAudioTrackNew1LowMemory(true);
                        else
                            playAudioTrackNonCrossfadeLowMemory();
                    } else {
                        if (isCrossfade)
                            playAudioTrackNew1(true);
                        else
                            playAudioTrackNonCrossfade();
                    }
                }
            }).start();
        }
    }


    /**
     * Fade with Global.DEFAULT_FADEOUT_TIMING, the unit fadeOutPlayers expects.
     */
    public void btnFadeOutClicked() {
        fadeOutPlayers(Global.DEFAULT_FADEOUT_TIMING);
    }

    /**
     * If a fade is running, it is cancelled first; the 200 ms delay is longer than the fade's 100
     * ms tick, so the old runnable sees boolFadeOut false and exits before the new fade sets it
     * true again.
     */
    public void btnFadeOutClicked(final int time) {

        if(boolFadeOut){
            cancelFade();

            Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    fadeOutPlayers(time);
                }
            }, 200);
        }
        else {
            fadeOutPlayers(time);
        }
    }

    /**
     * Started on the main thread by a crossfade play loop once past its switch point. Its thread
     * polls the current time without sleeping: at switchTimer it launches the incoming player, and
     * ValueSubtract ms later it flips isPlayerAPlaying, stops the outgoing set, rearms looping and
     * exits.
     */
    public void startCheckPos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {

                    float a = getCurrentTime();

                    // Entered once per switch: startedCrossfading blocks a second launch, and the
                    // 980 ms sleep covers most of the 1000 ms overlap.
                    if (a >= switchTimer && !startedCrossfading) {
                        switchTimerOld = switchTimer;
                        // getCurrentTime still reads the outgoing track here, since
                        // isPlayerAPlaying has not yet flipped.
                        if (isPlayerAPlaying) {
                            new Thread(new Runnable() {
                                public void run() {
                                    if (Global.getInstance().isLowMemoryDevice)
                                        playAudioTrackNew2LowMemory();
                                    else
                                        playAudioTrackNew2();
                                }
                            }).start();
                        } else {
                            new Thread(new Runnable() {
                                public void run() {
                                    if (Global.getInstance().isLowMemoryDevice)
                                        playAudioTrackNew1LowMemory(false);
                                    else
                                        playAudioTrackNew1(false);
                                }
                            }).start();
                        }


                        startedCrossfading = true;
                        Log.d("wbt1", "startedCrossfading");
                        try {
                            Thread.sleep(980);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // CrossfadingTime

                    if (a >= (switchTimer + ValueSubtract) && startedCrossfading) {


                        // Cut-over. Stopping the outgoing set's decoders also sets its index-0
                        // play flag, which ends the outgoing play loop if it has not already
                        // passed its end point.
                        isPlayerAPlaying = !isPlayerAPlaying;
                        for (int i = 0; i < strSongs.length; i++) {
                            new Thread(new Runnable() {
                                public Runnable pass(int n) {
                                    this.n = n;
                                    return this;
                                }

                                public void run() {
                                    if (isPlayerAPlaying) {
                                        stopPlayer2(n);
                                    } else {
                                        stopPlayer(n);
                                    }
                                }

                                int n;

                            }.pass(i)).start();
                        }


                        // The argument is built so changeStartTimer's crossfade formula gives back
                        // startTimer unchanged: (s + 1000 - d) + d - 1000 = s, with d being
                        // Global.ADJUSTED_DELAY_STARTTIMER and ValueSubtract at 1000.
                        if (isLoop) {
                            Handler handler = new android.os.Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    changeStartTimer(startTimer + ValueSubtract - Global.ADJUSTED_DELAY_STARTTIMER);
                                }
                            }, 100);
                        }
                        
                        // Without looping no further switch happens; with looping repeatToogle
                        // flips each cycle, and isRepeat flips it back, so with both set it ends
                        // unchanged.
                        if (!isLoop) {
                            switchTimer = Global.INFINITE_TIME;
                        } else {
                            repeatToogle = !repeatToogle;
                        }

                        if (isRepeat) {
                            repeatToogle = !repeatToogle;
                        }

                        // Clearing both lets the incoming player's loop post a new startCheckPos
                        // at its own switch point.
                        startedCrossfading = false;
                        startCrossfading = false;

                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * Reseeks set 1 to timeInMillisec and restarts its decode threads; both branches run the same
     * steps. Each file's extractor is moved at once, then its thread waits before reloading.
     */
    public void changeStartTimerFirstPlayer(double timeInMillisec) {
        if (isCrossfade) {
            startTimer = ((long) timeInMillisec);

            for (int i = 0; i < strSongs.length; i++) {
                // Setting both flags makes any running loadPlayer1 for file i and the set 1
                // crossfade loop leave their loops before the reseek.
                arrEosReceived1[i] = true;
                arrEosReceivedForAudioTrack1[i] = true;

                // seekTo takes microseconds, e.g. 5000 ms becomes 5000000; SEEK_TO_CLOSEST_SYNC
                // lands on a sync sample, so the decoded start can differ slightly from the
                // request.
                arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                new Thread(new Runnable() {
                    public Runnable pass(int n) {
                        this.n = n;
                        return this;
                    }

                    public void run() {
                        try {
                            // The 100 ms pause gives the old decode loop time to see its stop flag
                            // and exit, so two loops don't drive the same decoder.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        arrEosReceived1[n] = false;
                        arrEosReceivedForAudioTrack1[n] = false;
                        // The ring, counters and SoundTouch state are shared by all files, so only
                        // file 0's thread reallocates them.
                        if (n == 0) {
                            marraychunkNonPitch1 = new short[bufferValue][];
                            if (!Global.getInstance().isLowMemoryDevice) {
                                soundTouch1.clearBuffer();
                            }
                            arrWrittenOffset1 = new int[bufferValue];
                        }

                        loadPlayer1(n);
                    }

                    int n;

                }.pass(i)).start();
            }
        } else {
            // Same steps as the crossfade branch.
            startTimer = ((long) timeInMillisec);

            for (int i = 0; i < strSongs.length; i++) {
                arrEosReceived1[i] = true;
                arrEosReceivedForAudioTrack1[i] = true;

                arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                new Thread(new Runnable() {
                    public Runnable pass(int n) {
                        this.n = n;
                        return this;
                    }

                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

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
                    }

                    int n;

                }.pass(i)).start();
            }
        }
    }


    /**
     * Positions the set not currently selected at a new start time and restarts its decode
     * threads, so it can take over at the next cut-over. In crossfade mode the start is moved
     * ValueSubtract ms earlier plus Global.ADJUSTED_DELAY_STARTTIMER, because the incoming player
     * fades in over its first 1000 ms; otherwise the time is used as given.
     */
    public void changeStartTimer(double timeInMillisec) {

        Log.d("wbt1", String.valueOf(timeInMillisec));
        if (isCrossfade) {
            startTimer = ((long) (timeInMillisec + Global.ADJUSTED_DELAY_STARTTIMER - ValueSubtract));

            // A request closer to 0 than ValueSubtract minus the adjustment would seek before the
            // file start, so it is clamped to 0.
            if (startTimer < 0)
                startTimer = 0;
            for (int i = 0; i < strSongs.length; i++) {
                // With A playing, set 2 is the idle set and is reseeked; after a cut-over flips
                // the flag, this picks the set that was just stopped.
                if (isPlayerAPlayingNow()) {

                    arrEosReceived2[i] = true;
                    arrEosReceivedForAudioTrack2[i] = true;

                    arrmMediaExtractor2[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    new Thread(new Runnable() {
                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }

                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            arrEosReceived2[n] = false;
                            arrEosReceivedForAudioTrack2[n] = false;
                            // Same reset as for set 1: only file 0's thread reallocates set 2's
                            // shared ring and counters and clears soundTouch2.
                            if (n == 0) {
                                marraychunkNonPitch2 = new short[bufferValue][];
                                if (!Global.getInstance().isLowMemoryDevice) {
                                    soundTouch2.clearBuffer();
                                }
                                arrWrittenOffset2 = new int[bufferValue];
                            }

                            loadPlayer2(n);
                        }

                        int n;

                    }.pass(i)).start();
                } else {

                    arrEosReceived1[i] = true;
                    arrEosReceivedForAudioTrack1[i] = true;

                    arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    new Thread(new Runnable() {
                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }

                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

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
                        }

                        int n;

                    }.pass(i)).start();
                }
            }
        } else {
            // Without crossfade there is no fade-in lead, so the start time is used unchanged.
            startTimer = ((long) timeInMillisec);

            for (int i = 0; i < strSongs.length; i++) {
                if (isPlayerAPlayingNow()) {

                    arrEosReceived2[i] = true;
                    arrEosReceivedForAudioTrack2[i] = true;

                    arrmMediaExtractor2[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    new Thread(new Runnable() {
                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }

                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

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

                        int n;

                    }.pass(i)).start();
                } else {

                    arrEosReceived1[i] = true;
                    arrEosReceivedForAudioTrack1[i] = true;

                    arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    new Thread(new Runnable() {
                        public Runnable pass(int n) {
                            this.n = n;
                            return this;
                        }

                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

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
                        }

                        int n;

                    }.pass(i)).start();
                }
            }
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

    public boolean isRepeatToogle() {
        return repeatToogle;
    }

    public void setIsRepeat(boolean value) {
        this.isRepeat = value;
    }

    public void setIsLoop(boolean value) {
        this.isLoop = value;
    }


    /**
     * Flipped at every looped cut-over and again when isRepeat is set.
     */
    boolean repeatToogle = false;

    /**
     * In crossfade mode switchTimer is one second early, so the 1000 ms overlap ends at
     * switchTime: 60000 gives 59000. The play-loop copies add Global.ADJUSTED_DELAY_SWITCHTIMER.
     */
    public void changeSwitchTimer(double switchTime) {


        if (isCrossfade)
            switchTimer = ((long) (switchTime - 1000));
        else
            switchTimer = ((long) (switchTime));

        switchTimerLocal1 = switchTimer + Global.ADJUSTED_DELAY_SWITCHTIMER;
        switchTimerLocal2 = switchTimer + Global.ADJUSTED_DELAY_SWITCHTIMER;

        Log.d("wbt1","switch timer change "+switchTime);

        isFirstPlayerSwitchTime = isPlayerAPlaying;
    }


    /**
     * Without crossfade both sets play through audioTrack1, so its clock always gives the
     * position.
     */
    public float getCurrentTime() {
        if (isCrossfade) {
            if (isPlayerAPlaying) {
                return getCurrentTimeA();
            } else {
                return getCurrentTimeB();
            }
        } else {
            return getCurrentTimeA();
        }

    }

    /**
     * Converts frames played to ms with long division, then adds the offset: 441000 frames at
     * 44100 Hz is 10000 ms, and with jumpTimerA -5000 the result is 5000.
     */
    public float getCurrentTimeA() {
        AudioTimestamp audioTimestamp = new AudioTimestamp();
        audioTrack1.getTimestamp(audioTimestamp);
        return (audioTimestamp.framePosition * 1000 / mSampleRate) + jumpTimerA;
    }

    public float getCurrentTimeB() {
        AudioTimestamp audioTimestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(audioTimestamp);
        return (audioTimestamp.framePosition * 1000 / mSampleRate) + jumpTimerB;
    }

    /**
     * Which set feeds playback now; flipped at each cut-over and reset to true by stopPlayers.
     */
    boolean isPlayerAPlaying = true;


    public boolean isPlayerAPlayingNow() {
        return isPlayerAPlaying;
    }

    /**
     * startCrossfading is set by a play loop when it posts startCheckPos, so it posts once;
     * startedCrossfading is set by startCheckPos once the incoming player is launched. The
     * cut-over clears both.
     */
    boolean startCrossfading = false;
    boolean startedCrossfading = false;


    public void cancelFadeoutClicked() {
        cancelFade();
    }

    public void cancelFade() {
        boolFadeOut = false;
    }

    /**
     * Decode loop for file n of set 1, run on its own thread. It feeds the extractor's samples to
     * the decoder, copies each decoded buffer into slot start of its ring row and, when the last
     * file fills a slot, merges it. It runs until end of stream or until a stop flag is set,
     * sleeping 100 ms whenever it is too far ahead of playback.
     */
    public void loadPlayer1(int n) {

        ByteBuffer[] codecInputBuffers = arrmMediaCodec1[n].getInputBuffers();
        ByteBuffer[] codecOutputBuffers = arrmMediaCodec1[n].getOutputBuffers();
        // start decode loop
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        marraychunk1[n] = new short[bufferValue][];
        arrWrittenbytes1[n] = 0;
        // Flushing drops buffers queued before a seek, so decoding resumes at the extractor's new
        // position.
        arrmMediaCodec1[n].flush();

        // Every file's thread walks the slots in the same order from 0, so chunk k of each file
        // meets in slot k.
        int start = 0;
        while (!arrEosReceived1[n]) {
            // Throttle: e.g. after 60 chunks arrWrittenbytes1 is 245760; with writtenbytes1 at
            // 40960 the lead is 204800, not below 4096 * 50, so the loop sleeps until playback
            // writes another block.
            if (arrWrittenbytes1[n] - writtenbytes1 < audioTrackBuffsize * bufferMultiplier) {
                int inputBufIndex = arrmMediaCodec1[n].dequeueInputBuffer(TIMEOUT_US);
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = arrmMediaExtractor1[n].readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        //We shouldn't stop the playback at this point, just pass the EOS
                        // flag to decoder, we will get it again from the
                        // dequeueOutputBuffer
                        arrmMediaCodec1[n].queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // The extractor's timestamp goes with the sample, and advance moves to the
                        // next sample only after it has been queued.
                        arrmMediaCodec1[n].queueInputBuffer(inputBufIndex, 0, sampleSize, arrmMediaExtractor1[n].getSampleTime(), 0);
                        arrmMediaExtractor1[n].advance();
                    }
                }


                int outputBufferIndex = arrmMediaCodec1[n].dequeueOutputBuffer(info, TIMEOUT_US);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        codecOutputBuffers = arrmMediaCodec1[n].getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat format = arrmMediaCodec1[n].getOutputFormat();
                        // The playback rate of audioTrack1 follows the sample rate the decoder
                        // reports, which may differ from the rate read from the container.
                        audioTrack1.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        ShortBuffer shortbuffer = null;
                        ByteBuffer buf = codecOutputBuffers[outputBufferIndex];
                        shortbuffer = buf.asShortBuffer();

                        // info.size is in bytes, so the chunk holds half as many 16-bit samples.
                        short[] chunk = new short[info.size / 2];
                        // get the shorts from the buffer
                        shortbuffer.get(chunk);
                        shortbuffer.clear();

                        // Counts a full block per chunk, matching the per-block step of
                        // writtenbytes1 in the play loops.
                        arrWrittenbytes1[n] += audioTrackBuffsize;
                        marraychunk1[n][start] = chunk;
                        // once every track has delivered this slot, mix it
                        synchronized (lock) {
                            // Counting and merging in one lock means the merge runs once per slot,
                            // on the thread whose chunk completes it; the reset to 0 lets the slot
                            // fill again after the ring wraps past bufferValue.
                            arrWrittenOffset1[start]++;
                            if(arrWrittenOffset1[start]==strSongs.length) {
                                if (Global.getInstance().isLowMemoryDevice) {
                                    mergeAudio1LowMemory(start);
                                } else {
                                    mergeAudio1(start);
                                }
                                arrWrittenOffset1[start] = 0;
                            }
                        }


                        start++;
                        if (start == bufferValue) {
                            start = 0;
                        }

                        // The decoder's buffer is given back only after its data has been copied
                        // out.
                        arrmMediaCodec1[n].releaseOutputBuffer(outputBufferIndex, false);
                        break;
                }
                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Leaving here keeps arrEosReceived1[n] set, so only a reseek or a new
                    // startDecoding1 can run this file again.
                    arrEosReceived1[n] = true;
                    break;

                }
            } else {
                
                // Sleep while ahead of playback instead of spinning.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * Mixes slot n of set 1 into two parts. For each sample, files not marked "false" in
     * strSongsPitch sum into the pitched part and the rest into the bypass part, each term being
     * sample * volume * mute, times the pan factor on one channel. Both parts are clamped to
     * ±32767. E.g. two pitched files at 1000 with volume 1, mute 1, pan 0 give 2000. The pitched
     * part goes to soundTouch1 as bytes; the bypass part waits in marraychunkNonPitch1[n].
     */
    public void mergeAudio1(int n) {
        try {
            byte byteData[] = new byte[audioTrackBuffsize];

            short shortdata[] = new short[audioTrackBuffsize / 2];
            short shortdataNonPitch[] = new short[audioTrackBuffsize / 2];

            int n2 = 0;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float amplitudeNonPitch = 0;
                float amplitude = 0;

                for (int j = 0; j < marraychunk1.length; j++) {
                    short[] value = marraychunk1[j][n];
                    // A missing or shorter chunk adds nothing at sample i, so a file that ended
                    // early leaves silence instead of stopping the mix.
                    if (value != null && i < value.length) {
                        if (pan[j] == 0) {
                            //No panning
                            if (!strSongsPitch[j].equals("false")) {
                                amplitude += value[i] * volume[j] * mute[j];
                            } else {
                                amplitudeNonPitch += value[i] * volume[j] * mute[j];
                            }

                        } else if (pan[j] > 0) {
                            //Less right
                            float right = Math.abs(pan[j] - 1);
                            // Even indices take the pan factor: pan 0.3 gives |0.3 - 1| = 0.7,
                            // while odd samples pass at full level.
                            if (i % 2 == 0) {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += value[i] * volume[j] * mute[j] * right;
                                } else {
                                    amplitudeNonPitch += value[i] * volume[j] * mute[j] * right;
                                }
                            } else {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += (value[i] * volume[j] * mute[j]);
                                } else {
                                    amplitudeNonPitch += (value[i] * volume[j] * mute[j]);
                                }
                            }
                        } else {
                            //Less left
                            float left = Math.abs(pan[j] + 1);
                            if (i % 2 == 0) {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += (value[i] * volume[j] * mute[j]);
                                } else {
                                    amplitudeNonPitch += (value[i] * volume[j] * mute[j]);
                                }

                            } else {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += value[i] * volume[j] * mute[j] * left;
                                } else {
                                    amplitudeNonPitch += value[i] * volume[j] * mute[j] * left;
                                }
                            }

                        }

                    }
                }

                // The clamp stops a loud sum from wrapping round when cast to short; the low end
                // used is -32767, not -32768.
                if (amplitude > Short.MAX_VALUE) {
                    amplitude = Short.MAX_VALUE;
                }
                if (amplitude < -Short.MAX_VALUE) {
                    amplitude = -Short.MAX_VALUE;
                }
                shortdata[i] = (short) amplitude;
                n2 = i * 2;
                // Little-endian, low byte first: -2 (0xFFFE) is stored as 0xFE then 0xFF, the
                // order the play loops read it back in.
                byteData[n2] = (byte) (shortdata[i] & 0xff);
                //Store second byte
                byteData[n2 + 1] = (byte) ((shortdata[i] >> 8) & 0xff);

                if (amplitudeNonPitch > Short.MAX_VALUE) {
                    amplitudeNonPitch = Short.MAX_VALUE;
                }
                if (amplitudeNonPitch < -Short.MAX_VALUE) {
                    amplitudeNonPitch = -Short.MAX_VALUE;
                }
                shortdataNonPitch[i] = (short) amplitudeNonPitch;

            }

            // The bypass part is stored before the pitched bytes are queued, so the play loop
            // finds it in the same slot.
            marraychunkNonPitch1[n] = shortdataNonPitch;

            soundTouch1.putBytes(byteData);

            // Emptying the slot for every file frees the chunks and leaves null for the next pass
            // round the ring.
            for (int j = 0; j < marraychunk1.length; j++) {
                marraychunk1[j][n] = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());
        }
    }


    /**
     * Same mix as mergeAudio1 for set 2, feeding soundTouch2 and marraychunkNonPitch2.
     */
    public void mergeAudio2(int n) {
        try {
            byte byteData[] = new byte[audioTrackBuffsize];

            short shortdata[] = new short[audioTrackBuffsize / 2];
            short shortdataNonPitch[] = new short[audioTrackBuffsize / 2];

            int n2 = 0;
            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float amplitudeNonPitch = 0;
                float amplitude = 0;

                for (int j = 0; j < marraychunk2.length; j++) {
                    short[] value = marraychunk2[j][n];
                    if (value != null && i < value.length) {
                        if (pan[j] == 0) {
                            //No panning
                            if (!strSongsPitch[j].equals("false")) {
                                amplitude += value[i] * volume[j] * mute[j];
                            } else {
                                amplitudeNonPitch += value[i] * volume[j] * mute[j];
                            }

                        } else if (pan[j] > 0) {
                            //Less right
                            float right = Math.abs(pan[j] - 1);
                            if (i % 2 == 0) {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += value[i] * volume[j] * mute[j] * right;
                                } else {
                                    amplitudeNonPitch += value[i] * volume[j] * mute[j] * right;
                                }
                            } else {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += (value[i] * volume[j] * mute[j]);
                                } else {
                                    amplitudeNonPitch += (value[i] * volume[j] * mute[j]);
                                }
                            }
                        } else {
                            //Less left
                            float left = Math.abs(pan[j] + 1);
                            if (i % 2 == 0) {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += (value[i] * volume[j] * mute[j]);
                                } else {
                                    amplitudeNonPitch += (value[i] * volume[j] * mute[j]);
                                }

                            } else {
                                if (!strSongsPitch[j].equals("false")) {
                                    amplitude += value[i] * volume[j] * mute[j] * left;
                                } else {
                                    amplitudeNonPitch += value[i] * volume[j] * mute[j] * left;
                                }
                            }

                        }

                    }
                }

                if (amplitude > Short.MAX_VALUE) {
                    amplitude = Short.MAX_VALUE;
                }
                if (amplitude < -Short.MAX_VALUE) {
                    amplitude = -Short.MAX_VALUE;
                }
                shortdata[i] = (short) amplitude;
                n2 = i * 2;
                byteData[n2] = (byte) (shortdata[i] & 0xff);
                //Store second byte
                byteData[n2 + 1] = (byte) ((shortdata[i] >> 8) & 0xff);

                if (amplitudeNonPitch > Short.MAX_VALUE) {
                    amplitudeNonPitch = Short.MAX_VALUE;
                }
                if (amplitudeNonPitch < -Short.MAX_VALUE) {
                    amplitudeNonPitch = -Short.MAX_VALUE;
                }
                shortdataNonPitch[i] = (short) amplitudeNonPitch;

            }

            marraychunkNonPitch2[n] = shortdataNonPitch;

            // Set 2's pitched part goes through its own SoundTouch, so its state is independent of
            // set 1's.
            soundTouch2.putBytes(byteData);
            for (int j = 0; j < marraychunk2.length; j++) {
                marraychunk2[j][n] = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());
        }
    }


    /**
     * Non-crossfade play loop for normal devices, run until isPlaying is false. Each block joins
     * SoundTouch output with the bypass slot of the current set and writes it to audioTrack1. When
     * the position reaches switchTimerLocal1 it writes only up to that point, flips to the other
     * set, stops the current set's decoders and, when looping, reseeks the stopped set for the
     * next cycle.
     */
    public void playAudioTrackNonCrossfade() {
        audioTrack1.play();

        int start = 0;
        // A pending next request keeps the switch point; otherwise, unless looping, the switch
        // point moves out of reach.
        if (isNextClicked)
            isNextClicked = false;
        else if (!isLoop) {
            switchTimerLocal1 = Global.INFINITE_TIME;
        }
        boolean isKillThePlayer = false;
        // Counts 16-bit samples, two per stereo frame, so ms * mSampleRate * 2 / 1000 gives the
        // position: 88.2 samples per ms at 44100 Hz.
        double numCount = 0;
        while (isPlaying) {


            if (isPlayerAPlaying) {
                byte byteData[] = new byte[audioTrackBuffsize];
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch1[start];

                soundTouch1.getBytes(byteData);


                int n2;

                // Samples left before the switch point, rounded down to whole frames: switch at
                // 10000 ms at 44100 Hz is 882000, and with numCount at 881000 the first 1000
                // samples of this block are written. A switch point far off gives a value beyond
                // the block, so no cut happens.
                int posTemp = (int) ((switchTimerLocal1 * (mSampleRate * 2 / 1000.0)) - numCount) / 2 * 2;
                boolean isTempPos = false;
                for (int i = 0; i < byteData.length / 2; i++) {
                    //combine adjacent bytes to make 16-bit sample

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;
                    n2 = i * 2;
                    // Rebuilds each 16-bit sample: the signed high byte times 256 plus the
                    // unsigned low byte, e.g. 0xFF and 0xFE give -256 + 254 = -2.
                    amplitude += byteData[n2 + 1];
                    amplitude = (short) ((amplitude * 256.0f) + (byteData[n2] & 0xff));

                    // The bypass mix adds to the SoundTouch output sample by sample; a null slot
                    // adds nothing.
                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                // Advances by a whole block even after a partial write; the cut-over below
                // overwrites it anyway.
                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    isKillThePlayer = true;
                    audioTrack1.write(shortdata, 0, posTemp);
                } else {
                    audioTrack1.write(shortdata, 0, shortdata.length);
                }

                // Raising the written count lets the decode threads refill the ring.
                writtenbytes1 += audioTrackBuffsize;
                marraychunkNonPitch1[start] = null;

                start++;
                if (start == bufferValue) {
                    start = 0;
                }

                if (isKillThePlayer) {

                    // After the cut-over the count restarts at startTimer, where the other set was
                    // seeked to.
                    numCount = startTimer * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp audioTimestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(audioTimestamp);

                    // Makes getCurrentTimeA report startTimer from now on: 10000 ms already played
                    // with startTimer 5000 gives an offset of -5000.
                    jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

                    // Posted on the main thread after 100 ms; by then isPlayerAPlaying points to
                    // the other set, so changeStartTimer reseeks the set being stopped here.
                    if (isLoop) {
                        Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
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

                    soundTouch1.clearBuffer();


                    // Setting every end flag ends this set's decode threads before the reseek
                    // restarts them.
                    for (int j = 0; j < strSongs.length; j++) {
                        stopPlayer(j);
                    }
                    // Slot 0 is where the other set's ring begins.
                    start = 0;
                    isKillThePlayer = false;

                }

            } else {
                // The second set also plays through audioTrack1, so position, offset and cut-over
                // all refer to that one track.
                byte byteData[] = new byte[audioTrackBuffsize];
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch2[start];

                soundTouch2.getBytes(byteData);


                int n2;

                int posTemp = (int) ((switchTimerLocal1 * (mSampleRate * 2 / 1000.0)) - numCount) / 2 * 2;
                boolean isTempPos = false;
                for (int i = 0; i < byteData.length / 2; i++) {
                    //combine adjacent bytes to make 16-bit sample

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;
                    n2 = i * 2;
                    amplitude += byteData[n2 + 1];
                    amplitude = (short) ((amplitude * 256.0f) + (byteData[n2] & 0xff));

                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    isKillThePlayer = true;
                    audioTrack1.write(shortdata, 0, posTemp);
                } else {
                    audioTrack1.write(shortdata, 0, shortdata.length);
                }

                writtenbytes2 += audioTrackBuffsize;
                marraychunkNonPitch2[start] = null;

                start++;
                if (start == bufferValue) {
                    start = 0;
                }

                if (isKillThePlayer) {

                    numCount = startTimer * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp audioTimestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(audioTimestamp);

                    jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

                    if (isLoop) {
                        Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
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


                    for (int j = 0; j < strSongs.length; j++) {
                        stopPlayer2(j);
                    }
                    start = 0;
                    isKillThePlayer = false;

                }
            }

        }

        // Zeroing the counters and emptying both shifters leaves no stale audio for the next play.
        writtenbytes1 = 0;
        writtenbytes2 = 0;
        soundTouch1.clearBuffer();
        soundTouch2.clearBuffer();
    }


    /**
     * Crossfade play loop for set 1 on normal devices. From the start it plays at full volume;
     * when started by startCheckPos it seeds its offset and position from startTimer and fades in
     * over 1000 ms. Past switchTimerLocal1 it fades out over 1000 ms and posts startCheckPos once;
     * it ends 1100 ms after the switch point, when its index-0 flag is set or when playback stops.
     */
    public void playAudioTrackNew1(Boolean isFromStart) { // mplayer 1

        // From the start the offset stays as set for a rearranged section; a handover computes it
        // so getCurrentTimeA reports startTimer.
        if (isFromStart) {
            if (!isSectionRearranged)
                jumpTimerA = 0;
        } else {
            AudioTimestamp audioTimestamp = new AudioTimestamp();
            audioTrack1.getTimestamp(audioTimestamp);
            jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);
        }
        audioTrack1.play();
        int k = 0;


        if (isNextClicked)
            isNextClicked = false;
        else if (!isLoop) {
            switchTimerLocal1 = Global.INFINITE_TIME;
        }


        double numCount;
        // A handover starts counting at startTimer, e.g. 20000 ms at 44100 Hz is 1764000 samples.
        if (isFromStart) {
            if (!isSectionRearranged) {
                numCount = 0;
            } else {
                numCount = jumpTimerA * (mSampleRate * 2 / 1000.0);
            }
        } else {
            numCount = startTimer * (mSampleRate * 2 / 1000.0);
        }
        double numCountStart = numCount;

        float volAdjuster;

        if (isFromStart) {
            volAdjuster = 1;
        } else {
            volAdjuster = 0;
        }

        boolean isTempPos = false;

        // Both branches run the same per-block steps.
        if (isCrossfade) {
            while (!arrEosReceivedForAudioTrack1[0]) {
                if (isPlaying) {
                    byte byteData[] = new byte[audioTrackBuffsize];
                    short shortdata[] = new short[audioTrackBuffsize / 2];
                    short chunk[] = marraychunkNonPitch1[k];
                    soundTouch1.getBytes(byteData);


                    int n2 = 0;
                    // fade in during the first second after a switch
                    if (!isFromStart && numCount / (mSampleRate * 2 / 1000.0) - (numCountStart / (mSampleRate * 2 / 1000.0)) < 1000) {
                        // Fade-in gain is ms since start over 1000: 300 ms in gives 0.3, reaching
                        // 1 after one second.
                        volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (numCountStart / (mSampleRate * 2 / 1000.0))) / 1000);
                    }

                    // Fade-out gain: 250 ms past the switch point gives 1 - 250 / 1000 = 0.75.
                    // startCheckPos goes through the main looper, which starts its own thread.
                    if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal1) {
                        volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal1) / 1000));
                        if (!startCrossfading) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    startCheckPos();
                                }
                            });
                            startCrossfading = true;
                        }
                    }

                    // The loop ends ValueSubtract plus 100 ms after the switch point, i.e. 1100 ms
                    // with ValueSubtract at 1000, counted in frame-rounded samples.
                    int posTemp = (int) (((switchTimerLocal1 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                    for (int i = 0; i < byteData.length / 2; i++) {
                        //combine adjacent bytes to make 16-bit sample

                        if (posTemp == i)
                            isTempPos = true;

                        if (isTempPos)
                            break;

                        float amplitude = 0;
                        n2 = i * 2;
                        amplitude += byteData[n2 + 1];
                        amplitude = (short) ((amplitude * 256.0f) + (byteData[n2] & 0xff));

                        if (chunk != null)
                            amplitude = amplitude + (chunk[i]);

                        // The gain applies to the whole mix, pitched and bypass parts alike.
                        amplitude = amplitude * volAdjuster;

                        if (amplitude > Short.MAX_VALUE) {
                            amplitude = Short.MAX_VALUE;
                        }
                        if (amplitude < -Short.MAX_VALUE) {
                            amplitude = -Short.MAX_VALUE;
                        }

                        shortdata[i] = (short) amplitude;

                    }

                    numCount = (numCount + (audioTrackBuffsize / 2));

                    // The partial block ends this player; isTempPos is declared outside the loop
                    // so the break is final.
                    if (isTempPos) {
                        audioTrack1.write(shortdata, 0, posTemp);
                        break;
                    } else {
                        audioTrack1.write(shortdata, 0, shortdata.length);
                    }

                    // Raising writtenbytes1 releases the decode throttle for set 1.
                    writtenbytes1 += audioTrackBuffsize;
                    marraychunkNonPitch1[k] = null;

                    k++;
                    if (k == bufferValue) {
                        k = 0;
                    }

                } else {
                    break;
                }
            }
        } else {
            while (!arrEosReceivedForAudioTrack1[0]) {
                if (isPlaying) {
                    byte byteData[] = new byte[audioTrackBuffsize];
                    short shortdata[] = new short[audioTrackBuffsize / 2];
                    short chunk[] = marraychunkNonPitch1[k];
                    soundTouch1.getBytes(byteData);


                    int n2 = 0;
                    // fade in during the first second after a switch
                    if (!isFromStart && numCount / (mSampleRate * 2 / 1000.0) - (numCountStart / (mSampleRate * 2 / 1000.0)) < 1000) {
                        volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (numCountStart / (mSampleRate * 2 / 1000.0))) / 1000);
                    }

                    if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal1) {
                        volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal1) / 1000));
                        if (!startCrossfading) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    startCheckPos();
                                }
                            });
                            startCrossfading = true;
                        }
                    }

                    int posTemp = (int) (((switchTimerLocal1 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                    for (int i = 0; i < byteData.length / 2; i++) {
                        //combine adjacent bytes to make 16-bit sample

                        if (posTemp == i)
                            isTempPos = true;

                        if (isTempPos)
                            break;

                        float amplitude = 0;
                        n2 = i * 2;
                        amplitude += byteData[n2 + 1];
                        amplitude = (short) ((amplitude * 256.0f) + (byteData[n2] & 0xff));

                        if (chunk != null)
                            amplitude = amplitude + (chunk[i]);

                        amplitude = amplitude * volAdjuster;

                        if (amplitude > Short.MAX_VALUE) {
                            amplitude = Short.MAX_VALUE;
                        }
                        if (amplitude < -Short.MAX_VALUE) {
                            amplitude = -Short.MAX_VALUE;
                        }

                        shortdata[i] = (short) amplitude;

                    }

                    numCount = (numCount + (audioTrackBuffsize / 2));

                    if (isTempPos) {
                        audioTrack1.write(shortdata, 0, posTemp);
                        break;
                    } else {
                        audioTrack1.write(shortdata, 0, shortdata.length);
                    }

                    writtenbytes1 += audioTrackBuffsize;
                    marraychunkNonPitch1[k] = null;

                    k++;
                    if (k == bufferValue) {
                        k = 0;
                    }

                } else {
                    break;
                }
            }
        }


        // Resetting writtenbytes1 and soundTouch1 prepares set 1 for its next reseek.
        writtenbytes1 = 0;
        soundTouch1.clearBuffer();
    }


    /**
     * Crossfade play loop for set 2 on normal devices, always started by startCheckPos. It begins
     * at startTimer with the offset set so getCurrentTimeB reports it, fades in over 1000 ms,
     * fades out over 1000 ms past switchTimerLocal2 while posting startCheckPos once, and ends
     * 1100 ms past that point.
     */
    public void playAudioTrackNew2() {

        AudioTimestamp audioTimestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(audioTimestamp);
        jumpTimerB = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

        audioTrack2.play();

        int k = 0;

        // Without looping, set 2 never reaches a switch point and plays until stopped or its
        // index-0 flag is set.
        if (!isLoop) {
            switchTimerLocal2 = Global.INFINITE_TIME;
        }

        double numCount = startTimer * (mSampleRate * 2 / 1000.0);

        boolean isTempPos = false;

        float volAdjuster = 0;

        while (!arrEosReceivedForAudioTrack2[0]) {
            if (isPlaying) {
                byte byteData[] = new byte[audioTrackBuffsize];
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch2[k];
                soundTouch2.getBytes(byteData);


                int n2 = 0;
                // fade in during the first second
                if (((numCount / (mSampleRate * 2 / 1000.0)) - (startTimer)) < 1000) {
                    // Fade-in from startTimer: 400 ms in gives 0.4.
                    volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (startTimer)) / 1000);
                }

                // Fade-out mirrors set 1's: 600 ms past switchTimerLocal2 gives 0.4.
                if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal2) {
                    volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal2) / 1000));
                    if (!startCrossfading) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                startCheckPos();
                            }
                        });
                        startCrossfading = true;
                    }
                }

                int posTemp = (int) (((switchTimerLocal2 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                for (int i = 0; i < byteData.length / 2; i++) {
                    //combine adjacent bytes to make 16-bit sample

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;
                    n2 = i * 2;
                    amplitude += byteData[n2 + 1];
                    amplitude = (short) ((amplitude * 256.0f) + (byteData[n2] & 0xff));

                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    amplitude = amplitude * volAdjuster;

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    audioTrack2.write(shortdata, 0, posTemp);
                    break;
                } else {
                    audioTrack2.write(shortdata, 0, shortdata.length);
                }


                // Raising writtenbytes2 releases the decode throttle for set 2.
                writtenbytes2 += audioTrackBuffsize;
                marraychunkNonPitch2[k] = null;

                k++;
                if (k == bufferValue) {
                    k = 0;
                }

            } else {
                break;
            }
        }


        writtenbytes2 = 0;

        soundTouch2.clearBuffer();
    }


    /**
     * Low-memory mix for slot n of set 1: every file sums into one block with the same volume,
     * mute and pan rules and clamp as mergeAudio1, with no pitched part and no SoundTouch; the
     * block goes to marraychunkNonPitch1[n] and the slot is emptied for all files.
     */
    public void mergeAudio1LowMemory(int n) {
        try {

            short shortdata[] = new short[audioTrackBuffsize / 2];

            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float amplitude = 0;

                for (int j = 0; j < marraychunk1.length; j++) {
                    short[] value = marraychunk1[j][n];
                    if (value != null && i < value.length) {
                        if (pan[j] == 0) {
                            //No panning
                            amplitude += value[i] * volume[j] * mute[j];

                        } else if (pan[j] > 0) {
                            //Less right
                            float right = Math.abs(pan[j] - 1);
                            if (i % 2 == 0) {
                                amplitude += value[i] * volume[j] * mute[j] * right;
                            } else {
                                amplitude += (value[i] * volume[j] * mute[j]);
                            }
                        } else {
                            //Less left
                            float left = Math.abs(pan[j] + 1);
                            if (i % 2 == 0) {
                                amplitude += (value[i] * volume[j] * mute[j]);

                            } else {
                                amplitude += value[i] * volume[j] * mute[j] * left;
                            }

                        }

                    }
                }

                if (amplitude > Short.MAX_VALUE) {
                    amplitude = Short.MAX_VALUE;
                }
                if (amplitude < -Short.MAX_VALUE) {
                    amplitude = -Short.MAX_VALUE;
                }
                shortdata[i] = (short) amplitude;

            }


            marraychunkNonPitch1[n] = shortdata;


            for (int j = 0; j < marraychunk1.length; j++) {
                marraychunk1[j][n] = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());
        }
    }


    /**
     * Low-memory mix for slot n of set 2, the same as mergeAudio1LowMemory but into
     * marraychunkNonPitch2.
     */
    public void mergeAudio2LowMemory(int n) {
        try {

            short shortdata[] = new short[audioTrackBuffsize / 2];

            for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                float amplitude = 0;

                for (int j = 0; j < marraychunk2.length; j++) {
                    short[] value = marraychunk2[j][n];
                    if (value != null && i < value.length) {
                        if (pan[j] == 0) {
                            //No panning
                            amplitude += value[i] * volume[j] * mute[j];

                        } else if (pan[j] > 0) {
                            //Less right
                            float right = Math.abs(pan[j] - 1);
                            if (i % 2 == 0) {
                                amplitude += value[i] * volume[j] * mute[j] * right;
                            } else {
                                amplitude += (value[i] * volume[j] * mute[j]);
                            }
                        } else {
                            //Less left
                            float left = Math.abs(pan[j] + 1);
                            if (i % 2 == 0) {
                                amplitude += (value[i] * volume[j] * mute[j]);

                            } else {
                                amplitude += value[i] * volume[j] * mute[j] * left;
                            }

                        }

                    }
                }

                if (amplitude > Short.MAX_VALUE) {
                    amplitude = Short.MAX_VALUE;
                }
                if (amplitude < -Short.MAX_VALUE) {
                    amplitude = -Short.MAX_VALUE;
                }
                shortdata[i] = (short) amplitude;

            }


            marraychunkNonPitch2[n] = shortdata;


            for (int j = 0; j < marraychunk2.length; j++) {
                marraychunk2[j][n] = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());
        }
    }

    /**
     * Low-memory counterpart of playAudioTrackNonCrossfade: each block is the merged slot alone,
     * since pitch is set on the AudioTrack; position, cut-over, set flip, loop reseek and decoder
     * stop follow the same steps.
     */
    public void playAudioTrackNonCrossfadeLowMemory() {
        audioTrack1.play();

        int start = 0;


        if (isNextClicked)
            isNextClicked = false;
        else if (!isLoop) {
            switchTimerLocal1 = Global.INFINITE_TIME;
        }
        boolean isKillThePlayer = false;
        double numCount = 0;
        while (isPlaying) {


            if (isPlayerAPlaying) {
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch1[start];

                // Same frame-rounded distance to the switch point as in the normal-device loop.
                int posTemp = (int) ((switchTimerLocal1 * (mSampleRate * 2 / 1000.0)) - numCount) / 2 * 2;
                boolean isTempPos = false;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;

                    // A null slot, not yet merged or already consumed, plays as silence.
                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    isKillThePlayer = true;
                    audioTrack1.write(shortdata, 0, posTemp);
                } else {
                    audioTrack1.write(shortdata, 0, shortdata.length);
                }

                writtenbytes1 += audioTrackBuffsize;
                marraychunkNonPitch1[start] = null;

                start++;
                if (start == bufferValue) {
                    start = 0;
                }

                if (isKillThePlayer) {

                    // Restart the count at startTimer where the other set was seeked.
                    numCount = startTimer * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp audioTimestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(audioTimestamp);

                    // Same offset as the normal-device cut-over, so getCurrentTimeA reports
                    // startTimer.
                    jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

                    if (isLoop) {
                        Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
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

                    for (int j = 0; j < strSongs.length; j++) {
                        stopPlayer(j);
                    }
                    start = 0;
                    isKillThePlayer = false;

                }

            } else {
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch2[start];

                // The second set also uses switchTimerLocal1, since both play through audioTrack1.
                int posTemp = (int) ((switchTimerLocal1 * (mSampleRate * 2 / 1000.0)) - numCount) / 2 * 2;
                boolean isTempPos = false;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;

                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    isKillThePlayer = true;
                    audioTrack1.write(shortdata, 0, posTemp);
                } else {
                    audioTrack1.write(shortdata, 0, shortdata.length);
                }

                writtenbytes2 += audioTrackBuffsize;
                marraychunkNonPitch2[start] = null;

                start++;
                if (start == bufferValue) {
                    start = 0;
                }

                if (isKillThePlayer) {

                    numCount = startTimer * (mSampleRate * 2 / 1000.0);
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp audioTimestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(audioTimestamp);

                    jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

                    if (isLoop) {
                        Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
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

                    for (int j = 0; j < strSongs.length; j++) {
                        stopPlayer2(j);
                    }
                    start = 0;
                    isKillThePlayer = false;

                }
            }

        }

        writtenbytes1 = 0;
        writtenbytes2 = 0;
    }



    /**
     * Low-memory counterpart of playAudioTrackNew1: the merged slot alone, scaled by the same
     * fade-in and fade-out gains, is written to audioTrack1, ending 1100 ms past
     * switchTimerLocal1, when set 1's index-0 flag is set or when playback stops.
     */
    public void playAudioTrackNew1LowMemory(Boolean isFromStart) { // mplayer 1

        if (isFromStart) {
            if (!isSectionRearranged)
                jumpTimerA = 0;
        } else {
            AudioTimestamp audioTimestamp = new AudioTimestamp();
            audioTrack1.getTimestamp(audioTimestamp);
            jumpTimerA = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);
        }
        audioTrack1.play();
        int k = 0;

        if (isNextClicked)
            isNextClicked = false;
        else if (!isLoop) {
            switchTimerLocal1 = Global.INFINITE_TIME;
        }


        double numCount;
        if (isFromStart) {
            if (!isSectionRearranged) {
                numCount = 0;
            } else {
                numCount = jumpTimerA * (mSampleRate * 2 / 1000.0);
            }
        } else {
            numCount = startTimer * (mSampleRate * 2 / 1000.0);
        }
        double numCountStart = numCount;

        float volAdjuster;

        if (isFromStart) {
            volAdjuster = 1;
        } else {
            volAdjuster = 0;
        }

        boolean isTempPos = false;

        if (isCrossfade) {
            while (!arrEosReceivedForAudioTrack1[0]) {
                if (isPlaying) {
                    short shortdata[] = new short[audioTrackBuffsize / 2];
                    short chunk[] = marraychunkNonPitch1[k];

                    // fade in during the first second after a switch
                    if (!isFromStart && numCount / (mSampleRate * 2 / 1000.0) - (numCountStart / (mSampleRate * 2 / 1000.0)) < 1000) {
                        // Fade-in: 500 ms after a handover start gives 0.5.
                        volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (numCountStart / (mSampleRate * 2 / 1000.0))) / 1000);
                    }

                    if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal1) {
                        // Fade-out, with startCheckPos posted once on the main thread as in the
                        // normal-device loop.
                        volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal1) / 1000));
                        if (!startCrossfading) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    startCheckPos();
                                }
                            });
                            startCrossfading = true;
                        }
                    }

                    int posTemp = (int) (((switchTimerLocal1 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                    for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                        if (posTemp == i)
                            isTempPos = true;

                        if (isTempPos)
                            break;

                        float amplitude = 0;

                        if (chunk != null)
                            amplitude = amplitude + (chunk[i]);

                        amplitude = amplitude * volAdjuster;

                        if (amplitude > Short.MAX_VALUE) {
                            amplitude = Short.MAX_VALUE;
                        }
                        if (amplitude < -Short.MAX_VALUE) {
                            amplitude = -Short.MAX_VALUE;
                        }

                        shortdata[i] = (short) amplitude;

                    }

                    numCount = (numCount + (audioTrackBuffsize / 2));

                    if (isTempPos) {
                        audioTrack1.write(shortdata, 0, posTemp);
                        break;
                    } else {
                        audioTrack1.write(shortdata, 0, shortdata.length);
                    }

                    writtenbytes1 += audioTrackBuffsize;
                    marraychunkNonPitch1[k] = null;

                    k++;
                    if (k == bufferValue) {
                        k = 0;
                    }

                } else {
                    break;
                }
            }
        } else {
            while (!arrEosReceivedForAudioTrack1[0]) {
                if (isPlaying) {
                    short shortdata[] = new short[audioTrackBuffsize / 2];
                    short chunk[] = marraychunkNonPitch1[k];

                    // fade in during the first second after a switch
                    if (!isFromStart && numCount / (mSampleRate * 2 / 1000.0) - (numCountStart / (mSampleRate * 2 / 1000.0)) < 1000) {
                        volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (numCountStart / (mSampleRate * 2 / 1000.0))) / 1000);
                    }

                    if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal1) {
                        volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal1) / 1000));
                        if (!startCrossfading) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    startCheckPos();
                                }
                            });
                            startCrossfading = true;
                        }
                    }

                    int posTemp = (int) (((switchTimerLocal1 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                    for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                        if (posTemp == i)
                            isTempPos = true;

                        if (isTempPos)
                            break;

                        float amplitude = 0;

                        if (chunk != null)
                            amplitude = amplitude + (chunk[i]);

                        amplitude = amplitude * volAdjuster;

                        if (amplitude > Short.MAX_VALUE) {
                            amplitude = Short.MAX_VALUE;
                        }
                        if (amplitude < -Short.MAX_VALUE) {
                            amplitude = -Short.MAX_VALUE;
                        }

                        shortdata[i] = (short) amplitude;

                    }

                    numCount = (numCount + (audioTrackBuffsize / 2));

                    if (isTempPos) {
                        audioTrack1.write(shortdata, 0, posTemp);
                        break;
                    } else {
                        audioTrack1.write(shortdata, 0, shortdata.length);
                    }

                    writtenbytes1 += audioTrackBuffsize;
                    marraychunkNonPitch1[k] = null;

                    k++;
                    if (k == bufferValue) {
                        k = 0;
                    }

                } else {
                    break;
                }
            }
        }


        writtenbytes1 = 0;
    }


    /**
     * Low-memory counterpart of playAudioTrackNew2: fades set 2's merged slots in from startTimer,
     * out past switchTimerLocal2, and ends 1100 ms past that point.
     */
    public void playAudioTrackNew2LowMemory() {

        AudioTimestamp audioTimestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(audioTimestamp);
        jumpTimerB = startTimer - (audioTimestamp.framePosition * 1000 / mSampleRate);

        audioTrack2.play();

        int k = 0;

        if (!isLoop) {
            switchTimerLocal2 = Global.INFINITE_TIME;
        }

        double numCount = startTimer * (mSampleRate * 2 / 1000.0);

        boolean isTempPos = false;

        float volAdjuster = 0;

        while (!arrEosReceivedForAudioTrack2[0]) {
            if (isPlaying) {
                short shortdata[] = new short[audioTrackBuffsize / 2];
                short chunk[] = marraychunkNonPitch2[k];

                // fade in during the first second
                if (((numCount / (mSampleRate * 2 / 1000.0)) - (startTimer)) < 1000) {
                    volAdjuster = (float) (((numCount / (mSampleRate * 2 / 1000.0)) - (startTimer)) / 1000);
                }

                if ((numCount / (mSampleRate * 2 / 1000.0)) > switchTimerLocal2) {
                    volAdjuster = (float) (1 - (((numCount / (mSampleRate * 2 / 1000.0)) - switchTimerLocal2) / 1000));
                    if (!startCrossfading) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                startCheckPos();
                            }
                        });
                        startCrossfading = true;
                    }
                }

                int posTemp = (int) (((switchTimerLocal2 + ValueSubtract + 100) * (mSampleRate * 2 / 1000.0)) - (numCount)) / 2 * 2;
                for (int i = 0; i < audioTrackBuffsize / 2; i++) {

                    if (posTemp == i)
                        isTempPos = true;

                    if (isTempPos)
                        break;

                    float amplitude = 0;

                    if (chunk != null)
                        amplitude = amplitude + (chunk[i]);

                    amplitude = amplitude * volAdjuster;

                    if (amplitude > Short.MAX_VALUE) {
                        amplitude = Short.MAX_VALUE;
                    }
                    if (amplitude < -Short.MAX_VALUE) {
                        amplitude = -Short.MAX_VALUE;
                    }

                    shortdata[i] = (short) amplitude;

                }

                numCount = (numCount + (audioTrackBuffsize / 2));

                if (isTempPos) {
                    audioTrack2.write(shortdata, 0, posTemp);
                    break;
                } else {
                    audioTrack2.write(shortdata, 0, shortdata.length);
                }


                writtenbytes2 += audioTrackBuffsize;
                marraychunkNonPitch2[k] = null;

                k++;
                if (k == bufferValue) {
                    k = 0;
                }

            } else {
                break;
            }
        }


        writtenbytes2 = 0;

    }


    /**
     * Decode loop for file n of set 2; it works like loadPlayer1 with set 2's fields, lock2 and
     * mergeAudio2, and is started only by changeStartTimer.
     */
    public void loadPlayer2(int n) {

        ByteBuffer[] codecInputBuffers = arrmMediaCodec2[n].getInputBuffers();
        ByteBuffer[] codecOutputBuffers = arrmMediaCodec2[n].getOutputBuffers();
        // start decode loop
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        marraychunk2[n] = new short[bufferValue][];
        arrWrittenbytes2[n] = 0;
        arrmMediaCodec2[n].flush();

        int start = 0;
        while (!arrEosReceived2[n]) {
            // Measured against writtenbytes2, so set 2 decodes ahead of set 2's playback, not set
            // 1's.
            if (arrWrittenbytes2[n] - writtenbytes2 < audioTrackBuffsize * bufferMultiplier) {
                int inputBufIndex = arrmMediaCodec2[n].dequeueInputBuffer(TIMEOUT_US);
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = arrmMediaExtractor2[n].readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        //We shouldn't stop the playback at this point, just pass the EOS
                        // flag to decoder, we will get it again from the
                        // dequeueOutputBuffer
                        arrmMediaCodec2[n].queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        arrmMediaCodec2[n].queueInputBuffer(inputBufIndex, 0, sampleSize, arrmMediaExtractor2[n].getSampleTime(), 0);
                        arrmMediaExtractor2[n].advance();
                    }
                }

                int outputBufferIndex = arrmMediaCodec2[n].dequeueOutputBuffer(info, TIMEOUT_US);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        codecOutputBuffers = arrmMediaCodec2[n].getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat format = arrmMediaCodec2[n].getOutputFormat();
                        // audioTrack2 is touched only in crossfade mode, the only mode in which
                        // loadPlayers creates it.
                        if (isCrossfade) {
                            audioTrack2.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        }
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        ShortBuffer shortbuffer = null;
                        ByteBuffer buf = codecOutputBuffers[outputBufferIndex];
                        shortbuffer = buf.asShortBuffer();

                        short[] chunk = new short[info.size / 2];
                        // get the shorts from the buffer
                        shortbuffer.get(chunk);
                        shortbuffer.clear();

                        arrWrittenbytes2[n] += audioTrackBuffsize;
                        marraychunk2[n][start] = chunk;
                        // once every track has delivered this slot, mix it
                        synchronized (lock2) {
                            // Same full-slot rule as set 1: the thread that brings the count to
                            // strSongs.length merges the slot.
                            arrWrittenOffset2[start]++;

                            if(arrWrittenOffset2[start]==strSongs.length) {
                                if (Global.getInstance().isLowMemoryDevice) {
                                    mergeAudio2LowMemory(start);
                                } else {
                                    mergeAudio2(start);
                                }
                                arrWrittenOffset2[start] = 0;
                            }
                        }

                        start++;
                        if (start == bufferValue) {
                            start = 0;
                        }

                        arrmMediaCodec2[n].releaseOutputBuffer(outputBufferIndex, false);
                        break;
                }
                // All decoded frames have been rendered, we can stop playing now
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

    }

    /**
     * Opens file index for set 1: an extractor on the audio track plus a started AAC decoder
     * configured from the track's sample rate and channel count. File 0 also sets the duration. It
     * overwrites the shared mSampleRate, so the file decoded last sets the rate the AudioTracks
     * and SoundTouch use.
     */
    public void startDecoding1(int index) {

        // Clearing both flags lets a new decode loop and play loop run for this file.
        arrEosReceived1[index] = false;
        arrEosReceivedForAudioTrack1[index] = false;

        MediaExtractor mediaExtractor1 = new MediaExtractor();

        FileDescriptor FD = null;
        FileInputStream stream_audio = null;


        try {

            // Files are looked up by name under Global's selected song path.
            File file_audio = new File(Global.getInstance().selectedSongPath + "/" + strSongs[index]);
            stream_audio = new FileInputStream(file_audio);
            FD = stream_audio.getFD();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            mediaExtractor1.setDataSource(FD);
            stream_audio.close(); // the extractor keeps its own copy of the descriptor
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The duration comes from file 0 only, in ms.
        if (index == 0) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(cntx, Uri.fromFile(new File(Global.getInstance().selectedSongPath + "/" + strSongs[0])));

            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(durationStr);

            mmr.release();

        }


        int channelCount = 0;

        for (int i = 0; i < mediaExtractor1.getTrackCount(); i++) {

            MediaFormat format = mediaExtractor1.getTrackFormat(i);

            String mime = format.getString(MediaFormat.KEY_MIME);

            format.getLong(MediaFormat.KEY_DURATION);

            // The first track whose MIME type starts with "audio/" is selected; any later audio
            // track is ignored.
            if (mime.startsWith("audio/")) {
                mediaExtractor1.selectTrack(i);

                ByteBuffer csd = format.getByteBuffer("csd-0");
                for (int k = 0; k < csd.capacity(); ++k) {

                }

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }

        }

        // The decoder's setup comes from makeAACCodecSpecificData, not from the container's csd-0;
        // a rate missing from that table yields null and leaves this file without decoder or
        // extractor.
        MediaFormat decoderFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount);

        if (decoderFormat == null) {
            return;
        }

        MediaCodec mediaCodec = null;

        try {
            mediaCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaCodec.configure(decoderFormat, null, null, 0);

        if (mediaCodec == null) {
            return;
        }
        mediaCodec.start();

        // Stored only after start succeeds, at the same index as the file in strSongs.
        arrmMediaCodec1[index] = mediaCodec;
        arrmMediaExtractor1[index] = mediaExtractor1;
    }


    /**
     * Same setup as startDecoding1 for set 2, without reading the duration.
     */
    public void startDecoding2(int index) {

        arrEosReceived2[index] = false;
        arrEosReceivedForAudioTrack2[index] = false;


        MediaExtractor mediaExtractor2 = new MediaExtractor();

        FileDescriptor FD = null;
        FileInputStream stream_audio = null;


        try {

            File file_audio = new File(Global.getInstance().selectedSongPath + "/" + strSongs[index]);
            stream_audio = new FileInputStream(file_audio);
            FD = stream_audio.getFD();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            mediaExtractor2.setDataSource(FD);
            stream_audio.close(); // the extractor keeps its own copy of the descriptor
        } catch (IOException e) {
            e.printStackTrace();
        }
        int channelCount = 0;

        for (int i = 0; i < mediaExtractor2.getTrackCount(); i++) {

            MediaFormat format = mediaExtractor2.getTrackFormat(i);

            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                mediaExtractor2.selectTrack(i);

                ByteBuffer csd = format.getByteBuffer("csd-0");
                for (int k = 0; k < csd.capacity(); ++k) {

                }

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }

        }

        MediaFormat decoderFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount);

        if (decoderFormat == null) {
            return;
        }

        MediaCodec mediaCodec2 = null;

        try {
            mediaCodec2 = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaCodec2.configure(decoderFormat, null, null, 0);

        if (mediaCodec2 == null) {
            return;
        }
        mediaCodec2.start();

        arrmMediaCodec2[index] = mediaCodec2;
        arrmMediaExtractor2[index] = mediaExtractor2;
    }


    /**
     * Builds a MediaFormat for an AAC decoder with a two-byte AudioSpecificConfig as csd-0: 5 bits
     * of profile, 4 bits of sampling-frequency index, 4 bits of channel count. E.g. AAC LC (2) at
     * 44100 Hz (index 4) in stereo gives 0x12 0x10. A rate not in the table returns null.
     */
    private android.media.MediaFormat makeAACCodecSpecificData(int profile, int sampleRate, int channelCount) {
        android.media.MediaFormat format = new android.media.MediaFormat();
        format.setString(android.media.MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100,
                32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
        };

        // Search the Sampling Frequencies
        int[] sampleIndex = {-1, -1};
        // Each rate appears once, so at most one index matches.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                sampleIndex[0] = i;
            }

        }

        if (sampleIndex[0] == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // First byte: profile in the top 5 bits and the top 3 bits of the index below, e.g. (2 <<
        // 3) | (4 >> 1) = 0x12.
        csd.put((byte) ((profile << 3) | (sampleIndex[0] >> 1)));

        csd.position(1);
        // Second byte: the index's lowest bit as bit 7 and the channel count in bits 3 to 6, e.g.
        // 0 | (2 << 3) = 0x10.
        csd.put((byte) (((sampleIndex[0] << 7) & 0x80) | (channelCount << 3)));
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0


        for (int k = 0; k < csd.capacity(); ++k) {
        }

        return format;
    }

    /**
     * Replaces audioTrack1 with a streaming stereo 16-bit track at mSampleRate and sets the block
     * size. The buffer is mSampleRate / 4 * 4 bytes, a whole number of 4-byte frames: 44100 Hz
     * gives 44100 bytes, 11025 frames, 250 ms.
     */
    public void AACDecoderAndPlay1() {
        //MAKE AUDIOTRACK OBJECT
        android.media.AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        if (audioTrack1 != null) audioTrack1.release();
        audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mSampleRate / 4 * 4, AudioTrack.MODE_STREAM);

        // 4096 bytes, the block unit for merges, play writes and the decode throttle.
        audioTrackBuffsize = 4096;
    }


    /**
     * Same as AACDecoderAndPlay1 for audioTrack2, called only in crossfade mode.
     */
    public void AACDecoderAndPlay2() {
        AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (audioTrack2 != null) audioTrack2.release();
        audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mSampleRate / 4 * 4, AudioTrack.MODE_STREAM);
    }

    /**
     * Written by each startDecoding call; 0 until a file has been opened.
     */
    private int mSampleRate = 0;

    public float getDuration() {
        return timeInMillisec;
    }


    public void setVolume(int index, float value) {
        volume[index] = value;
    }


    /**
     * Stops playback: isPlaying false ends the play loops, an infinite switchTimer keeps
     * startCheckPos from launching a new player, and every end flag stops all decode threads. With
     * loadPlayersAfter, a reload runs after 500 ms, keeping the mix through isOncePlayed and
     * resetting the rearranged section.
     */
    public void stopPlayers(boolean loadPlayersAfter)
    {
        isPlaying = false;
        switchTimer = Global.INFINITE_TIME;
        for (int i = 0; i < strSongs.length; i++) {
            stopPlayer(i);
            stopPlayer2(i);
        }
        boolFadeOut = false;
        fadeVolume = 1;
        jumpTimerA = 0;
        jumpTimerB = 0;
        isPlayerAPlaying =true;

        if(!loadPlayersAfter)
            return;

        // new Handler() binds to the calling thread's looper, so this path needs a caller that has
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                isOncePlayed = true;
                Log.d("wbt1", "stopPlayers - loadPlayers");
                loadPlayers();
                if(Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).resetRearrangedSection();
                }
                else
                {
                    ((PlayActivity) cntx).resetRearrangedSection();
                }

            }
        }, 500);

    }

    /**
     * Lowers both tracks' volume every 100 ms by 1 / (timeForFadeOut * 10), so timeForFadeOut is
     * in seconds: 3 gives steps of 1/30 and about 3 s to silence. At or below 0 it sets every end
     * flag of both sets; a cancel restores volume 1.
     */
    public void fadeOutPlayers(int timeForFadeOut) {
        // Handler is API which will execute code after specified delay

        boolFadeOut = true;
        fadeVolume = 1;

        // The handler uses the calling thread's looper, so ticks run on that thread;
        // btnFadeOutClicked's delayed call comes from the main looper.
        final Handler handler = new Handler();

        // we will execute this code every 100 millis until volume reaches 0
        handler.postDelayed(new Runnable() {
            public void run() {

                // fade cancelled: restore full volume
                if (!boolFadeOut) {
                    // A cancelled fade restores full volume on the next tick, so volume never
                    // stays part way down.
                    audioTrack1.setVolume(1);
                    if (isCrossfade)
                        audioTrack2.setVolume(1);
                    return;
                }

                // fadeVolume can pass below 0 instead of landing on it, so the test is <= 0.
                if (fadeVolume <= 0) {
                    // volume reached zero: stop all tracks
                    for (int i = 0;i < strSongs.length;i++) {
                        stopPlayer(i);
                        stopPlayer2(i);
                    }
                    return;
                }

                // if we reach this fragment of code,
                // then we still need to decrease volume further
                audioTrack1.setVolume(fadeVolume);
                if (isCrossfade)
                    audioTrack2.setVolume(fadeVolume);


                // Now calculate what amount we should
                // subtract from current volume
                fadeVolume = (float) (fadeVolume - 1.0 / (timeForFadeOut * 10.0));
                Log.d("VOL1", String.valueOf(fadeVolume));

                // this will be executed every 100 millis
                // so we execute it 10 times in 1 second
                handler.postDelayed(this, 100);
            }
        }, 100);
    }


    /**
     * Setting both flags ends the decode loop for file n of set 1 and, for n 0, the set 1
     * crossfade play loop.
     */
    public void stopPlayer(int n) {
        arrEosReceivedForAudioTrack1[n] = true;
        arrEosReceived1[n] = true;
    }

    /**
     * Same as stopPlayer for set 2.
     */
    public void stopPlayer2(int n) {
        arrEosReceivedForAudioTrack2[n] = true;
        arrEosReceived2[n] = true;
    }

    public void setMuteForIndex(int index, int mute) {
        this.mute[index] = mute;
    }

    public void setPanForIndex(int index, float pan) {
        this.pan[index] = pan;
    }

    /**
     * Applies one gain to every file, overwriting the per-file volumes.
     */
    public void setVolumeForAll(float value) {
        for (int i = 0; i < strSongs.length; i++) {
            this.volume[i] = value;
        }
    }

    /**
     * Applies one multiplier to every file, 0 silencing all of them.
     */
    public void setMuteForAll(int mute) {
        for (int i = 0; i < strSongs.length; i++) {
            this.mute[i] = mute;
        }
    }

    public void setVolumeForIndex(int index, float value) {
        volume[index] = value;
    }

    /**
     * Speed goes through AudioTrack playback params, available from API level 23; on older
     * versions the call does nothing. audioTrack2 is touched only in crossfade mode.
     */
    public void changePlayBackValue(float value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams myPlayBackParams = audioTrack1.getPlaybackParams();
            myPlayBackParams.setSpeed(value);
            audioTrack1.setPlaybackParams(myPlayBackParams);


            if(isCrossfade){
                PlaybackParams myPlayBackParams2 = audioTrack2.getPlaybackParams();
                myPlayBackParams2.setSpeed(value);
                audioTrack2.setPlaybackParams(myPlayBackParams2);
            }
        }
    }

    /**
     * Low-memory devices set the pitch factor arrPitch[pitch + 6] on each AudioTrack from its own
     * thread, e.g. pitch -6 gives 0.707 and 0 gives 1.0; other devices pass the same integer to
     * setPitchSemi on both SoundTouch instances.
     */
    public void setPitch(final int pitch) {
        if (Global.getInstance().isLowMemoryDevice) {


            new Thread(new Runnable() {
                public void run() {
                    if (audioTrack1 != null) {
                        PlaybackParams myPlayBackParams2 = audioTrack1.getPlaybackParams();
                        myPlayBackParams2.setPitch(arrPitch[pitch + 6]);
                        audioTrack1.setPlaybackParams(myPlayBackParams2);
                    }

                }
            }).start();

            new Thread(new Runnable() {
                public void run() {
                    if (audioTrack2 != null) {
                        PlaybackParams myPlayBackParams2 = audioTrack2.getPlaybackParams();
                        myPlayBackParams2.setPitch(arrPitch[pitch + 6]);
                        audioTrack2.setPlaybackParams(myPlayBackParams2);
                    }
                }
            }).start();


        } else {

            soundTouch1.setPitchSemi(pitch);
            soundTouch2.setPitchSemi(pitch);
        }
    }

    /**
     * Only logs, releasing nothing.
     */
    @Override
    protected void finalize() {
        Log.d("wbt1", "finalize");
    }

    /**
     * Milliseconds between switchTimer and the cut-over in startCheckPos; it also moves the
     * crossfade start in changeStartTimer and sets how long after the switch point a crossfade
     * play loop ends.
     */
    int ValueSubtract = 1000;

    /**
     * Position in ms that a set is reseeked to and that an incoming player starts its count and
     * offset from.
     */
    long startTimer = 0;
}
