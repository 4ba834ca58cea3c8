/*
 * A background daemon thread turns the shared playback state, set through update and listener,
 * into distance-attenuated stereo audio on a Sink. Each session opens the stream near the shared
 * position, runs samples through a tempo and format filter, scales them by gain and writes 16-bit
 * little-endian frames, publishing a Clock that playhead extrapolates for the video side. Every
 * loop re-checks current, so a new revision, a video change, pausing, inaudible gain or close ends
 * the session, and run opens a fresh one. close sets the flag, closes the active stream and
 * interrupts the thread so waits return.
 */
package com.valrilix.video.client;

import com.google.gson.JsonObject;

import java.nio.FloatBuffer;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

final class AudioDecoder implements AutoCloseable {
    /**
     * RATE is frames per second for both decoding and output; FRAME_BYTES is one stereo frame of
     * two 16-bit samples.
     */
    static final int RATE = 48_000, FRAME_BYTES = 4;
    /**
     * The at field is the nanoTime of arrival, so now extrapolates while playing: position 10,
     * speed 1.5 and 2 s elapsed give 13, never below zero.
     */
    record Desired(String url, String video, boolean ready, boolean play, double position, double speed, int volume, int radius, long revision, long at) {
        double now() { return Math.max(0, position + (play ? (System.nanoTime() - at) / 1e9 * speed : 0)); }
    }
    /**
     * Content position heard at nanoTime at; playhead extrapolates from it.
     */
    record Clock(double position, double speed, long at) {}
    private final SinkFactory factory;
    private final Thread thread;
    private volatile Desired desired;
    /**
     * distance starts infinite, so gain is zero until listener is first called.
     */
    private volatile double distance = Double.POSITIVE_INFINITY, clientVolume = 1;
    private volatile Clock clock;
    private volatile RangeStream stream;
    private volatile boolean closed;

    /**
     * Status written by the audio thread and read elsewhere; active gates playhead.
     */
    volatile boolean active;
    volatile long outputFrames;
    volatile double drift;

