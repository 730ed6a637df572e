package com.obtavel.android.sdk.internal.mediastream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An audio decoder for receiving and decoding audio streams.
 */
public class AudioDecoder extends Thread {

    // Decoder properties
    private Status status = Status.STOPPED;
    private LinkedBlockingQueue<ByteBuffer> bufferQueue;
    public MediaCodec decoder;
    private AudioTrack audioTrack;

    /**
     * The audio decoder initializer.
     * @param format The media format to decode.
     * @param buffers The queue of frames to decode.
     */
    public AudioDecoder (MediaFormat format, LinkedBlockingQueue<ByteBuffer> buffers) {

        // Set properties
        bufferQueue = buffers;

        try {

            // Initialize audio track
            int minBufferSize = AudioTrack.getMinBufferSize(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            // Start status
            status = Status.RUNNING;

            // Initialize the decoder
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

            // Start the decoder
            decoder.configure(format, null, null, 0);
            decoder.start();

            // Start audio playback
            audioTrack.play();

            // Start the thread
            start();
        }
        catch(Exception e) {
            // Exception
            status = Status.KILLED;
        }
    }

    /**
     * The audio decoder runLoop.
     */
    @Override
    public void run() {

        // Decoder properties
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Start run loop
        while (status == Status.RUNNING) {

            try {

                // Feed the decoder
                int inputBufferIndex = decoder.dequeueInputBuffer(100);
                if (inputBufferIndex >= 0) {

                    // Get next frame (will block until there is one available or kill() interrupts)
                    ByteBuffer frame = bufferQueue.take();

                    // Decode frame
                    ((Buffer) decoder.getInputBuffers()[inputBufferIndex]).clear();
                    decoder.getInputBuffers()[inputBufferIndex].put(frame);
                    decoder.queueInputBuffer(inputBufferIndex, 0, frame.array().length, 0, 0);
                }

                // Render decoded frames
                int outputBufferIndex = decoder.dequeueOutputBuffer(info, 100);
                if (outputBufferIndex >= 0) {

                    // Get rendering buffer
                    byte[] outData = new byte[info.size];
                    decoder.getOutputBuffers()[outputBufferIndex].get(outData);
                    decoder.releaseOutputBuffer(outputBufferIndex, false);

                    // Render frame
                    audioTrack.write(outData, 0, outData.length);
                }
            }
            catch(Exception e) {

                // Kill decoder
                status = Status.KILLED;
            }
        }

        // Stop decoder
        try { decoder.stop(); } catch(Exception e) { }

        // Flush decoder
        try { decoder.flush(); } catch(Exception e) { }

        // Release decoder
        try { decoder.release(); } catch(Exception e) { }

        // Stop audio playback
        try { audioTrack.stop(); } catch(Exception e) { }

        // Release audio track
        try { audioTrack.release(); } catch(Exception e) { }

    }

    /**
     * Get the audio decoder status.
     * @return The audio decoder status.
     */
    public Status getStatus () {
        return status;
    }

    /**
     * Kill the audio decoder.
     */
    public void kill () {
        status = Status.KILLED;
        interrupt();
    }

    /**
     * Audio decoder statuses.
     */
    public enum Status {

        /**
         * Audio decoder is stopped.
         */
        STOPPED,

        /**
         * Audio decoder is running.
         */
        RUNNING,

        /**
         * Audio decoder is killed.
         */
        KILLED
    }
}
