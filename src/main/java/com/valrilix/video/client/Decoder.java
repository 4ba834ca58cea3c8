/*
 * A daemon thread decodes video from the shared state's stream, scales it by quality and copies
 * RGBA pixels into a native buffer guarded by lock, incrementing sequence for each published
 * frame. Its target time follows the audio playhead when one is published and the shared position
 * otherwise, so video waits for or drops frames to match audio. A video or quality change ends the
 * grabber session, while a new revision or drift over 1.5 s seeks within it.
 */
package com.valrilix.video.client;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.lwjgl.system.MemoryUtil;

final class Decoder implements AutoCloseable {
    record Desired(String url, String video, boolean ready, boolean play, double position,
                   double speed, int fps, String quality, long revision, long at) {
        /**
         * Same extrapolation as the audio state: position plus elapsed time times speed while
         * playing, never below zero.
         */
        double now() { return Math.max(0, position + (play ? (System.nanoTime() - at) / 1e9 * speed : 0)); }
    }
    final Object lock = new Object();
    /**
     * pixels, width, height and sequence change only inside synchronized blocks on lock.
     */
    ByteBuffer pixels; int width, height; long sequence; volatile boolean healthy;
    private volatile Desired desired; private volatile boolean closed; private volatile RangeStream stream;
    private final Thread thread; private final AudioDecoder audio;
    Decoder(AudioDecoder audio) { this.audio = audio; thread = new Thread(this::run, "QiwiVideo-decode"); thread.setDaemon(true); thread.start(); }
    void update(JsonObject j) {
        var position = j.get("position").getAsDouble();
        var speed = j.get("speed").getAsDouble();
        var fps = j.get("fps").getAsInt();
        if (!Double.isFinite(position) || position < 0 || position > 21_600 || !Double.isFinite(speed) || speed < .25 || speed > 2) return;
        // fps is clamped to 1..60.
        desired = new Desired(j.get("url").getAsString(), j.get("video").getAsString(), j.get("ready").getAsBoolean(),
                j.get("play").getAsBoolean(), position, speed, Math.max(1, Math.min(60, fps)),
                j.get("quality").getAsString(), j.get("revision").getAsLong(), System.nanoTime());
    }
    private double target() { var sound = audio.playhead(); return Double.isFinite(sound) ? sound : desired.now(); }
    private void run() {
        while (!closed) {
            // Waits in 100 ms steps until a ready state exists.
            var d = desired; if (d == null || !d.ready) { sleep(100); continue; }
            try (var rangeStream = new RangeStream(d.url); var g = new FFmpegFrameGrabber(rangeStream, 1)) {
                avutil.av_log_set_level(avutil.AV_LOG_ERROR); stream = rangeStream; g.setFormat("matroska");
                // Decode threads are processors minus two, kept between 1 and 6; 8 cores give 6, 2
                // cores give 1.
                g.setPixelFormat(avutil.AV_PIX_FMT_RGBA); g.setVideoOption("threads", Integer.toString(Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 2))));
                g.setOption("probesize", "2097152");
                g.start();
                // Cap the longer side by quality; never upscale.
                var max = switch (d.quality) { case "low" -> 854; case "medium" -> 1280; default -> 1920; };
                // scale is at most 1; a 3840×2160 source at medium gives 1280/3840, so 1280×720,
                // with each side at least 2.
                var scale = Math.min(1, (double) max / Math.max(g.getImageWidth(), g.getImageHeight()));
                var w = Math.max(2, (int) Math.round(g.getImageWidth() * scale));
                var h = Math.max(2, (int) Math.round(g.getImageHeight() * scale));
                g.setImageWidth(w); g.setImageHeight(h);
                // rev -1 forces a seek on the first pass; lastPublished -100 lets the first frame
                // through.
                long rev = -1; boolean pausedFrame = false; double lastPublished = -100;
                while (!closed) {
                    var now = desired;
                    if (now == null || !now.video.equals(d.video) || !now.quality.equals(d.quality)) break;
                    var pos = target();
                    if (rev != now.revision || Math.abs(g.getTimestamp() / 1e6 - pos) > 1.5) {
                        g.setVideoTimestamp((long) (pos * 1e6)); rev = now.revision; pausedFrame = false; lastPublished = -100;
                    }
                    // While paused, one published frame is enough; the loop then only polls.
                    if (!now.play && pausedFrame) { sleep(40); continue; }
                    var f = g.grabImage(); if (f == null) { sleep(100); continue; }
                    var ts = f.timestamp / 1e6;
                    // Audio is master; never publish a future frame ahead of the real presentation clock.
                    while (!closed && desired != null && desired.revision == rev && desired.play && ts > target() + .015) sleep(3);
                    if (closed) break;
                    // While playing, frames over 150 ms late or closer than one frame interval of
                    // content to the last are dropped; speed 1 at 30 fps needs a gap of about
                    // 0.0313 s.
                    if (desired == null || desired.revision != rev || now.play && (ts < target() - .15 || ts - lastPublished < now.speed / now.fps - .002)) continue;
                    var src = (ByteBuffer) f.image[0];
                    synchronized (lock) {
                        var length = w * h * 4;
                        // The buffer is reallocated only when the frame's byte count changes; the size is
                        // set always, since 854×480 and 480×854 share one.
                        if (pixels == null || pixels.capacity() != length) { if (pixels != null) MemoryUtil.memFree(pixels); pixels = MemoryUtil.memAlloc(length); }
                        width = w; height = h;
                        var from = MemoryUtil.memAddress(src); var to = MemoryUtil.memAddress(pixels);
                        // With padded strides, rows are copied one at a time.
                        if (f.imageStride == w * 4) MemoryUtil.memCopy(from, to, length);
                        else for (int row = 0; row < h; row++) MemoryUtil.memCopy(from + (long) row * f.imageStride, to + (long) row * w * 4, w * 4);
                        sequence++; healthy = true; lastPublished = ts; pausedFrame = true;
                    }
                }
            } catch (Throwable t) {
                // healthy stays false until a frame is published after the retry.
                healthy = false;
                if (!closed) { QiwiVideoClient.LOG.warn("Video decoder retry: {}", t.getClass().getSimpleName() + ": " + t.getMessage()); sleep(3000); }
            } finally { stream = null; }
        }
        // Native memory is freed only after the loop ends, under lock.
        synchronized (lock) { if (pixels != null) { MemoryUtil.memFree(pixels); pixels = null; } }
    }
    private void sleep(long ms) { LockSupport.parkNanos(ms * 1_000_000); Thread.interrupted(); }
    /**
     * Closing the stream unblocks a pending read; the interrupt ends any wait.
     */
    @Override public void close() { closed = true; healthy = false; var s = stream; if (s != null) s.close(); thread.interrupt(); }
}
