package com.fennotro.wbt;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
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
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Holds all decoder, buffer and timing state for both pipelines. The Activity it is given must be
 * a PlayActivity or PlayTabletActivity, matching Global's isDeviceTablet, because the progress-bar
 * and reset callbacks cast to those types.
 */
public class Player13feb {

    public float startTimeForSectionRearranged=0;

    public boolean isLastSecondOfSection;

    public boolean cancelPreviousLoading=false;

    /**
     * Copied from Global by loadPlayers. When true, a second AudioTrack is made and playback uses
     * the fading loops playAudioTrackNew1 and playAudioTrackNew2; otherwise both pipelines write
     * into audioTrack1 through playAudioTrackNonCrossfade.
     */
    public boolean isCrossfade;

    /**
     * Set by stopPlayers before a restart, so the next loadPlayers keeps the current volume and
     * mute arrays; loadPlayers clears it again after reading it.
     */
    public boolean isOncePlayed = false;

    /**
     * Set false when loadPlayers starts and true by a main-thread callback 3000 ms later, at the
     * same moment the progress bar is hidden.
     */
    public boolean shouldPlay = false;

    /**
     * Static, so it is shared by all instances. When false, loadPlayers starts the pipeline-1
     * loaders itself and a play from the start resets jumpTimerA; when true, the start position is
     * taken from jumpTimerA instead.
     */
    public static boolean isSectionRearranged;

    /**
     * Guards arrWrittenOffset1 and the call to mergeAudio1, so only the last pipeline-1 loader to
     * fill a slot merges it.
     */
    private final Object lock = new Object();
    /**
     * Plays the same role as lock for pipeline 2's arrWrittenOffset2 and mergeAudio2.
     */
    private final Object lock2 = new Object();

    /**
     * Number of slots in every chunk ring. Slot indexes named count1 wrap to 0 on reaching it, so
     * with 4096-byte chunks a ring holds 1000 chunks.
     */
    int bufferValue=1000;
    /**
     * A loader sleeps while it is this many chunks ahead of its play loop: 4096 bytes times 50
     * gives a limit of 204800 counted bytes.
     */
    int bufferMultiplier=50;

    /**
     * Millisecond offsets added to the AudioTrack frame clocks, so getCurrentTimeA and
     * getCurrentTimeB report song position rather than time since the track started.
     */
    float jumpTimerA = 0;
    float jumpTimerB = 0;

    /**
     * Duration in ms of the first file, read from its metadata by startDecoding1 and returned by
     * getDuration.
     */
    long timeInMillisec = 0;

    /**
     * Read once by the play loops. When true it is cleared and the pipeline keeps its switch
     * point; otherwise a non-looping run disables the switch.
     */
    boolean isNextClicked = false;

    boolean isFirstPlayerSwitchTime;

    /**
     * Parallel to strSongs by index. An entry equal to "false" sends that file to the plain PCM
     * mix, and any other value sends it through SoundTouch.
     */
    public String[] strSongsPitch, strSongs;

    /**
     * Pipeline-1 state, one entry per file in strSongs order. arrEosReceived1 stops the loaders,
     * and arrEosReceivedForAudioTrack1 stops the crossfade play loop, which checks only index 0.
     */
    private MediaExtractor[] arrmMediaExtractor1;
    private MediaCodec[] arrmMediaCodec1;
    boolean arrEosReceived1[];
    boolean arrEosReceivedForAudioTrack1[];
    /**
     * Per-file count of decoded chunks times audioTrackBuffsize, compared with writtenbytes1 for
     * throttling. It grows by 4096 per chunk, whatever the chunk's real size.
     */
    float arrWrittenbytes1[];
    /**
     * Bytes the pipeline-1 play loop has written. It is reset to 0 when that loop stops or
     * switches, so loaders compare against a fresh count.
     */
    float writtenbytes1;
    /**
     * Per-slot count of how many files have stored a chunk in that slot; reaching strSongs.length
     * triggers mergeAudio1 and resets it to 0.
     */
    int arrWrittenOffset1[];
    /**
     * Decoded chunks indexed as [file][slot], cleared slot by slot after merging.
     */
    short[][][] marraychunk1;
    /**
     * Merged non-pitched PCM indexed by slot, filled by mergeAudio1 and emptied by the play loop
     * after reading.
     */
    short[][] marraychunkNonPitch1;
    SoundTouch soundTouch1;

    /**
     * Pipeline 2 mirrors pipeline 1 field for field and is fed by loadPlayer2 and mergeAudio2.
     */
    private MediaExtractor[] arrmMediaExtractor2;
    private MediaCodec[] arrmMediaCodec2;
    boolean arrEosReceived2[];
    boolean arrEosReceivedForAudioTrack2[];
    float arrWrittenbytes2[];
    float writtenbytes2;
    int arrWrittenOffset2[];
    short[][][] marraychunk2;
    short[][] marraychunkNonPitch2;
    SoundTouch soundTouch2;

    /**
     * Chunk size in bytes used for mixing, flow control and writes. AACDecoderAndPlay1 sets it to
     * 4096, so each chunk is 2048 16-bit samples, or 1024 stereo frames.
     */
    int audioTrackBuffsize;

    AudioTrack audioTrack1;
    AudioTrack audioTrack2;

    /**
     * Per-file gain multipliers applied during mixing; mute holds 1 to pass a file or 0 to silence
     * it, since it is multiplied in too.
     */
    float[] volume;
    int mute[];
    /**
     * Current fade-out gain, lowered every 100 ms by fadeOutPlayers.
     */
    float fadeVolume;
    /**
     * True while a fade-out is running; clearing it makes the next fade step restore full volume
     * and stop.
     */
    boolean boolFadeOut;

    /**
     * isLoop keeps the switch point armed and reseeks the idle pipeline after each switch;
     * repeatToogle flips on each looped switch and again when isRepeat is set.
     */
    boolean isRepeat = false,isLoop=false,repeatToogle = false;
    Activity cntx;

    /**
     * Dequeue timeout for codec buffers, in microseconds, so 1 ms.
     */
    private static final int TIMEOUT_US = 1000;
    /**
     * Crossfade length in ms: the gain ramps span this long, and startCheckPos swaps pipelines
     * this long after switchTimer.
     */
    int ValueSubtract=1000;

    /* Global COnstructor */
    public Player13feb(Activity context)
    {
        // Must be set before loadPlayers runs, because loadPlayers casts it to show the progress
        // bar.
        this.cntx = context;
        loadPlayers();

        AudioManager audioParams = (AudioManager) cntx.getSystemService(Context.AUDIO_SERVICE);
        // Get the media output latency
        try {
            // getOutputLatency is looked up by reflection; any failure is ignored and latency
            // stays null.
            Method m = audioParams.getClass().getMethod("getOutputLatency", int.class);
            latency = (Integer) m.invoke(audioParams, AudioManager.STREAM_MUSIC);
        } catch (Exception ignored) {
        }
    }

    /**
     * Later progress-bar and reset callbacks use the new Activity, so it must be of the kind that
     * isDeviceTablet selects.
     */
    public void changeCOntext(Activity context) {
        this.cntx=context;
    }

    /**
     * Only the pipeline-1 clock offset changes; getCurrentTimeB is unaffected.
     */
    public void changeJumptimeToTime(float jumptime) {
        this.jumpTimerA=jumptime;
    }