    AudioDecoder() { this(Device::new); }
    AudioDecoder(SinkFactory factory) {
        this.factory = factory;
        thread = new Thread(this::run, "QiwiVideo-audio");
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Each accepted message replaces desired with one new record, so the audio thread sees a whole
     * old or whole new state.
     */
    void update(JsonObject j) {
        // Out-of-range values keep the previous state; a message without audio clears it.
        if (!j.has("audioUrl") || !j.has("hasAudio")) { desired = null; return; }
        var pos = j.get("position").getAsDouble();
        var speed = j.get("speed").getAsDouble();
        var volume = j.get("volume").getAsInt();
        var radius = j.get("audioRadius").getAsInt();
        if (!Double.isFinite(pos) || pos < 0 || pos > 21_600 || !Double.isFinite(speed) || speed < .25 || speed > 2 || radius < 1 || radius > 128 || volume < 0 || volume > 100) return;
        desired = new Desired(j.get("audioUrl").getAsString(), j.get("video").getAsString(),
                j.get("ready").getAsBoolean() && j.get("hasAudio").getAsBoolean(),
                j.get("play").getAsBoolean(), pos, speed, volume, radius, j.get("revision").getAsLong(), System.nanoTime());
    }
    /**
     * Listener volume is clamped to 0..1; distance is stored as given.
     */
    void listener(double distance, double volume) { this.distance = distance; clientVolume = Math.clamp(volume, 0, 1); }

    /**
     * Smoothstep falloff: full level up to 15% of the radius, zero at the radius and beyond;
     * distance 5, radius 10 gives x≈0.412 and a result of about 0.631.
     */
    static double attenuation(double distance, double radius) {
        var x = Math.clamp((distance / radius - .15) / .85, 0, 1);
        return 1 - x * x * (3 - 2 * x);
    }
    /**
     * Combines falloff, message volume as a percentage and listener volume; with volume 50 and the
     * example above the gain is about 0.316.
     */
    double gain() {
        var d = desired;
        return d == null ? 0 : attenuation(distance, d.radius) * d.volume / 100 * clientVolume;
    }
    /**
     * Returns NaN unless a session is active and its clock is at most 200 ms old, so a stalled
     * audio thread stops steering video.
     */
    double playhead() {
        var c = clock;
        return active && c != null && System.nanoTime() - c.at <= 200_000_000
                ? c.position + (System.nanoTime() - c.at) / 1e9 * c.speed : Double.NaN;
    }

    /**
     * A session for d stays valid only while the latest state still plays ready audio of the same
     * revision and video with gain above 1e-5, so walking out of range also ends it.
     */
    private boolean current(Desired d) {
        var n = desired;
        return !closed && n != null && n.ready && n.play && n.revision == d.revision && n.video.equals(d.video) && gain() > 1e-5;
    }

    /**
     * atempo is chained in halves until the rest is at least 0.5; speed 0.3 yields atempo=0.5 then
     * atempo=0.6, and speed 1 adds no atempo.
     */
    static String filter(double speed) {
        var s = new StringBuilder();
        while (speed < .5) { s.append("atempo=0.5,"); speed /= .5; }
        if (speed != 1) s.append("atempo=").append(speed).append(',');
        return s + "aformat=sample_fmts=flt:sample_rates=" + RATE + ":channel_layouts=stereo";
    }
    /**
     * Polls every 20 ms while idle; a failed session is logged and retried after 1.5 s, and
     * finally clears the clock so playhead reports NaN between sessions.
     */
    private void run() {
        while (!closed) {
            var d = desired;
            if (d == null || !current(d)) { active = false; clock = null; sleep(20); continue; }
            try { session(d); }
            catch (Throwable t) { if (!closed) { QiwiVideoClient.LOG.warn("Native audio retry: {}", t.getClass().getSimpleName() + ": " + t.getMessage()); sleep(1500); } }
            finally { stream = null; active = false; clock = null; }
        }
    }
    private void session(Desired d) throws Exception {
        try (var input = new RangeStream(d.url); var g = new FFmpegFrameGrabber(input, 1)) {
            // Kept so close can close the input and unblock a pending read.
            stream = input;
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
            g.setFormat("matroska");
            g.setAudioChannels(2);
            g.setSampleRate(RATE);
            g.setSampleFormat(avutil.AV_SAMPLE_FMT_FLT);
            g.setSampleMode(FrameGrabber.SampleMode.FLOAT);
            g.start();
            // Opening and probing can take a while, so the state is checked again before seeking.
            if (!current(d)) return;
            // Start slightly ahead of the shared position.
            g.setAudioTimestamp((long) ((desired.now() + .12) * 1e6));
            // The filter is set to the grabber's 48 kHz float output; filter and sink close before
            // the grabber and input.
            try (var filter = new FFmpegFrameFilter(filter(d.speed), 2); var sink = factory.open()) {
                filter.setSampleRate(RATE); filter.setSampleFormat(avutil.AV_SAMPLE_FMT_FLT); filter.start();
                var output = new Playback(d, sink);
                var eof = false;
                while (current(d)) {
                    var f = g.grabSamples();
                    // A null frame means end of stream; pushing null makes the filter release what
                    // it still holds.
                    if (f == null) { filter.push(null); eof = true; } else {
                        // base is the content time in seconds of the first decoded sample, set
                        // once and used as the origin for the published clock.
                        if (!Double.isFinite(output.base)) output.base = f.timestamp / 1e6;
                        filter.push(f);
                    }
                    Frame ready;
                    while (current(d) && (ready = filter.pullSamples()) != null) {
                        if (ready.samples == null) continue;
                        if (ready.samples.length != 1 || !(ready.samples[0] instanceof FloatBuffer samples) || ready.audioChannels != 2)
                            throw new IllegalStateException("Unexpected stereo sample format");
                        // A false result means excess drift or a stale state; returning lets run
                        // reopen at the fresh shared position.
                        if (!output.write(samples)) return;
                    }
                    if (eof) break;
                }
                // At end of stream a short tail may never have started, so start it, publish the
                // clock until the sink is within one frame of empty, then idle while the state is
                // unchanged so the ended clip is not reopened.
                if (eof && current(d)) {
                    output.start();
                    while (current(d) && sink.available() < sink.capacity() - FRAME_BYTES) { output.publish(); sleep(3); }
                    active = false; clock = null;
                    while (current(d)) sleep(20);
                }
            }
        }
    }
    /**
     * available and capacity are in bytes, played in frames.
     */
    interface Sink extends AutoCloseable { int available(); int capacity(); long played(); void start(); void write(byte[] b, int n); @Override void close(); }
    interface SinkFactory { Sink open() throws Exception; }
    static final class Device implements Sink {
        final SourceDataLine line;
        /**
         * Signed 16-bit little-endian stereo with a 100 ms buffer: 48000 × 4 / 10 = 19200 bytes.
         */
        Device() throws LineUnavailableException { var f = new AudioFormat(RATE, 16, 2, true, false); line = AudioSystem.getSourceDataLine(f); line.open(f, RATE * FRAME_BYTES / 10); }
        @Override public int available() { return line.available(); }
        @Override public int capacity() { return line.getBufferSize(); }
        @Override public long played() { return line.getLongFramePosition(); }
        @Override public void start() { line.start(); }
        /**
         * Loops until all n bytes are accepted; a non-positive count throws and ends the session.
         */
        @Override public void write(byte[] b, int n) { for (var off = 0; off < n;) { var written = line.write(b, off, n - off); if (written <= 0) throw new IllegalStateException("Audio output stopped"); off += written; } }
        /**
         * flush after stop discards unplayed audio before the line closes.
         */
        @Override public void close() { line.stop(); line.flush(); line.close(); }
    }
    private final class Playback {
        /**
         * pcm holds 960 frames, 20 ms at 48 kHz.
         */
        final Desired control; final Sink sink; final byte[] pcm = new byte[3840];
        /**
         * written counts frames fed to this sink; smoothedGain starts at zero, so every session
         * fades in.
         */
        double base = Double.NaN, smoothedGain; long written; boolean started;
        Playback(Desired d, Sink s) { control = d; sink = s; }
        void publish() {
            if (!started) return;
            // Played frames are scaled by speed because the filter compresses content time; base
            // 30, 24000 frames at speed 2 give 31 s.
            var pos = base + sink.played() / (double) RATE * control.speed;
            clock = new Clock(pos, control.speed, System.nanoTime()); active = true; drift = pos - desired.now();
        }
        /**
         * Does nothing until base is known.
         */
        void start() {
            if (started || !Double.isFinite(base)) return;
            // Hold a ready prefix until the shared playhead reaches it; samples remain ordered.
            while (current(control) && desired.now() < base) sleep(2);
            if (current(control)) { sink.start(); started = true; publish(); }
        }
        boolean write(FloatBuffer source) {
            // A duplicate keeps the filter's buffer position untouched.
            var samples = source.duplicate();
            while (samples.remaining() >= 2 && current(control)) {
                // Playback begins once 60 ms, 2880 frames, have been written.
                if (!started && written >= RATE * 60L / 1000) start();
                // Chunk size is limited by pcm, whole frames of free sink space and whole stereo
                // pairs left.
                var bytes = Math.min(pcm.length, Math.min(sink.available() / FRAME_BYTES * FRAME_BYTES, samples.remaining() / 2 * FRAME_BYTES));
                // A full sink starts playback if needed, then waits 3 ms for room.
                if (bytes == 0) { if (!started) start(); publish(); sleep(3); continue; }
                var target = gain();
                var frameCount = bytes / FRAME_BYTES;
                for (int frame = 0; frame < frameCount; frame++) {
                    // Ramp the gain gradually, a bounded step per frame.
                    smoothedGain += Math.clamp(target - smoothedGain, -200.0 / RATE, 200.0 / RATE);
                    for (int channel = 0; channel < 2; channel++) {
                        var value = samples.get();
                        // Non-finite samples become silence; the value is clamped, scaled to 16
                        // bits and stored low byte first.
                        int sample = (int) Math.round(Math.clamp(Float.isFinite(value) ? value * smoothedGain : 0, -1, 1) * 32_767);
                        var at = frame * FRAME_BYTES + channel * 2; pcm[at] = (byte) sample; pcm[at + 1] = (byte) (sample >> 8);
                    }
                }
                sink.write(pcm, bytes);
                written += frameCount; outputFrames += frameCount; publish();
                // After half a second of output, drift beyond 0.4 s ends the session so it can
                // reopen in step.
                if (started && written > RATE / 2L && Math.abs(drift) > .4) return false;
            }
            return current(control);
        }
    }
    /**
     * Parks and then clears the interrupt flag, so an interrupt from close only cuts a wait short
     * and the loops' closed checks end the thread.
     */
    private static void sleep(long ms) { LockSupport.parkNanos(ms * 1_000_000); Thread.interrupted(); }
    /**
     * Clearing clock first makes playhead return NaN at once.
     */
    @Override public void close() { closed = true; active = false; clock = null; var s = stream; if (s != null) s.close(); thread.interrupt(); }
}
