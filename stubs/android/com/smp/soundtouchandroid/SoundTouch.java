/*
 * Stand-in for SoundTouch for Android (com.smp.soundtouchandroid), native code that no registry serves.
 * Written from Player's calls: it shifts the pitch of 16-bit little-endian interleaved PCM by semitones at
 * unchanged tempo, with a two-tap delay-line (granular) shifter: every frame put in gives one frame out.
 */
package com.smp.soundtouchandroid;

public class SoundTouch {
    private static final int WINDOW = 2048; // frames a grain spans

    private final int channels;
    private final float[][] history;
    private int writePos;
    private double phase;
    private double ratio = 1;
    private byte[] output = new byte[0];
    private int outputLength;

    public SoundTouch(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi) {
        this.channels = channels;
        this.history = new float[channels][WINDOW + 2];
        setPitchSemi(pitchSemi);
    }

    public synchronized void setPitchSemi(float pitchSemi) {
        ratio = Math.pow(2, pitchSemi / 12.0);
    }

    public synchronized void putBytes(byte[] input) {
        int frameBytes = 2 * channels;
        int frames = input.length / frameBytes;
        ensureCapacity(outputLength + frames * frameBytes);
        for (int f = 0; f < frames; f++) {
            // The read taps trail the write position by a delay that drifts at (1 - ratio) per frame.
            phase = (phase + (1 - ratio) / WINDOW) % 1.0;
            if (phase < 0) phase += 1;
            for (int c = 0; c < channels; c++) {
                int at = (f * channels + c) * 2;
                float sample = (short) ((input[at] & 0xff) | (input[at + 1] << 8));
                history[c][writePos] = sample;
                float out = ratio == 1 ? sample : tap(c, phase) + tap(c, (phase + 0.5) % 1.0);
                int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out)));
                output[outputLength++] = (byte) (s & 0xff);
                output[outputLength++] = (byte) ((s >> 8) & 0xff);
            }
            writePos = (writePos + 1) % history[0].length;
        }
    }

    /** Copies up to buffer.length shifted bytes into buffer; returns how many. */
    public synchronized int getBytes(byte[] buffer) {
        int n = Math.min(buffer.length, outputLength);
        System.arraycopy(output, 0, buffer, 0, n);
        System.arraycopy(output, n, output, 0, outputLength - n);
        outputLength -= n;
        return n;
    }

    public synchronized void clearBuffer() {
        for (float[] h : history) java.util.Arrays.fill(h, 0);
        outputLength = 0;
        phase = 0;
    }

    /** One grain: the sample delayed by p * WINDOW frames (interpolated), weighted by a triangle window. */
    private float tap(int channel, double p) {
        float[] h = history[channel];
        double pos = writePos - p * WINDOW;
        if (pos < 0) pos += h.length;
        int i = (int) pos;
        double frac = pos - i;
        double value = h[i] * (1 - frac) + h[(i + 1) % h.length] * frac;
        return (float) (value * (1 - Math.abs(2 * p - 1)));
    }

    private void ensureCapacity(int size) {
        if (size > output.length) output = java.util.Arrays.copyOf(output, Math.max(size, output.length * 2));
    }
}
