/*
 * Decodes a stream of video buffers onto a Surface on a thread of its own. The constructor
 * creates, configures and starts a MediaCodec for the format's MIME type and then starts the
 * thread. run moves one queued buffer into each free codec input slot and renders each ready
 * output buffer until kill or an exception moves the status away from RUNNING, then stops and
 * releases the codec. The buffer queue is filled elsewhere and only read here.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecoder extends Thread {

    public enum Status {
        STOPPED,
        RUNNING,
        KILLED
    }

    /**
     * Stays null when createDecoderByType throws; callers can reach the codec directly through
     * this field.
     */
    public MediaCodec decoder;

    private Status status = Status.STOPPED;
    private LinkedBlockingQueue<ByteBuffer> bufferQueue;

    public VideoDecoder(MediaFormat format, Surface surface, LinkedBlockingQueue<ByteBuffer> bufferQueue) {

        this.bufferQueue = bufferQueue;

        try {

            // Set before the thread starts so the run loop sees RUNNING on its first check; any
            // failure below leaves the status KILLED and the thread is never started.
            this.status = Status.RUNNING;
            this.decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            this.decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            this.decoder.configure(format, surface, null, 0);
            this.decoder.start();

            this.start();

        } catch (Exception exception) {
            this.status = Status.KILLED;
        }
    }

    public void run() {

        ByteBuffer inputBuffer;

        MediaCodec.BufferInfo mediaCodecInfo;
        int inputBufferIndex, outputBufferIndex;

        mediaCodecInfo = new MediaCodec.BufferInfo();

        while (this.status == Status.RUNNING) {

            try {

                // MediaCodec timeouts are in microseconds, so this wait and the output wait below
                // each last at most 100 microseconds.
                inputBufferIndex = this.decoder.dequeueInputBuffer(100);
                if (inputBufferIndex >= 0) {

                    // Blocks until the queue holds a buffer; kill() interrupts the wait, which
                    // ends the loop.
                    inputBuffer = this.bufferQueue.take();
                    this.decoder.getInputBuffers()[inputBufferIndex].clear();
                    this.decoder.getInputBuffers()[inputBufferIndex].put(inputBuffer);
                    this.decoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.array().length, 0, 0);
                }

                outputBufferIndex = this.decoder.dequeueOutputBuffer(mediaCodecInfo, 100);
                if (outputBufferIndex >= 0)
                    this.decoder.releaseOutputBuffer(outputBufferIndex, true);

            } catch (Exception exception) {
                this.status = Status.KILLED;
            }
        }

        // Each teardown call has its own try, so an exception in one still lets the later ones,
        // including release, run.
        try {
            this.decoder.stop();
        } catch (Exception exception) {
        }

        try {
            this.decoder.flush();
        } catch (Exception exception) {
        }

        try {
            this.decoder.release();
        } catch (Exception exception) {
        }
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Sets the flag and interrupts a wait for a buffer. The thread tears the codec down after its
     * current loop pass.
     */
    public void kill() {
        this.status = Status.KILLED;
        this.interrupt();
    }

    public MediaFormat getFormat() {

        MediaFormat format = null;

        try {
            format = this.decoder.getOutputFormat();
        } catch (Exception exception) {
        }

        return format;
    }

}