    /**
     * Rebuilds everything from the current Global song list. It releases old decoders, reallocates
     * the per-file arrays, opens both pipelines' decoders, makes the AudioTracks and SoundTouch
     * objects, and starts the pipeline-1 loaders. It does not stop threads that are already
     * running; stopPlayers sets their flags for that.
     */
    public void loadPlayers()
    {
        strSongsPitch = Global.getInstance().strSongsPitch;
        strSongs = Global.getInstance().strSongs;

        isCrossfade = Global.getInstance().isCrossfade;

        // The decoders and extractors of the song loaded before are not used again.
        for (int i = 0; arrmMediaCodec1 != null && i < arrmMediaCodec1.length; i++) {
            // Indexes into all four old arrays using the first one's length, which works because
            // they were allocated together with the same size.
            if (arrmMediaCodec1[i] != null) arrmMediaCodec1[i].release();
            if (arrmMediaCodec2[i] != null) arrmMediaCodec2[i].release();
            if (arrmMediaExtractor1[i] != null) arrmMediaExtractor1[i].release();
            if (arrmMediaExtractor2[i] != null) arrmMediaExtractor2[i].release();
        }
        // Every per-file array is sized to strSongs.length, so an index i refers to the same file
        // across all of them.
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

        // isOncePlayed is consumed here. A restart from stopPlayers keeps the old levels, and any
        // other load resets each file to volume 1 and unmuted.
        if (isOncePlayed) {
            isOncePlayed = false;
        } else {
            volume = new float[strSongs.length];
            mute = new int[strSongs.length];
            for (int o = 0; o < strSongs.length; o++) {
                volume[o] = 1;
                mute[o] = 1;
            }
        }

        // Opening the files must come before AACDecoderAndPlay1 and the SoundTouch creation,
        // because startDecoding1 and startDecoding2 set mSampleRate, which both of them use.
        for (int i = 0; i < strSongs.length; i++) {
            startDecoding1(i);
        }

        for (int i = 0; i < strSongs.length; i++) {
            startDecoding2(i);
        }

        // Also sets audioTrackBuffsize, which the loaders need before they start below.
        AACDecoderAndPlay1();

        // audioTrack2 exists only in crossfade mode, so later uses of it in the fade and speed
        // code check isCrossfade first.
        if (isCrossfade) {
            AACDecoderAndPlay2();
        }

        // Both pipelines start at the pitch held in Global and at the sample rate of the last
        // opened file.
        soundTouch1 = new SoundTouch(0, 2, mSampleRate, 2, 1, Global.getInstance().pitch);
        soundTouch2 = new SoundTouch(1, 2, mSampleRate, 2, 1, Global.getInstance().pitch);

        // Needs the AudioTracks created just above.
        changePlayBackValue(Global.getInstance().playback);


        // Pipeline-1 loaders are started here only when the section is not rearranged; otherwise
        // this method starts no loader.
        if (isSectionRearranged == false) {
            // Made before any track's thread runs: each of them counts into these.
            marraychunkNonPitch1 = new short[bufferValue][];
            soundTouch1.clearBuffer();
            arrWrittenOffset1 = new int[bufferValue];

            for (int i = 0; i < strSongs.length; i++) {
                // pass(i) copies the loop index into the Runnable's field before the thread
                // starts, giving each thread its own file number. The loop variable itself keeps
                // changing, so it cannot be captured.
                Thread nonCrossfadePlayerThread = new Thread(new Runnable() {
                    int n;

                    @Override
                    public void run() {

                        loadPlayer1(n);
                    }

                    public Runnable pass(int i) {
                        this.n = i;
                        return this;
                    }
                }.pass(i));
                nonCrossfadePlayerThread.start();
            }
        }


        // The progress bar is shown through a cast chosen by isDeviceTablet; a Context of the
        // other type would throw ClassCastException.
        shouldPlay = false;
        if (Global.getInstance().isDeviceTablet) {
            ((PlayTabletActivity) cntx).showProgressBar();
        }else {
            ((PlayActivity) cntx).showProgressBar();
        }

        // After a fixed 3000 ms on the main thread, the bar is hidden and shouldPlay is set;
        // nothing here checks how far the loaders have got.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                shouldPlay = true;
                if (Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) cntx).hideProgressBar();
                }else {
                    ((PlayActivity) cntx).hideProgressBar();
                }
            }
        }, 3000);

    }

    /**
     * Toggles playback. While playing, it starts the default fade-out, which stops everything when
     * the gain reaches 0. Otherwise it marks isPlaying and runs the matching play loop on a new
     * thread.
     */
    public void onPlayPause(boolean isStart) {
        if (isPlaying) {
            btnFadeOutClicked();
        } else {
            isPlaying = true;
            Thread playerThread = new Thread(new Runnable() {
                int n;
                @Override
                public void run() {
                    if (isCrossfade) {
                        // true means a start from the beginning, or from jumpTimerA, with no
                        // fade-in.
                        playAudioTrackNew1(true);
                    } else {
                        playAudioTrackNonCrossfade();
                    }
                }
            });
            playerThread.start();
        }
    }

    /* FADEOUT FUNCTIONS */
    public void btnFadeOutClicked() {
        // Uses Global's default fade time, in the seconds unit that fadeOutPlayers expects.
        fadeOutPlayers(Global.DEFAULT_FADEOUT_TIMING);
    }

    public void btnFadeOutClicked(final int time) {
        // If a fade is already running, clearing the flag lets its next step restore full volume
        // and end. The new fade is posted 200 ms later, longer than the 100 ms step interval, so
        // the old fade's next step sees the cleared flag first.
        if (boolFadeOut) {
            boolFadeOut = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeOutPlayers(time);
                }
            }, 200);

        } else {
            fadeOutPlayers(time);
        }
    }

	/* CROSSFADING PART */

    public long switchTimer = Global.INFINITE_TIME;
    long switchTimerOld;
    /**
     * Song time in ms where the next section starts. The idle pipeline's extractors are seeked
     * here, and the play loops start their sample count from it.
     */
    long startTimer = 0;
    /**
     * Selects the current pipeline: getCurrentTime reads this pipeline's clock, and the switch
     * logic flips it.
     */
    boolean isPlayerAPlaying = true;
    /**
     * Set once the idle pipeline has been launched, so it is launched only once per switch.
     */
    boolean startedCrossfading = false;
    /**
     * Runs a polling thread for one switch. When the current clock reaches switchTimer, it starts
     * the idle pipeline's play loop, which fades in. Once the clock reaches switchTimer plus
     * ValueSubtract, it flips isPlayerAPlaying, stops every file of the old pipeline and exits.
     * With switchTimer at 59000, the second pipeline starts at 59000 ms and the swap happens at
     * 60000 ms.
     */
    public void startCheckPos() {
        Thread chckPosThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    float pos = getCurrentTime();
					/* Start the other player once the switch point is reached */
                    if (pos >= switchTimer && !startedCrossfading) {
                        switchTimerOld = switchTimer;
						/* Start a new track */
                        if (isPlayerAPlaying) {
                            Thread playerAThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    playAudioTrackNew2();
                                }
                            });
                            playerAThread.start();
                        } else {
                            Thread playerBThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    playAudioTrackNew1(false);
                                }
                            });
                            playerBThread.start();
                        }
                        startedCrossfading = true;
                        Log.d("wbt1", "startedCrossfading");

                        try {
                            // The 980 ms pause is just under ValueSubtract, so the thread wakes
                            // shortly before the swap condition can become true.
                            Thread.sleep(980);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (pos >= switchTimer + ValueSubtract && startedCrossfading) {


                        // Flipped before the stop threads run, so each of them reads the new value
                        // and stops the pipeline that was playing.
                        isPlayerAPlaying = !isPlayerAPlaying;

                        for (int i = 0; i < strSongs.length; i++) {
                            Thread stopPlayerThread = new Thread(new Runnable() {
                                int n;

                                @Override
                                public void run() {
                                    if (isPlayerAPlaying) {
                                        stopPlayer2(n);
                                    } else {
                                        stopPlayer(n);
                                    }
                                }

                                public Runnable pass(int i) {
                                    this.n = i;
                                    return this;
                                }
                            }.pass(i));
                            stopPlayerThread.start();
                        }

                        if (isLoop) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // changeStartTimer adds ADJUSTED_DELAY_STARTTIMER and
                                    // subtracts ValueSubtract, so this argument gives back the
                                    // same startTimer: with startTimer at 20000 it passes 21000
                                    // minus the delay and gets 20000 again. Because
                                    // isPlayerAPlaying was just flipped, it reseeks the pipeline
                                    // that has just stopped.
                                    changeStartTimer(startTimer + ValueSubtract-Global.ADJUSTED_DELAY_STARTTIMER);
                                }
                            }, 100);                        }

                        // Without looping, the switch is disabled so the new pipeline plays on;
                        // with looping, repeatToogle flips on each pass.
                        if (!isLoop) {
                            switchTimer = Global.INFINITE_TIME;
                        } else {
                            repeatToogle=!repeatToogle;
                        }

                        // With both isLoop and isRepeat set, the two flips cancel, so repeatToogle
                        // changes only when exactly one of them is set.
                        if (isRepeat) {
                            repeatToogle=!repeatToogle;
                        }

                        // Both guards are cleared, so the next time a play loop passes its switch
                        // point it can post a new check thread.
                        startedCrossfading = false;
                        startCrossfading = false;

                        // Ends this thread; the next switch is watched by a new thread posted from
                        // a play loop.
                        break;
                    }
                }
            }
        });
        chckPosThread.start();
    }

    /* END OF CROSSFADING PART */

    Integer latency;

    /**
     * Seeks pipeline 1 to p ms and restarts its loaders, in either mode. Setting the EOS flags
     * first makes the running loaders and the pipeline-1 crossfade play loop leave their loops.
     * After 100 ms, each file's thread clears its flags and calls loadPlayer1, which flushes the
     * codec and starts a fresh ring.
     */
    public void changeStartTimerFirstPlayer(double p) {
        if (isCrossfade) {
            startTimer = (long) (p);
            for (int i = 0; i < strSongs.length; i++) {
                arrEosReceived1[i] = true;
                arrEosReceivedForAudioTrack1[i] = true;
                // MediaExtractor takes microseconds, hence the factor of 1000; a closest-sync seek
                // can land on a frame near the target rather than exactly on it.
                arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                Thread syncChangeTimerThread = new Thread(new Runnable() {
                    int n;

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        arrEosReceived1[n] = false;
                        arrEosReceivedForAudioTrack1[n] = false;

                        // Only the thread for file 0 resets the shared merged ring, SoundTouch and
                        // slot counters, so this happens once per restart.
                        if (n == 0) {
                            marraychunkNonPitch1 = new short[bufferValue][];
                            soundTouch1.clearBuffer();
                            arrWrittenOffset1 = new int[bufferValue];
                        }

                        loadPlayer1(n);
                    }

                    public Runnable pass(int i) {
                        this.n = i;
                        return this;
                    }
                }.pass(i));
                syncChangeTimerThread.start();
            }
        } else {
            startTimer = (long) (p);
            for (int i = 0; i < strSongs.length; i++) {
                arrEosReceived1[i] = true;
                arrEosReceivedForAudioTrack1[i] = true;
                arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                Thread syncChangeTimerThread = new Thread(new Runnable() {
                    int n;

                    @Override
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
                            soundTouch1.clearBuffer();
                            arrWrittenOffset1 = new int[bufferValue];
                        }

                        loadPlayer1(n);
                    }

                    public Runnable pass(int i) {
                        this.n = i;
                        return this;
                    }
                }.pass(i));
                syncChangeTimerThread.start();
            }
        }
    }

    /**
     * Seeks the idle pipeline to the next section start and restarts its loaders, in the same way
     * as changeStartTimerFirstPlayer. The idle pipeline is pipeline 2 while A plays and pipeline 1
     * otherwise.
     */
    public void changeStartTimer(double p) {

        if (isCrossfade) {
            // In crossfade mode, the section start is shifted by ADJUSTED_DELAY_STARTTIMER and
            // moved ValueSubtract earlier, so p at 30000 gives 29000 plus the delay.
            startTimer = (long) (p + Global.ADJUSTED_DELAY_STARTTIMER - ValueSubtract);
            for (int i = 0; i < strSongs.length; i++) {

                if (isPlayerAPlayingNow()) {
                    arrEosReceived2[i] = true;
                    arrEosReceivedForAudioTrack2[i] = true;
                    arrmMediaExtractor2[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    Thread syncChangeTimerThread = new Thread(new Runnable() {
                        int n;

                        @Override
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
                                soundTouch2.clearBuffer();
                                arrWrittenOffset2 = new int[bufferValue];
                            }

                            loadPlayer2(n);
                        }

                        public Runnable pass(int i) {
                            this.n = i;
                            return this;
                        }
                    }.pass(i));
                    syncChangeTimerThread.start();
                }else{
                    arrEosReceived1[i] = true;
                    arrEosReceivedForAudioTrack1[i] = true;
                    arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    Thread syncChangeTimerThread = new Thread(new Runnable() {
                        int n;

                        @Override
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
                                soundTouch1.clearBuffer();
                                arrWrittenOffset1 = new int[bufferValue];
                            }

                            loadPlayer1(n);
                        }

                        public Runnable pass(int i) {
                            this.n = i;
                            return this;
                        }
                    }.pass(i));
                    syncChangeTimerThread.start();
                }

            }
        } else {
            // Without crossfade, the seek goes to p exactly.
            startTimer = (long) (p);
            for (int i = 0; i < strSongs.length; i++) {

                if (isPlayerAPlayingNow()) {
                    arrEosReceived2[i] = true;
                    arrEosReceivedForAudioTrack2[i] = true;
                    arrmMediaExtractor2[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    Thread syncChangeTimerThread = new Thread(new Runnable() {
                        int n;

                        @Override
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
                                soundTouch2.clearBuffer();
                                arrWrittenOffset2 = new int[bufferValue];
                            }

                            loadPlayer2(n);
                        }

                        public Runnable pass(int i) {
                            this.n = i;
                            return this;
                        }
                    }.pass(i));
                    syncChangeTimerThread.start();
                }else{
                    arrEosReceived1[i] = true;
                    arrEosReceivedForAudioTrack1[i] = true;
                    arrmMediaExtractor1[i].seekTo(startTimer * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    Thread syncChangeTimerThread = new Thread(new Runnable() {
                        int n;

                        @Override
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
                                soundTouch1.clearBuffer();
                                arrWrittenOffset1 = new int[bufferValue];
                            }

                            loadPlayer1(n);
                        }

                        public Runnable pass(int i) {
                            this.n = i;
                            return this;
                        }
                    }.pass(i));
                    syncChangeTimerThread.start();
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

    public void setIsRepeat(boolean p)
    {
        isRepeat=p;
    }

    public void setIsLoop(boolean p) {
        isLoop=p;
    }

    /**
     * Sets the next switch point from a section end given in ms. With crossfade, the switch comes
     * 1000 ms earlier so the ramps finish at sltimer: 60000 gives a switchTimer of 59000. The play
     * loops' own switch points sit 25 ms later, at 59025 here.
     */
    public void changeSwitchTimer(double sltimer) {
        if (isCrossfade) {
            switchTimer = (long) (sltimer - 1000);
        }else{
            switchTimer = (long) (sltimer);
        }
        switchTimerLocal1 = switchTimer+25;
        switchTimerLocal2 = switchTimer+25;
        Log.d("wbt1", "switch timer change "+String.valueOf(sltimer));
        isFirstPlayerSwitchTime = isPlayerAPlaying;
    }

    /**
     * Per-pipeline switch points in song ms used by the play loops. Past this point, a crossfade
     * loop ramps down and posts startCheckPos, while the non-crossfade loop cuts over at it.
     */
    long switchTimerLocal1,switchTimerLocal2;
    /**
     * Volatile because play loops on other threads poll it to know when to stop.
     */
    volatile boolean isPlaying;
    /**
     * Without crossfade, only audioTrack1 is written, so its clock is used whichever pipeline
     * feeds it.
     */
    public float getCurrentTime() {
        if (isCrossfade) {
            if (isPlayerAPlaying) {
                return getCurrentTimeA();
            } else {
                return getCurrentTimeB();
            }
        }else{
            return getCurrentTimeA();
        }
    }

    /**
     * framePosition is in frames, so multiplying by 1000 and dividing by the sample rate gives ms:
     * 88200 frames at 44100 Hz is 2000 ms, plus jumpTimerA.
     */
    public float getCurrentTimeA() {
        AudioTimestamp timestamp = new AudioTimestamp();
        audioTrack1.getTimestamp(timestamp);
        return timestamp.framePosition*1000/mSampleRate+jumpTimerA;
    }

    /**
     * Same conversion for audioTrack2, using jumpTimerB.
     */
    public float getCurrentTimeB() {
        AudioTimestamp timestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(timestamp);
        return timestamp.framePosition*1000/mSampleRate+jumpTimerB;
    }

    public boolean isPlayerAPlayingNow() {
        return isPlayerAPlaying;
    }

    public void cancelFadeoutClicked() {
        cancelFade();
    }

    /**
     * The running fade sees the cleared flag at its next 100 ms step, sets full volume and stops.
     */
    public void cancelFade() {
        boolFadeOut=false;
    }

    /* NON PITCH BEGIN*/
    public void loadPlayer1(final int num) {
        // These legacy buffer arrays are refreshed when the codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = arrmMediaCodec1[num].getInputBuffers();
        ByteBuffer[] codecOutputBuffers = arrmMediaCodec1[num].getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // A new ring per call drops any chunks left from before a seek; mergeAudio1 reads this
        // array through marraychunk1.
        short[][] marraychunkTemp = new short[bufferValue][];
        marraychunk1[num] = marraychunkTemp;

        // Zeroed together with the codec flush, so throttling starts fresh after a seek.
        arrWrittenbytes1[num] = 0;
        // Flush discards input and output still inside the codec, so decoding resumes from the
        // extractor's current position.
        arrmMediaCodec1[num].flush();

        int count1 = 0;
        while (true) {
            // Checked first, so stopPlayer, a fade-out or a reseek can end this thread between
            // buffers.
            if (arrEosReceived1[num]) {
                break;
            }


            // Wait while this decoder is too far ahead of playback
            if (arrWrittenbytes1[num]-writtenbytes1>=audioTrackBuffsize*bufferMultiplier) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }


            // Feeds at most one compressed sample per pass; a negative index only means no input
            // buffer was free within 1 ms.
            int inputBufIndex = arrmMediaCodec1[num].dequeueInputBuffer(TIMEOUT_US);
            if (inputBufIndex >= 0) {
                                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                int sampleSize = arrmMediaExtractor1[num].readSampleData(dstBuf, 0);

                // readSampleData returns a negative size once the extractor has no more samples,
                // so an empty buffer flagged as end-of-stream is queued instead.
                if (sampleSize < 0) {
                    arrmMediaCodec1[num].queueInputBuffer(inputBufIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    arrmMediaCodec1[num].queueInputBuffer(inputBufIndex, 0, sampleSize,
                            arrmMediaExtractor1[num].getSampleTime(), 0);
                    // advance moves the extractor to the next sample only after this one has been
                    // queued.
                    arrmMediaExtractor1[num].advance();
                }
            }

            // Drains at most one output buffer per pass; the negative INFO codes are handled
            // below, and any other value is a buffer index.
            int outputBufIndex = arrmMediaCodec1[num].dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    codecOutputBuffers = arrmMediaCodec1[num].getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The decoder's reported output sample rate is applied to audioTrack1 as its
                    // playback rate.
                    MediaFormat format = arrmMediaCodec1[num].getOutputFormat();
                    // handle format change
                    audioTrack1.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // no output available yet
                    break;
                default:
                    ShortBuffer sbuf = codecOutputBuffers[outputBufIndex].asShortBuffer();

                    // Two bytes per 16-bit sample, so bufferInfo.size bytes give size/2 shorts.
                    short[] dervchunk = new short[bufferInfo.size / 2];
                    sbuf.get(dervchunk);
                    sbuf.clear();
                    // Counted as a full audioTrackBuffsize whatever the chunk's real size, to
                    // match the play loop's per-chunk count.
                    arrWrittenbytes1[num] += audioTrackBuffsize;

                    // Stored before entering the lock, so a merge run by another loader under the
                    // same lock sees it.
                    marraychunkTemp[count1] = dervchunk;


                    // With three files, the counter for a slot goes 1, 2, 3. The loader that makes
                    // it 3 runs mergeAudio1 and resets it to 0 while still holding the lock, so
                    // each slot is merged once per fill.
                    synchronized (lock) {

                        arrWrittenOffset1[count1]++;

                        if (arrWrittenOffset1[count1] == strSongs.length) {
                            mergeAudio1(count1);
                            arrWrittenOffset1[count1] = 0;
                        }
                    }


                    count1++;
                    // Wraps at bufferValue, so slot 999 is followed by slot 0.
                    if (count1 == bufferValue) count1 = 0;

                    // The output buffer goes back to the codec only after its data has been
                    // copied.
                    arrmMediaCodec1[num].releaseOutputBuffer(outputBufIndex, false);
                    break;

            }


            // End of stream reached, stop decoding
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Marks the file as finished, which also makes a later pass of this method stop at
                // once until the flag is cleared.
                arrEosReceived1[num] = true;
                break;
            }
        }

    }
    /**
     * Mixes slot offsetArray of every pipeline-1 file. Each sample is summed over the files,
     * scaled by volume and mute, into one sum for pitched files and one for the rest. The pitched
     * sum goes to soundTouch1 as bytes, and the other is stored in marraychunkNonPitch1 for the
     * play loop. Files with no chunk in the slot are skipped; a chunk shorter than 2048 samples
     * raises ArrayIndexOutOfBoundsException, which ends the merge without storing anything for the
     * slot.
     */
    public void mergeAudio1(int offsetArray)
    {


        try {
            byte result[] = new byte[audioTrackBuffsize];

            short[] normalbytes = new short[audioTrackBuffsize / 2];
            float sample1, sample1First;

            // Iterates over 2048 interleaved samples for a 4096-byte chunk, left and right
            // alternating.
            for (int ix = 0; ix < audioTrackBuffsize / 2; ix = ix + 1) {

                sample1First = 0;
                sample1 = 0;

                for (int numi = 0; numi < marraychunk1.length; numi++) {

                    short[][] array = marraychunk1[numi];

                    short[] tempArray = array[offsetArray];
                    if (tempArray == null) {
                        continue;
                    }
                    if (!strSongsPitch[numi].equals("false")) {
                        // With volume 0.5 and mute 1, a sample of 10000 adds 5000; with mute 0 it
                        // adds nothing.
                        sample1 += (tempArray[ix] * volume[numi] * mute[numi]);
                    }else {
                        sample1First += (tempArray[ix] * volume[numi] * mute[numi]);
                    }
                }


                // Both sums are clamped to plus or minus 32767: two pitched files at 20000 each
                // give 40000, which is stored as 32767.
                if (sample1 > Short.MAX_VALUE) {
                    sample1 = Short.MAX_VALUE;
                }

                if (sample1 < -Short.MAX_VALUE) {
                    sample1 = -Short.MAX_VALUE;

                }

                // Low byte first, giving 16-bit little-endian bytes: -2 becomes 0xFE followed by
                // 0xFF.
                result[ix * 2] = (byte) ((short) sample1 & 0xff);
                result[ix * 2 + 1] = (byte) (((short) sample1 >> 8) & 0xff);


                // NonPitchh
                if (sample1First > Short.MAX_VALUE) {
                    sample1First = Short.MAX_VALUE;
                }
                if (sample1First < -Short.MAX_VALUE) {
                    sample1First = -Short.MAX_VALUE;

                }

                normalbytes[ix] = (short) sample1First;
            }


            // The non-pitched mix goes to the same slot index, which the play loop reads in step
            // with the SoundTouch output.
            marraychunkNonPitch1[offsetArray] = normalbytes;
            // The pitched mix enters SoundTouch here, and the play loop takes processed bytes out
            // with getBytes.
            soundTouch1.putBytes(result);
            // Clearing the slot in every file's ring frees the chunks and leaves the slot empty
            // for the next lap.
            for (int i = 0,j=marraychunk1.length; i < j; i++) {
                marraychunk1[i][offsetArray] = null;
            }
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());

            return;
        }
    }

    /**
     * Performs the same mix as mergeAudio1 for pipeline 2, feeding soundTouch2 and
     * marraychunkNonPitch2.
     */
    public void mergeAudio2(int offsetArray)
    {

        try {
            byte result[] = new byte[audioTrackBuffsize];

            short[] normalbytes = new short[audioTrackBuffsize / 2];
            float sample1, sample1First;

            for (int ix = 0; ix < audioTrackBuffsize / 2; ix = ix + 1) {

                sample1First = 0;
                sample1 = 0;

                for (int numi = 0; numi < marraychunk2.length; numi++) {


                    short[][] array = marraychunk2[numi];

                    short[] tempArray = array[offsetArray];
                    if (tempArray == null) {
                        continue;
                    }
                    if (!strSongsPitch[numi].equals("false")) {
                        sample1 += (tempArray[ix] * volume[numi] * mute[numi]);
                    }else {
                        sample1First += (tempArray[ix] * volume[numi] * mute[numi]);
                    }
                }


                if (sample1 > Short.MAX_VALUE) {
                    sample1 = Short.MAX_VALUE;
                }

                if (sample1 < -Short.MAX_VALUE) {
                    sample1 = -Short.MAX_VALUE;

                }

                result[ix * 2] = (byte) ((short) sample1 & 0xff);
                result[ix * 2 + 1] = (byte) (((short) sample1 >> 8) & 0xff);


                // NonPitchh
                if (sample1First > Short.MAX_VALUE) {
                    sample1First = Short.MAX_VALUE;
                }
                if (sample1First < -Short.MAX_VALUE) {
                    sample1First = -Short.MAX_VALUE;

                }

                normalbytes[ix] = (short) sample1First;
            }


            marraychunkNonPitch2[offsetArray] = normalbytes;
            soundTouch2.putBytes(result);
            for (int i = 0,j=marraychunk2.length; i < j; i++) {
                marraychunk2[i][offsetArray] = null;
            }
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            System.out.println("Error " + e.getMessage());

            return;
        }
    }


    /**
     * Plays without fades through audioTrack1 alone, taking chunks from whichever pipeline
     * isPlayerAPlaying selects. count tracks song position in 16-bit samples. When it reaches
     * switchTimerLocal1, the loop writes only up to that point, stops the old pipeline's files and
     * continues from the other pipeline at startTimer. It runs until isPlaying is cleared.
     */
    public void playAudioTrackNonCrossfade() {

        audioTrack1.play();



        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;
            }
        }

        // count is in interleaved samples, mSampleRate*2/1000 of them per ms: 88.2 at 44100 Hz, so
        // 10 s is 882000.
        double count = 0;
        int count1 = 0;
        boolean switched = false;
        while (true) {

            // On stop, both pipelines' write counts and SoundTouch buffers are reset before the
            // loop is left.
            if (!isPlaying) {
                writtenbytes1 = 0;
                writtenbytes2 = 0;

                soundTouch1.clearBuffer();
                soundTouch2.clearBuffer();
                break;
            }

            if (isPlayerAPlaying) {

                byte result[] = new byte[audioTrackBuffsize];
                short[] normalbytes = new short[audioTrackBuffsize / 2];
                float sample1;


                // A null slot means no non-pitched data has been stored for it yet, so only the
                // SoundTouch output is played.
                short[] tempArray = marraychunkNonPitch1[count1];

                soundTouch1.getBytes(result);

                // Samples left before the switch point, rounded down to an even count so the cut
                // falls between stereo frames. A switch point of 10000 ms at 44100 Hz is sample
                // 882000, so with count at 881000 the cut comes at 1000. Only a value from 0 to
                // 2047 can stop the loop within this chunk.
                int sampleNum = (int) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - count) / 2 * 2;
                for (int ix = 0; ix < result.length / 2; ix = ix + 1) {

                    if (sampleNum == ix) {

                        switched = true;
                        break;
                    }

                    sample1 = 0;
                    // signed 16-bit little-endian sample
                    int i = (short) ((result[ix * 2 + 1] << 8) | (result[ix * 2] & 0xff));
                    sample1 += i;

                    // Non-pitched samples are added after SoundTouch, so they bypass the pitch
                    // change.
                    if (tempArray != null) {
                        sample1 += tempArray[ix];
                    }

                    //NonPitchh
                    if (sample1 > Short.MAX_VALUE) {
                        sample1 = Short.MAX_VALUE;
                    }

                    if (sample1 < -Short.MAX_VALUE) {
                        sample1 = -Short.MAX_VALUE;
                    }
                    normalbytes[ix] = (short) sample1;


                }
                count+=audioTrackBuffsize/2;

                if (switched) {
                    // Only the samples before the switch point are written; the rest of this chunk
                    // is dropped.
                    audioTrack1.write(normalbytes, 0, sampleNum);
                } else {
                    audioTrack1.write(normalbytes, 0, normalbytes.length);
                }


                // Raises the count the loaders throttle against, letting them decode further
                // ahead.
                writtenbytes1 += audioTrackBuffsize;
                // Emptying the slot lets mergeAudio1 fill it again on the next lap.
                marraychunkNonPitch1[count1] = null;

                count1++;
                if (count1 == bufferValue) {
                    count1 = 0;
                }

                if (switched) {
                    // The other pipeline was seeked to startTimer, so the count restarts there:
                    // startTimer at 20000 and 44100 Hz gives 1764000.
                    count = (startTimer * (mSampleRate * 2 / 1000.0));
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    // Maps audioTrack1's frame clock to song time from now on: after 45000 ms of
                    // frames with startTimer at 20000, jumpTimerA is -25000 and the clock reads
                    // 20000.
                    jumpTimerA = startTimer-(timestamp.framePosition*1000/mSampleRate);
                    if (isLoop) {
                        // isPlayerAPlaying was flipped above, so changeStartTimer reseeks the
                        // pipeline that has just stopped, ready for the next loop pass.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);
                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle=!repeatToogle;
                    }

                    if (isRepeat) {
                        repeatToogle=!repeatToogle;
                    }

                    // The old pipeline's written count and SoundTouch content are cleared before
                    // it is reseeked.
                    writtenbytes1 = 0;
                    soundTouch1.clearBuffer();

                    // Sets the old pipeline's EOS flags, so its loaders exit.
                    for (int i = 0, j = strSongs.length; i < j; i++) {
                        stopPlayer(i);
                    }

                    switched = false;
                    // Restarts at slot 0, where the other pipeline's loaders began storing after
                    // their restart.
                    count1 = 0;


                }

            }else{

                // Pipeline-2 branch: the same steps with soundTouch2 and marraychunkNonPitch2,
                // still writing to audioTrack1 and timing with switchTimerLocal1 and jumpTimerA.
                byte result[] = new byte[audioTrackBuffsize];
                short[] normalbytes = new short[audioTrackBuffsize / 2];
                float sample1;


                short[] tempArray = marraychunkNonPitch2[count1];

                soundTouch2.getBytes(result);

                int sampleNum = (int) ((switchTimerLocal1) * (mSampleRate * 2 / 1000.0) - count) / 2 * 2;
                for (int ix = 0; ix < result.length / 2; ix = ix + 1) {

                    if (sampleNum == ix) {

                        switched = true;
                        break;
                    }

                    sample1 = 0;
                    // signed 16-bit little-endian sample
                    int i = (short) ((result[ix * 2 + 1] << 8) | (result[ix * 2] & 0xff));
                    sample1 += i;

                    if (tempArray != null) {
                        sample1 += tempArray[ix];
                    }

                    //NonPitchh
                    if (sample1 > Short.MAX_VALUE) {
                        sample1 = Short.MAX_VALUE;
                    }

                    if (sample1 < -Short.MAX_VALUE) {
                        sample1 = -Short.MAX_VALUE;
                    }
                    normalbytes[ix] = (short) sample1;


                }
                count+=audioTrackBuffsize/2;

                if (switched) {
                    audioTrack1.write(normalbytes, 0, sampleNum);
                } else {
                    audioTrack1.write(normalbytes, 0, normalbytes.length);
                }


                writtenbytes2 += audioTrackBuffsize;
                marraychunkNonPitch2[count1] = null;

                count1++;
                if (count1 == bufferValue) {
                    count1 = 0;
                }

                if (switched) {
                    count = (startTimer * (mSampleRate * 2 / 1000.0));
                    isPlayerAPlaying = !isPlayerAPlaying;

                    AudioTimestamp timestamp = new AudioTimestamp();
                    audioTrack1.getTimestamp(timestamp);
                    jumpTimerA = startTimer-(timestamp.framePosition*1000/mSampleRate);
                    if (isLoop) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeStartTimer(startTimer);
                            }
                        }, 100);
                    }

                    if (!isLoop) {
                        switchTimerLocal1 = Global.INFINITE_TIME;
                    } else {
                        repeatToogle=!repeatToogle;
                    }

                    if (isRepeat) {
                        repeatToogle=!repeatToogle;
                    }

                    writtenbytes2 = 0;
                    soundTouch2.clearBuffer();

                    for (int i = 0, j = strSongs.length; i < j; i++) {
                        stopPlayer2(i);
                    }

                    switched = false;
                    count1 = 0;
                }

            }
        }
    }

    /**
     * Set when a play loop posts startCheckPos, so it is posted only once per switch;
     * startCheckPos clears it after the swap.
     */
    boolean startCrossfading=false;
    /**
     * Plays pipeline 1 into audioTrack1 with a gain ramp. Started with true, it begins at full
     * gain; started with false by startCheckPos, it maps its clock to startTimer and ramps up from
     * 0 over 1000 ms. Past switchTimerLocal1 it ramps down and posts startCheckPos once, and 1100
     * ms after that point it writes the last partial chunk and returns.
     */
    public void playAudioTrackNew1(Boolean fromStartpoint) {

        if (fromStartpoint) {
            if (isSectionRearranged == false) {
                jumpTimerA = 0;
            }
        }
        else{
            AudioTimestamp timestamp = new AudioTimestamp();
            audioTrack1.getTimestamp(timestamp);
            // Maps audioTrack1's frame clock to startTimer from this point, as in the
            // non-crossfade switch.
            jumpTimerA = startTimer-(timestamp.framePosition*1000/mSampleRate);
        }


        audioTrack1.play();

        if (isNextClicked) {
            isNextClicked = false;
        } else {
            if (!isLoop) {
                switchTimerLocal1 = Global.INFINITE_TIME;

            }
        }

        double count = 0;
        if (fromStartpoint) {
            if (isSectionRearranged == false) {
                count = 0;
            }else{
                // A rearranged section starts counting from jumpTimerA: 5000 ms at 44100 Hz gives
                // 441000 samples.
                count = jumpTimerA * (mSampleRate * 2 / 1000.0) * 1;
            }
        }else{
            count = (startTimer * (mSampleRate * 2 / 1000.0)) * 1;
        }

        // startCount marks where this run began and is the zero point for the fade-in.
        double startCount = count;
        int count1 = 0;
        // grayVal is the gain applied to each mixed sample: 1 for a start from the beginning and 0
        // for an incoming pipeline.
        float grayVal = 0;
        if (fromStartpoint) {
            grayVal = 1;
        } else {
            grayVal = 0;
        }

        boolean switched = false;
        while (true) {

            // Only file 0's flag is checked, so stopPlayer(0), a reseek or stopPlayers ends the
            // loop, as does isPlaying turning false.
            if(arrEosReceivedForAudioTrack1[0] || !isPlaying)
            {
                break;
            }

            /* Mixes the pitched and non-pitched PCM of one buffer and writes it to the AudioTrack */
            byte result[] = new byte[audioTrackBuffsize];
            short[] normalbytes = new short[audioTrackBuffsize / 2];
            float sample1, sample1First;


            short[] tempArray = marraychunkNonPitch1[count1];
            soundTouch1.getBytes(result);


            if (!fromStartpoint) {
                // Fade-in: 250 ms after startCount the gain is 0.25. Beyond 1000 ms the value from
                // the last update stays in place.
                if ((count / (mSampleRate * 2 / 1000.0) - startCount / (mSampleRate * 2 / 1000.0)) < 1000) {
                    grayVal = (float) ((count/ (mSampleRate * 2 / 1000.0) - startCount / (mSampleRate * 2 / 1000.0)) / 1000);
                }
            }

            // Fade-out: with switchTimerLocal1 at 59025, the gain is 0.5 at 59525 ms and 0 at
            // 60025 ms.
            if (count / (mSampleRate * 2 / 1000.0) > switchTimerLocal1) {
                grayVal = (float)(1-(count/ (mSampleRate * 2 / 1000.0) - switchTimerLocal1) / 1000);
                if(!startCrossfading)
                {
                    // startCheckPos is posted to the main thread once, guarded by
                    // startCrossfading; it starts the other pipeline when the clock reaches
                    // switchTimer.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }


            // The cut point is ValueSubtract plus 100 ms after switchTimerLocal1, 1100 ms in all,
            // computed in samples as in the non-crossfade loop.
            int sampleNum = (int) ((switchTimerLocal1+ValueSubtract+100) * (mSampleRate * 2 / 1000.0) - count) / 2 * 2;
            for (int ix = 0; ix < result.length / 2; ix = ix + 1) {

                if (sampleNum == ix)
                {
                        /* Break point for second player after crossfading */
                    switched = true;
                    break;
                }

                sample1First = 0;
                sample1 = 0;
                // signed 16-bit little-endian sample
                int i = (short) ((result[ix * 2 + 1] << 8) | (result[ix * 2] & 0xff));

                sample1First += i;
                if (tempArray != null) {
                    sample1First += tempArray[ix];
                }
                // The gain applies to the combined pitched and non-pitched sample.
                sample1 = (sample1First * grayVal);

                //NonPitchh
                if (sample1 > Short.MAX_VALUE) {
                    sample1 = Short.MAX_VALUE;
                }
                if (sample1 < -Short.MAX_VALUE) {
                    sample1 = -Short.MAX_VALUE;
                }

                normalbytes[ix] = (short) sample1;
            }
            // result.length/2 is 2048, the same step as in the non-crossfade loop.
            count+=result.length / 2;

            if (switched) {
                audioTrack1.write(normalbytes, 0, sampleNum);
                // Leaves right after the partial chunk; the other pipeline has been playing since
                // the switch.
                break;
            } else {
                audioTrack1.write(normalbytes, 0, normalbytes.length);
            }

            writtenbytes1 += audioTrackBuffsize;

            marraychunkNonPitch1[count1] = null;

            count1++;
            if (count1 == bufferValue) {
                count1 = 0;
            }
		}

        // Reset on exit, so throttling and SoundTouch start empty for this pipeline's next run.
        writtenbytes1 = 0;
        soundTouch1.clearBuffer();
    }

    /**
     * Plays pipeline 2 into audioTrack2 as the incoming side of a crossfade. It always starts at
     * startTimer with a 1000 ms fade-in, then fades out and hands back at switchTimerLocal2 in the
     * same way playAudioTrackNew1 does at its own point.
     */
    public void playAudioTrackNew2() {

        AudioTimestamp timestamp = new AudioTimestamp();
        audioTrack2.getTimestamp(timestamp);
        // jumpTimerB maps audioTrack2's frames to song time, starting at startTimer.
        jumpTimerB = startTimer-(timestamp.framePosition*1000/mSampleRate);

        audioTrack2.play();


		// Without looping, pipeline 2 never reaches a switch point and plays until stopped.
		if (!isLoop) {
			switchTimerLocal2 = Global.INFINITE_TIME;
		}

        double count = 0;
        count = (startTimer * (mSampleRate * 2 / 1000.0)) * 1;
        double startCount = count;
        int count1 = 0;
        float grayVal = 0;

        boolean switched = false;

        while (true) {

            // Only file 0's flag is checked, as in playAudioTrackNew1.
            if(arrEosReceivedForAudioTrack2[0] || !isPlaying)
            {
                break;
            }

            byte result[] = new byte[audioTrackBuffsize];
            short[] normalbytes = new short[audioTrackBuffsize / 2];
            float sample1, sample1First;

            short[] tempArray = marraychunkNonPitch2[count1];


            soundTouch2.getBytes(result);

            // Fade-in from startCount, so the gain is 0.5 after 500 ms.
            if ((count / (mSampleRate * 2 / 1000.0) - startCount / (mSampleRate * 2 / 1000.0)) < 1000) {
                grayVal = (float) ((count / (mSampleRate * 2 / 1000.0) - startCount / (mSampleRate * 2 / 1000.0)) / 1000);
            }

            if (count / (mSampleRate * 2 / 1000.0) > switchTimerLocal2) {
                grayVal = (float) (1 - (count / (mSampleRate * 2 / 1000.0) - switchTimerLocal2) / 1000);

                if (!startCrossfading) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startCheckPos();
                        }
                    });
                    startCrossfading = true;
                }
            }

            // Same 1100 ms cut after switchTimerLocal2 as pipeline 1 uses.
            int sampleNum = (int) ((switchTimerLocal2+ValueSubtract+100) * (mSampleRate * 2 / 1000.0) - count) / 2 * 2;
            for (int ix = 0; ix < result.length / 2; ix = ix + 1) {

                if (sampleNum == ix) {
                    /* Break point for second player after crossfading */
                    switched = true;
                    break;
                }


                sample1First = 0;
                sample1 = 0;
                // signed 16-bit little-endian sample
                int i = (short) ((result[ix * 2 + 1] << 8) | (result[ix * 2] & 0xff));

                sample1First += i;

                if (tempArray != null) {

                    sample1First += tempArray[ix];
                }


                sample1 = (sample1First * grayVal);

                //NonPitchh
                if (sample1 > Short.MAX_VALUE) {
                    sample1 = Short.MAX_VALUE;
                }
                if (sample1 < -Short.MAX_VALUE) {
                    sample1 = -Short.MAX_VALUE;
                }
                normalbytes[ix] = (short) sample1;
            }
            count+=result.length / 2;

            if (switched) {
                audioTrack2.write(normalbytes, 0, sampleNum);
                break;
            } else {
                audioTrack2.write(normalbytes, 0, normalbytes.length);
            }

            writtenbytes2 += audioTrackBuffsize;

            marraychunkNonPitch2[count1] = null;

            count1++;
            if (count1 == bufferValue) {
                count1 = 0;
            }
		}

        writtenbytes2 = 0;
        soundTouch2.clearBuffer();
    }

    /**
     * Decodes one file of pipeline 2 in the same way as loadPlayer1, using writtenbytes2 for
     * throttling and lock2 around arrWrittenOffset2 and mergeAudio2.
     */
    public void loadPlayer2(final int num) {
        ByteBuffer[] codecInputBuffers = arrmMediaCodec2[num].getInputBuffers();
        ByteBuffer[] codecOutputBuffers = arrmMediaCodec2[num].getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        short[][] marraychunkTemp = new short[bufferValue][];
        marraychunk2[num] = marraychunkTemp;

        arrWrittenbytes2[num] = 0;
        arrmMediaCodec2[num].flush();

        int count1=0;
        while (true) {
            if (arrEosReceived2[num]) {
                break;
            }


            // Wait while this decoder is too far ahead of playback
            if (arrWrittenbytes2[num]-writtenbytes2>=audioTrackBuffsize*bufferMultiplier) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }


            int inputBufIndex = arrmMediaCodec2[num].dequeueInputBuffer(TIMEOUT_US);
            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                int sampleSize = arrmMediaExtractor2[num].readSampleData(dstBuf, 0);

                if (sampleSize < 0) {
                    arrmMediaCodec2[num].queueInputBuffer(inputBufIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    arrmMediaCodec2[num].queueInputBuffer(inputBufIndex, 0, sampleSize,
                            arrmMediaExtractor2[num].getSampleTime(), 0);
                    arrmMediaExtractor2[num].advance();
                }
            }

            int outputBufIndex = arrmMediaCodec2[num].dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    codecOutputBuffers = arrmMediaCodec2[num].getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // audioTrack2 exists only in crossfade mode, hence the check before its rate
                    // is set.
                    MediaFormat format = arrmMediaCodec2[num].getOutputFormat();
                    // handle format change
                    if (isCrossfade) {
                        audioTrack2.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // no output available yet
                    break;
                default:
                    ShortBuffer sbuf = codecOutputBuffers[outputBufIndex].asShortBuffer();

                    short[] dervchunk = new short[bufferInfo.size / 2];
                    sbuf.get(dervchunk);
                    sbuf.clear();
                    arrWrittenbytes2[num] += audioTrackBuffsize;
                    marraychunkTemp[count1] = dervchunk;

                    // The last pipeline-2 loader to fill a slot merges it and resets its counter
                    // while holding lock2.
                    synchronized (lock2 ) {

                        arrWrittenOffset2[count1]++;

                        if (arrWrittenOffset2[count1] == strSongs.length) {
                            mergeAudio2(count1);
                            arrWrittenOffset2[count1] = 0;
                        }
                    }

                    count1++;
                    if (count1 == bufferValue) count1 = 0;

                    arrmMediaCodec2[num].releaseOutputBuffer(outputBufIndex, false);
                    break;

            }


            // End of stream reached, stop decoding
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                arrEosReceived2[num] = true;
                break;
            }
        }

    }

    /**
     * Opens file num of the song folder into a new MediaExtractor and AAC decoder for pipeline 1,
     * and clears its EOS flags. On an I/O error while opening the file, or on a sample rate
     * missing from the AAC table, it returns early and the file's decoder and extractor stay null.
     */
    public void startDecoding1(final int num) {

            arrEosReceived1[num] = false;
            arrEosReceivedForAudioTrack1[num] = false;
            MediaExtractor sound1 = new MediaExtractor();


            FileInputStream fis1 = null;
            FileDescriptor fd1 = null;
        File audioFile1 = null;

            try {
            // The path is Global's selectedSongPath plus the file name from strSongs.
            audioFile1 = new File(Global.getInstance().selectedSongPath + "/" + strSongs[num]);
            fis1 = new FileInputStream(audioFile1);
            fd1 = fis1.getFD();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                sound1.setDataSource(fd1);
                fis1.close(); // the extractor keeps its own copy of the descriptor

            } catch (IOException e) {
                e.printStackTrace();
            }

        // Only file 0 supplies the song duration; Long.parseLong throws if the metadata has no
        // duration.
        if (num==0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(cntx, Uri.fromFile(audioFile1));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(time);
            retriever.release();
        }
            int mInputChannels = 0;
            ByteBuffer csd0;
            long durationUs;
            // The first track whose MIME type starts with "audio/" is selected, and its rate and
            // channel count build the decoder format.
            for (int q = 0; q < sound1.getTrackCount(); q++) {
                MediaFormat format = sound1.getTrackFormat(q);

                String mime = format.getString(MediaFormat.KEY_MIME);
                durationUs = format.getLong(MediaFormat.KEY_DURATION);

                if (mime.startsWith("audio/")) {
                    sound1.selectTrack(q);

                    csd0 = format.getByteBuffer("csd-0");

                    for (int j = 0; j < csd0.capacity(); j++) {
                    }

                    // mSampleRate is shared, so the last file opened sets the rate used by the
                    // AudioTracks and SoundTouch.
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mInputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    break;
                }
            }

            // 2 is the AAC LC audio object type.
            int mAacProfile = 2;

            MediaFormat format = makeAACCodecSpecificData(mAacProfile, mSampleRate, mInputChannels);
            if (format == null)
                return;

            MediaCodec mediaDecode = null;
            try {
                // The decoder is created for "audio/mp4a-latm" whatever the file's MIME type.
                mediaDecode = MediaCodec.createDecoderByType("audio/mp4a-latm");
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaDecode.configure(format, null, null, 0);

            if (mediaDecode == null) {
                return;
            }

            // Started decoders are kept in the arrays; loadPlayer1 flushes one before using it.
            mediaDecode.start();

            arrmMediaCodec1[num] = mediaDecode;
            arrmMediaExtractor1[num] = sound1;
    }

    /**
     * Does the same as startDecoding1 for pipeline 2, without reading the duration.
     */
    public void startDecoding2(final int num) {

        {

            arrEosReceived2[num] = false;
            arrEosReceivedForAudioTrack2[num] = false;
            MediaExtractor sound1 = new MediaExtractor();


            FileInputStream fis1 = null;
            FileDescriptor fd1 = null;
            try {
                File audioFile1 = new File(Global.getInstance().selectedSongPath + "/" + strSongs[num]);
                fis1 = new FileInputStream(audioFile1);
                fd1 = fis1.getFD();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                sound1.setDataSource(fd1);
                fis1.close(); // the extractor keeps its own copy of the descriptor

            } catch (IOException e) {
                e.printStackTrace();
            }

            int mInputChannels = 0;
            ByteBuffer csd0;
            for (int q = 0; q < sound1.getTrackCount(); q++) {
                MediaFormat format = sound1.getTrackFormat(q);

                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("audio/")) {
                    sound1.selectTrack(q);

                    csd0 = format.getByteBuffer("csd-0");

                    for (int j = 0; j < csd0.capacity(); j++) {
                    }

                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mInputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    break;
                }
            }

            int mAacProfile = 2;

            MediaFormat format = makeAACCodecSpecificData(mAacProfile, mSampleRate, mInputChannels);
            if (format == null)
                return;

            MediaCodec mediaDecode = null;
            try {
                mediaDecode = MediaCodec.createDecoderByType("audio/mp4a-latm");
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaDecode.configure(format, null, null, 0);

            if (mediaDecode == null) {
                return;
            }

            mediaDecode.start();

            arrmMediaCodec2[num] = mediaDecode;
            arrmMediaExtractor2[num] = sound1;

        }
    }

    /**
     * Sample rate of the most recently opened file's audio track; 0 until one is opened.
     */
    private int mSampleRate = 0;

    /**
     * Builds a decoder MediaFormat with a two-byte AAC AudioSpecificConfig as csd-0: 5 bits of
     * object type, 4 bits of sampling-frequency index and 4 bits of channel count, followed by
     * three zero bits. Returns null when the rate has no index in the table.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        // The standard AAC sampling-frequency index table: the position in the array is the index
        // written into csd-0, so 44100 is index 4.
        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100,
                32000, 24000, 22050, 16000, 12000,
                11025, 8000, 7350
        };

        // Search the Sampling Frequencies
        int sampleIndex = -1;
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // First byte: the object type in the top 5 bits and the high 3 bits of the index; for
        // profile 2 and index 4 this is 16 OR 2, which is 0x12.
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        // Second byte: the lowest index bit at the top and the channel count in the next 4 bits;
        // index 4 with 2 channels gives 0x10, so 44100 Hz stereo AAC LC is 0x12 0x10.
        csd.put((byte) (((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        // flip sets the limit to 2 and the position to 0, so both bytes are read.
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0

        for (int k = 0; k < csd.capacity(); ++k) {
        }

        return format;
    }

    /**
     * Replaces audioTrack1 with a stereo 16-bit streaming track at mSampleRate and sets the chunk
     * size; mSampleRate must already have been set by the decoder setup.
     */
    public void AACDecoderAndPlay1() {

        AudioTrack.getMinBufferSize(
                mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (audioTrack1 != null) audioTrack1.release();
        // The buffer size equals the sample rate in bytes, 44100 at 44100 Hz, which holds about
        // 250 ms of stereo 16-bit audio at 176400 bytes per second.
        audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mSampleRate / 4 * 4, // whole 4-byte frames
                AudioTrack.MODE_STREAM);

        // 4096 bytes per chunk is 1024 stereo frames, about 23 ms at 44100 Hz.
        audioTrackBuffsize = 4096;
    }

    /**
     * Replaces audioTrack2 in the same way; it is called only in crossfade mode and leaves
     * audioTrackBuffsize unchanged.
     */
    public void AACDecoderAndPlay2() {

        AudioTrack.getMinBufferSize(
                mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (audioTrack2 != null) audioTrack2.release();
        audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mSampleRate / 4 * 4, // whole 4-byte frames
                AudioTrack.MODE_STREAM);
    }


    public float getDuration()
    {
        return timeInMillisec;
    }

    /**
     * Takes effect during mixing, which runs as files are decoded. Loaders can be up to 50 chunks
     * ahead, about 1.16 s at 44100 Hz, so a change is heard only after the audio already mixed has
     * played.
     */
    public void setVolume(int num, float level) {
        volume[num] = level;
    }

    /**
     * Stops playback and every loader of both pipelines, disables switching, and resets the fade
     * and clock state. With restart set, loadPlayers runs 500 ms later with isOncePlayed set, so
     * volume and mute are kept, and the Activity's rearranged section is reset.
     */
    public void stopPlayers(boolean restart) {
        isPlaying = false;

        switchTimer = Global.INFINITE_TIME;
        for (int i = 0, j = strSongs.length; i < j; i++) {
            stopPlayer(i);
            stopPlayer2(i);
        }

        boolFadeOut = false;
        fadeVolume = 1;
        jumpTimerA=0;
        jumpTimerB=0;
        isPlayerAPlaying = true;



        if (restart) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isOncePlayed = true;
                    Log.d("wbt1", "stopPlayers - loadPlayers");
                    loadPlayers();
                    if (Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) cntx).resetRearrangedSection();
                    }else {
                        ((PlayActivity) cntx).resetRearrangedSection();
                    }
                }
            }, 500);
        }
    }

    /**
     * Lowers the tracks' volume every 100 ms by 1/(time*10), reaching 0 after time seconds: time 5
     * gives a step of 0.02 and 50 steps. At 0 it clears isPlaying and stops every file of both
     * pipelines. If boolFadeOut is cleared first, the next step restores volume 1 and ends the
     * fade.
     */
    public void fadeOutPlayers(final int time) {
        boolFadeOut = true;
        fadeVolume = 1;
        // Bound to the calling thread's Looper, which then runs each fade step.
        final Handler fadeHandler = new Handler();
        fadeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (boolFadeOut) {
                    if (fadeVolume > 0) {
                        audioTrack1.setVolume(fadeVolume);
                        if(isCrossfade) {
                            audioTrack2.setVolume(fadeVolume);
                        }
                        fadeVolume = (float) (fadeVolume - 1 / (time * 10.0));
                        Log.d("VOL1", String.valueOf(fadeVolume));
                        fadeHandler.postDelayed(this, 100);
                    } else {
                        isPlaying = false;
                        for (int b = 0; b < strSongs.length; b++) {
                            stopPlayer(b);
                            stopPlayer2(b);
                        }
                    }
                } else {
                    audioTrack1.setVolume(1);
                    if(isCrossfade) {
                        audioTrack2.setVolume(1);
                    }
                }
            }
        }, 100);
    }

    /* SOUNDS PLAY */

    public void stopPlayer(int j) {
        arrEosReceivedForAudioTrack1[j] = true;
        arrEosReceived1[j] = true;
    }

    /**
     * Does the same for pipeline 2, where j 0 also ends playAudioTrackNew2.
     */
    public void stopPlayer2(int j) {
        arrEosReceivedForAudioTrack2[j] = true;
        arrEosReceived2[j] = true;
    }

    /**
     * mute is multiplied into each sample, so 0 silences file num and 1 restores it, starting from
     * the next mixed chunk.
     */
    public void setMuteForIndex(int num,int mutei) {
        mute[num] = mutei;
    }

    public void setVolumeForAll(float level) {

        for (int i = 0; i < strSongs.length; i++) {
            volume[i] = level;
        }
    }

    public void setMuteForAll(int muti) {

        for (int i = 0; i < strSongs.length; i++) {
            mute[i] = muti;
        }
    }

    public void setVolumeForIndex(int num,float level) {
        volume[num] = level;
    }

    /**
     * Changes the playback speed of the AudioTrack, or both tracks in crossfade mode, on API 23
     * and above; older versions leave the speed unchanged.
     */
    public void changePlayBackValue(float value)
    {
        float finalVal = value;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioTrack1.setPlaybackParams(audioTrack1.getPlaybackParams().setSpeed(finalVal));
            if(isCrossfade){
                audioTrack2.setPlaybackParams(audioTrack2.getPlaybackParams().setSpeed(finalVal));
            }
        }
    }
    /**
     * Pitch shift in semitones for both SoundTouch objects; files marked "false" in strSongsPitch
     * are not affected, because they bypass SoundTouch.
     */
    public void setPitch(int val){

        soundTouch1.setPitchSemi(val);
        soundTouch2.setPitchSemi(val);
    }

    /**
     * Only logs when the object is collected; it releases nothing.
     */
    @Override
    protected void finalize()
    {
        Log.d("wbt1","finalize");
    }
}
