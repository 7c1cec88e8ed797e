/*
 * Plays several audio files at once, one per entry of the shared song list, each with its own
 * MediaExtractor, AAC MediaCodec and streaming AudioTrack at the same array index. Construction
 * sets up every extractor and decoder, then creates each AudioTrack on a background thread.
 * onPlayPause toggles isPlaying and, per track, either raises its stop flag or clears it and runs
 * the playNow decode loop on a new thread. setPosition seeks under each extractor's lock, which
 * playNow also holds while reading, and stopPlayers releases everything.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PlayerLyrics {
    /**
     * Each dequeue call waits at most 1000 microseconds, so an idle loop in playNow soon rechecks
     * its stop flags.
     */
    private static final int TIMEOUT_US = 1000;
    /**
     * Overwritten by each startDecoding call, only to carry the track's rate into
     * makeAACCodecSpecificData.
     */
    private int mSampleRate = 0;
    private MediaExtractor[] arrmMediaExtractor;
    private MediaCodec[] arrmMediaCodec;
    private AudioTrack[] arrmAudioTrack;
    long timeInMillisec = 0;
    /**
     * Per-track stop flag: pausePlayer sets it, resumePlayer and startDecoding clear it, and the
     * playNow loop for that index exits once it is true.
     */
    boolean[] arrEosReceived;
    /**
     * Volatile so the per-track decode threads see a pause made on another thread at their next
     * loop check.
     */
    volatile boolean isPlaying;
    Activity cntx;

    public PlayerLyrics(Activity activity) {
        cntx = activity;
        loadPlayers();
    }

    /**
     * Every extractor and codec is built on the calling thread before any worker thread reads
     * them. The anonymous Runnable stores its index through pass, which returns the same object so
     * it can go straight to Thread.
     */
    public void loadPlayers() {
        arrmMediaExtractor = new MediaExtractor[Global.getInstance().strSongs.length];
        arrmAudioTrack = new AudioTrack[Global.getInstance().strSongs.length];
        arrmMediaCodec = new MediaCodec[Global.getInstance().strSongs.length];
        arrEosReceived = new boolean[Global.getInstance().strSongs.length];
        for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
            startDecoding(i);

        }
        for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
            final int finalI = i;
            new Thread(new Runnable() {
                int index;

                @Override
                public void run() {
                    AACDecoderAndPlay(index);
                }

                public Runnable pass(int i) {
                    index = i;
                    return this;
                }
            }.pass(finalI)).start();


        }
    }

    /**
     * The direction comes from isPlaying alone. Pausing only raises each track's stop flag, so a
     * running playNow loop ends at its next check; resuming runs playNow on the new thread, one
     * thread per track.
     */
    public void onPlayPause(boolean isCorrectionMode) {
        if (isPlaying) {
            isPlaying = false;
            for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
                final int finalI = i;
                new Thread(new Runnable() {
                    int index;

                    @Override
                    public void run() {
                        pausePlayer(index);
                    }

                    public Runnable pass(int i) {
                        index = i;
                        return this;
                    }
                }.pass(finalI)).start();
            }
        } else {
            isPlaying = true;
            for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
                final int finalI = i;
                new Thread(new Runnable() {
                    int index;

                    @Override
                    public void run() {
                        // The flag must be cleared first, or the loop condition in playNow would
                        // end it at once.
                        resumePlayer(index);
                        playNow(index);
                    }

                    public Runnable pass(int i) {
                        index = i;
                        return this;
                    }
                }.pass(finalI)).start();
            }
        }
    }

    /**
     * pos is in milliseconds: 2500 becomes 2,500,000 µs for seekTo, landing on the nearest sync
     * sample. While playing, tracks are paused, seeked, and after 100 ms a second onPlayPause on
     * the main thread resumes them, since isPlaying is false by then.
     */
    public void setPosition(double pos) {
        if (isPlaying) {
            onPlayPause(true);
            for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
                // The lock keeps the seek from falling between a readSampleData and advance pair
                // in a running playNow loop.
                synchronized (arrmMediaExtractor[i]) {
                    arrmMediaExtractor[i].seekTo((long) (pos * 1000), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPlayPause(true);
                }
            }, 100);
        } else {
            for (int i = 0; i < Global.getInstance().strSongs.length; i++) {
                synchronized (arrmMediaExtractor[i]) {
                    arrmMediaExtractor[i].seekTo((long) (pos * 1000), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
            }
        }
    }

    /**
     * The first track stands for all: its microsecond sample time is divided by 1000 in integer
     * arithmetic, so 1,234,567 µs reads as 1234 ms.
     */
    public float getCurrentTime() {
        return arrmMediaExtractor[0].getSampleTime() / 1000;
    }

    /**
     * Flushing first drops what the codec held from before a pause or seek, so decoding restarts
     * at the extractor's position. Each pass queues at most one compressed sample and takes at
     * most one decoded buffer for the AudioTrack.
     */
    public void playNow(int index) {


        ByteBuffer[] codecInputBuffers = arrmMediaCodec[index].getInputBuffers();
        ByteBuffer[] codecOutputBuffers = arrmMediaCodec[index].getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        arrmMediaCodec[index].flush();
        // runs until the track is paused or the stream ends
        while (!arrEosReceived[index] && isPlaying) {
            try {
                // try to feed some data
                int inputBufIndex = arrmMediaCodec[index].dequeueInputBuffer(TIMEOUT_US);
                // no free input buffer: only drain the output below
                if (inputBufIndex >= 0) synchronized (arrmMediaExtractor[index]) {
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = arrmMediaExtractor[index].readSampleData(inputBuffer, 0);
                    // A negative size means no samples remain; the empty buffer with the
                    // end-of-stream flag makes the codec emit its remaining output and flag its
                    // last buffer.
                    if (sampleSize < 0) {
                        Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");

                        arrmMediaCodec[index].queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        arrmMediaCodec[index].queueInputBuffer(inputBufIndex, 0, sampleSize,
                                arrmMediaExtractor[index].getSampleTime(), 0);
                        arrmMediaExtractor[index].advance();
                    }
                }

                // try to consume some data
                int outputBufIndex = arrmMediaCodec[index].dequeueOutputBuffer(info, TIMEOUT_US);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                        codecOutputBuffers = arrmMediaCodec[index].getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat outFormat = arrmMediaCodec[index].getOutputFormat();
                        Log.d("DecodeActivity", "New format " + outFormat);
                        // The AudioTrack's playback rate follows the rate the decoder reports.
                        arrmAudioTrack[index].setPlaybackRate(outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        // A non-negative value is an output buffer index; the PCM bytes are copied
                        // out so the codec buffer can be released right away.
                        ByteBuffer outBuffer = codecOutputBuffers[outputBufIndex];
                        Log.v("DecodeActivity", "We can't use this buffer but render it due to the API limit, " + outBuffer);
                        byte[] chunk = new byte[info.size];
                        outBuffer.position(info.offset);
                        outBuffer.get(chunk);
                        outBuffer.clear();

                        // In stream mode this write blocks until the track has room, pacing the
                        // loop to playback speed.
                        arrmAudioTrack[index].write(chunk, 0, info.size);
                        arrmMediaCodec[index].releaseOutputBuffer(outputBufIndex, false);


                        break;
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                break; // the codec is released or in error: it gives nothing more
            }
        }
    }

    /**
     * Opens strSongs[index] under selectedSongPath, selects the file's audio track and starts an
     * AAC decoder built from that track's rate and channel count. Codec and extractor are stored
     * only at the end, so an early return leaves both slots null.
     */
    public void startDecoding(int index) {
        arrEosReceived[index] = false;


        MediaExtractor extractor = new MediaExtractor();
        File file = null;
        FileDescriptor filed = null;
        FileInputStream is = null;
        try {
            file = new File(Global.getInstance().selectedSongPath + "/" + Global.getInstance().strSongs[index]);
            is = new FileInputStream(file);
            filed = is.getFD();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            extractor.setDataSource(filed);
            is.close(); // the extractor keeps its own copy of the descriptor
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the first song supplies the duration that getDuration reports.
        if (index == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(cntx, Uri.fromFile(file));
            timeInMillisec = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        int numChannels = 0;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The break keeps the first audio track as the selected one.
            if (mime.startsWith("audio/")) {
                // Log the codec-specific data.
                extractor.selectTrack(i);
                Log.d("TAG", "format : " + format);
                ByteBuffer csd0 = format.getByteBuffer("csd-0");
                for (int k = 0; k < csd0.capacity(); ++k) {
                    Log.e("TAG", "csd : " + csd0.array()[k]);
                }
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                break;
            }
        }

        MediaFormat formatAac = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                mSampleRate, numChannels);
        // Null means the sample rate is not in the AAC frequency table, so this index gets no
        // codec.
        if (formatAac == null) {
            return;
        }

        MediaCodec aacDecoder = null;

        try {
            aacDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (aacDecoder == null) {
            Log.e("DecodeActivity", "Can't find video info!");
            return;
        }
        // No surface, no crypto and flag 0, which configures a decoder.
        aacDecoder.configure(formatAac, null, null, 0);

        aacDecoder.start();
        arrmMediaCodec[index] = aacDecoder;
        arrmMediaExtractor[index] = extractor;


    }

    /**
     * Builds a two-byte MPEG-4 AudioSpecificConfig: 5 bits object type, 4 bits frequency index, 4
     * bits channel count, 3 zero bits. For LC (2), 44100 Hz (index 4), 2 channels: (2<<3)|(4>>1) =
     * 18, then ((4<<7)&0x80)|(2<<3) = 16.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelCount) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);


        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350
        };

        // Search the Sampling Frequencies
        int sampleIndex = -1;
        // The rates are distinct, so at most one entry matches.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        csd.put((byte) (((sampleIndex << 7) & 0x80) | (channelCount << 3)));
        // flip sets limit 2 and position 0 so the codec reads both bytes.
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0
        for (int k = 0; k < csd.capacity(); ++k) {
            Log.e("TAG", "csd : " + csd.array()[k]);
        }

        return format;
    }

    public void AACDecoderAndPlay(int index) {
        // This track's own rate and channels: the tracks of a song need not share them.
        MediaFormat format = arrmMediaExtractor[index].getTrackFormat(arrmMediaExtractor[index].getSampleTrackIndex());
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // A one-channel track plays as mono; any other count is set up as stereo.
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        // Starting now lets playNow's writes be heard as they arrive.
        audioTrack.play();
        arrmAudioTrack[index] = audioTrack;
    }

    public float getDuration() {
        return timeInMillisec;
    }

    /**
     * A playNow loop still running gets IllegalStateException from the released codec, which ends
     * it.
     */
    public void stopPlayers() {
        isPlaying = false;
        for (int j = 0; j < arrmAudioTrack.length; j++) {
            pausePlayer(j);
            if (arrmAudioTrack[j] != null) {
                arrmAudioTrack[j].stop();
                arrmAudioTrack[j].release();
            }
            arrmAudioTrack[j] = null;
            if (arrmMediaCodec[j] != null) arrmMediaCodec[j].release();
            if (arrmMediaExtractor[j] != null) arrmMediaExtractor[j].release();
        }
    }

    /**
     * The AudioTrack is left as it is; the loop only notices at its next check.
     */
    public void pausePlayer(int index) {
        arrEosReceived[index] = true;

    }

    public void resumePlayer(int index) {
        arrEosReceived[index] = false;
    }
}
