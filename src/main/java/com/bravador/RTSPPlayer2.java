/*
 * Decodes an H.264 stream onto a Surface and, if asked, AAC audio into an AudioTrack, each with
 * its own MediaCodec on a background thread that the constructor starts. Callers push encoded
 * frames through setVideoData and setAudioData into bounded blocking queues. On each pass a thread
 * waits for an input buffer, copies in one queued item or queues an empty buffer when none is
 * waiting, then polls once for decoded output. The volatile isRunning flag, cleared by
 * stopRunning, ends both loops, and each thread then releases its own codec; isSeek asks the video
 * thread to flush. The state value chosen at construction selects the built-in video size, the
 * audio channel layout and whether the video loop paces itself, and fps reports the measured
 * render rate.
 */
package com.bravador;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RTSPPlayer2 {
    private Surface surface;
    /**
     * Read by both decoder loops on every pass; nothing in this class sets it back to true, so a
     * stopped instance cannot be restarted and a new one must be built.
     */
    private volatile boolean isRunning = true;
    /**
     * Created, released and nulled by the video thread, but also used by the public start, stop
     * and flush methods from the caller's thread, which is why those methods test it for null
     * first.
     */
    private MediaCodec video_decoder;
    private MediaCodec audio_decoder;
    /**
     * Mode chosen by the caller: 1 gives mono audio output, 3 gives 640x360 defaults plus frame
     * pacing, 4 gives 1280x720 defaults, other values give 1920x1080; 0 changes the timestamp of
     * empty input buffers.
     */
    private int state = 0;
    /**
     * Set by setseek and cleared by the video thread right after it flushes the decoder, so each
     * request causes one flush.
     */
    private volatile boolean isSeek = false;
    /**
     * Holds up to 10000 frames; put blocks once it is full, so a producer calling setVideoData
     * stalls until the video thread takes a frame.
     */
    BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);
    /**
     * Written into the video format as KEY_FRAME_RATE when a decoder thread builds its format;
     * this class never assigns it, so the value at that moment is whatever it held then.
     */
    int mCurrentFrameRate = 0;
    /** The current calculated frame rate of the decoded video. */
    public int fps = 0;


    /**
     * Uses built-in stream parameters picked by player_state. The threads start at once and
     * configure the codec against surface, so the Surface must be valid before this is called.
     */
    public RTSPPlayer2(Surface surface, int player_state, boolean isEnableAudio) {
        this.surface = surface;
        this.state = player_state;
        isSeek = false;
        runVideoThread();
        if (isEnableAudio) {
            runAudioThread();
        }
    }

    /**
     * Uses the caller's size and SPS/PPS in place of the built-in ones; width*height also becomes
     * the input buffer size, so it must cover the largest encoded frame.
     */
    public RTSPPlayer2(Surface surface, int player_state, boolean isEnableAudio, int width, int height, byte[] sps, byte[] pps) {
        this.surface = surface;
        this.state = player_state;
        isSeek = false;
        runVideoThread(width, height, sps, pps);
        if (isEnableAudio) {
            runAudioThread();
        }
    }

    /**
     * Only raises the flag; the decoder flush happens on the video thread's next pass. Frames
     * already in video_data_Queue are kept, so clearVideoQueue is needed to drop them as well.
     */
    public void setseek() {
        isSeek = true;
    }

    /**
     * Runs on the caller's thread against the codec the video thread owns; it has no effect before
     * the thread has created the decoder or after it has released it.
     */
    public void playerVideoStart() {
        if (video_decoder != null) {
            video_decoder.start();
        }
    }

    public void playerVideoStop() {
        if (video_decoder != null) {
            video_decoder.stop();
        }
    }


    /**
     * The flag is cleared first so that neither loop starts another pass, then both queues are
     * emptied. It returns false only if clearing throws.
     */
    public boolean stopRunning() {
        try {
            isRunning = false;
            video_data_Queue.clear();
            audio_data_Queue.clear();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void clearVideoQueue() {
        if (video_data_Queue != null) {
            video_data_Queue.clear();
        }
    }
    public void clearAudioQueue() {
        if (audio_data_Queue != null) {
            audio_data_Queue.clear();
        }
    }

    /**
     * Blocks while the queue is full. If the wait is interrupted, the frame is dropped and only a
     * stack trace is printed.
     */
    public void setVideoData(FrameObject data) {
        try {
            video_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array is one encoded AAC access unit that the audio thread copies whole into a codec
     * input buffer.
     */
    public void setAudioData(byte[] data) {
        try {
            audio_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only zeroes the published value; the video thread overwrites it when its next one-second
     * window closes.
     */
    public void setFPS() {
        fps = 0;
    }

    public void videoFlush() {
        if (this.video_decoder != null)
            this.video_decoder.flush();
    }

    /**
     * Builds the decoder from the caller's dimensions and parameter sets, then runs the same feed,
     * drain, seek and pacing loop as the no-argument variant; every failure ends in the outer
     * catch.
     */
    private void runVideoThread(final int width, final int height, final byte[] header_sps, final byte[] header_pps) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    video_decoder = MediaCodec.createDecoderByType("video/avc");
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
                    // The SPS and PPS arrays are wrapped, not copied, so callers should not change
                    // them after construction.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                    // One input buffer holds width*height bytes, for example 1920*1080 = 2073600.
                    // A larger frame makes put throw BufferOverflowException, which the outer
                    // catch logs, releasing the decoder, before the thread ends.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
                    format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);

                    if (video_decoder == null) {
                        return;
                    }
                    video_decoder.configure(format, surface, null, 0);
                    // The buffer arrays fetched below are valid only after start; the output array
                    // is fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
                    video_decoder.start();
                    video_decoder.flush();
                    ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
                    ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
                    BufferInfo info = new BufferInfo();
                    int frameCount = 0;
                    long deltaTime = 0;
                    // Start of the first one-second window used to measure fps.
                    long counterTime = System.currentTimeMillis();
                    while (isRunning) {
                        long currTime = System.currentTimeMillis();
                        int inIndex = -1;
                        try {
                            // A timeout of -1 blocks until the codec frees an input buffer. Any
                            // exception here ends the loop, and the decoder is released below.
                            inIndex = video_decoder.dequeueInputBuffer(-1);
                        } catch (Exception e) {
                            break;
                        }
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();
                            // Only this thread takes from the queue, so testing isEmpty first
                            // keeps take from waiting for a frame. When no frame is waiting, an
                            // empty buffer goes back to the codec instead, and the output side is
                            // still polled on this pass.
                            if (!video_data_Queue.isEmpty()) {
                                try {
                                    // The frame's own timestamp becomes the presentation time
                                    // handed to the codec.
                                    FrameObject frameObj = video_data_Queue.take();
                                    byte[] data = frameObj.getData();
                                    buffer.put(data);
                                    if (state == 0) {
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                    } else {
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A zero-length buffer returns the input slot to the codec. Its
                                // timestamp depends only on state.
                                if (state == 0) {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66L, 0);
                                } else {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33L, 0);
                                }
                            }

                        }

                        // A timeout of 0 means at most one decoded frame is taken per pass and the
                        // loop never waits here.
                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer buffer = outputBuffers[outIndex];
                                // Passing true renders the frame to the configured Surface as the
                                // buffer is released; the buffer contents are not read.
                                video_decoder.releaseOutputBuffer(outIndex, true);
                                frameCount++;
                                // Rate over the window: 45 frames in 1500 ms gives 45 / 1500 *
                                // 1000 = 30, after which the count and window restart.
                                deltaTime = System.currentTimeMillis() - counterTime;
                                if (deltaTime > 1000) {
                                    fps = (int) ((float) frameCount / deltaTime * 1000);
                                    counterTime = System.currentTimeMillis();
                                    frameCount = 0;
                                }
                                break;
                        }

                        // info keeps the flags of the last output buffer it was filled with, so
                        // this check also runs on passes that dequeued no output.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }
                        // Flushing hands every dequeued buffer back to the codec, which is why
                        // this runs only after the pass has finished with inIndex and outIndex.
                        if (isSeek) {
                            video_decoder.flush();
                            isSeek = false;
                        }

                        // In state 3 each pass is padded to about 66 ms: a pass that took 20 ms
                        // sleeps 46 ms. A pass of 66 ms or more does not sleep, and neither does
                        // one that took 0 ms, because 66 fails the less-than-66 test.
                        if (state == 3) {
                            long passTime = System.currentTimeMillis() - currTime;
                            long tmpSleepTime = 66 - passTime;
                            try {
                                if (tmpSleepTime < 66 && tmpSleepTime > 0)
                                    Thread.sleep(tmpSleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Reached when isRunning is cleared, end of stream is seen or no input buffer
                    // can be dequeued. The decoder is flushed, stopped and released, and the field
                    // is then nulled.
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    video_decoder = null;
                } catch (Exception e) {
                    Log.d("HW Decorder Exception", "Exception =" + e.toString());
                    if (video_decoder != null) {
                        video_decoder.release();
                        video_decoder = null;
                    }
                }
            }
        };
        t.start();
    }


    /**
     * Same loop as the other variant. Only the format setup differs, chosen by state from built-in
     * sizes and parameter sets.
     */
    private void runVideoThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    MediaFormat format = null;
                    video_decoder = MediaCodec.createDecoderByType("video/avc");
                    if (state == 3) {
                        format = MediaFormat.createVideoFormat("video/avc", 640, 360);
                        // Built-in parameter sets are passed to the codec as csd-0 and csd-1, so
                        // the producer's stream has to be encoded with matching settings.
                        final byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 10, 2, (byte) 255, (byte) 149};
                        final byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        // Each input buffer holds 640 * 360 = 230400 bytes, so a larger encoded
                        // frame makes put throw and ends the thread through the outer catch.
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);
                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);

                    } else if (state == 4) {
                        // This branch sets no KEY_MAX_INPUT_SIZE, so the codec picks its own input
                        // buffer size. It also writes a bit rate of 0.
                        format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
                        final byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 5, 0, 91, (byte) 144};
                        final byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 0);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);

                    } else {
                        format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
                        final byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 7, (byte) 128, 34, 126, 84};
                        final byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        // Each input buffer holds 1920 * 1080 = 2073600 bytes.
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);
                    }
                    if (video_decoder == null) {
                        return;
                    }
                    video_decoder.configure(format, surface, null, 0);
                    video_decoder.start();
                    video_decoder.flush();
                    ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
                    ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
                    BufferInfo info = new BufferInfo();
                    int frameCount = 0;
                    long deltaTime = 0;
                    long counterTime = System.currentTimeMillis();
                    while (isRunning) {
                        // feed input buffer
                        long currTime = System.currentTimeMillis();
                        int inIndex = -1;
                        try {
                            // Blocks with no timeout until the codec frees an input buffer; any
                            // exception leaves the loop and the decoder is released below.
                            inIndex = video_decoder.dequeueInputBuffer(-1);
                        } catch (Exception e) {
                            break;
                        }
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();
                            if (!video_data_Queue.isEmpty()) {
                                try {
                                    FrameObject frameObj = video_data_Queue.take();
                                    byte[] data = frameObj.getData();
                                    buffer.put(data);
                                    if (state == 0) {
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                    } else {
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The empty-buffer timestamp depends only on state, as in the
                                // other variant.
                                if (state == 0) {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66L, 0);
                                } else {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33L, 0);
                                }
                            }
                        }

                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;

                            default:
                                ByteBuffer buffer = outputBuffers[outIndex];

                                video_decoder.releaseOutputBuffer(outIndex, true);
                                frameCount++;
                                deltaTime = System.currentTimeMillis() - counterTime;
                                // Each window lasts just over one second before fps is updated;
                                // for example, 60 frames in 1001 ms gives 59.
                                if (deltaTime > 1000) {
                                    fps = (int) ((float) frameCount / deltaTime * 1000);
                                    counterTime = System.currentTimeMillis();
                                    frameCount = 0;
                                }
                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }
                        // Any seek request raised during this pass is handled here, after output
                        // has been drained.
                        if (isSeek) {
                            video_decoder.flush();
                            isSeek = false;
                        }

                        if (state == 3) {
                            long passTime = System.currentTimeMillis() - currTime;
                            long tmpSleepTime = 66 - passTime;
                            try {
                                if (tmpSleepTime < 66 && tmpSleepTime > 0)
                                    Thread.sleep(tmpSleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Reached when isRunning is cleared, end of stream is flagged or no input
                    // buffer can be dequeued.
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    video_decoder = null;
                } catch (Exception e) {
                    Log.d("HW Decorder Exception", "Exception =" + e.toString());
                    if (video_decoder != null) {
                        video_decoder.release();
                        video_decoder = null;
                    }
                }
            }
        };
        t.start();
    }


    /**
     * Decodes mono AAC at 11025 Hz and streams the PCM to an AudioTrack. Unlike the video thread,
     * an exception inside the loop is logged and the loop continues.
     */
    private void runAudioThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                int sampleRate = 11025;
                // Returns null only for a sample rate missing from the AAC frequency table; 11025
                // is in it, so this format is built.
                MediaFormat format = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, sampleRate, 1);
                if (format == null)
                    return;
                try {
                    // A creation failure is only logged here; the null check below then ends the
                    // thread without playing audio.
                    audio_decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
                } catch (Exception e) {
                    Log.e("RTSP Player", "AAC create decoder Exception : " + e.toString());
                }
                if (audio_decoder == null) {
                    Log.e("RTSP Player", "Can't find audio info!");
                    return;
                }
                // No Surface is given, so decoded PCM stays in output buffers for this thread to
                // copy.
                audio_decoder.configure(format, null, null, 0);
                audio_decoder.start();
                ByteBuffer[] inputBuffersAudio = audio_decoder.getInputBuffers();
                ByteBuffer[] outputBuffersAudio = audio_decoder.getOutputBuffers();
                BufferInfo infoAudio = new BufferInfo();
                int buffsize = 0;
                AudioTrack audioTrack = null;
                // State 1 plays mono, and any other state opens a stereo track at the same rate.
                // The buffer size is the platform minimum for that layout.
                if (state == 1) {
                    buffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
                } else {
                    buffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
                }
                // The track starts playing before the loop, so each write is heard as soon as it
                // is queued.
                audioTrack.play();

                while (isRunning) {
                    try {
                        int inIndexAudio = audio_decoder.dequeueInputBuffer(-1);
                        if (inIndexAudio >= 0) {

                            ByteBuffer buffer = inputBuffersAudio[inIndexAudio];
                            buffer.clear();
                            // Same rule as the video feed: an empty queue sends a zero-length
                            // buffer so the loop keeps polling output. Every audio buffer carries
                            // the fixed timestamp 20.
                            if (!audio_data_Queue.isEmpty()) {
                                try {
                                    byte[] data = audio_data_Queue.take();
                                    buffer.put(data);
                                    audio_decoder.queueInputBuffer(inIndexAudio, 0, data.length, 20L, 0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                audio_decoder.queueInputBuffer(inIndexAudio, 0, 0, 20L, 0);
                            }
                        } else {
                            audio_decoder.queueInputBuffer(inIndexAudio, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }

                        int outIndexAudio = audio_decoder.dequeueOutputBuffer(infoAudio, 0);
                        switch (outIndexAudio) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffersAudio = audio_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat new_format = audio_decoder.getOutputFormat();
                                Log.d("RTSP Player", "New format " + new_format);
                                // Follows the sample rate the decoder reports, so the track's
                                // playback rate matches the decoded PCM.
                                audioTrack.setPlaybackRate(new_format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer outBuffer = outputBuffersAudio[outIndexAudio];
                                // The decoded PCM is copied into a new array sized from
                                // infoAudio.size before the codec buffer is released with false,
                                // since there is no Surface to render to.
                                final byte[] chunk = new byte[infoAudio.size];
                                outBuffer.get(chunk); // Read the buffer all at once
                                outBuffer.clear();
                                audioTrack.write(chunk, infoAudio.offset, (infoAudio.offset + infoAudio.size));
                                audio_decoder.releaseOutputBuffer(outIndexAudio, false);
                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((infoAudio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("RTSP Player", "runAudioThread Exception: " + e.toString());
                    }
                }

                // The codec is released before the AudioTrack, and both are nulled when the thread
                // ends.
                audio_decoder.stop();
                audio_decoder.release();
                audio_decoder = null;

                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        };
        t.start();
    }

    // Builds an AAC format whose csd-0 holds the two-byte AudioSpecificConfig
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        // Only the csd-0 bytes use audioProfile; KEY_AAC_PROFILE is always set to AAC-LC, and
        // KEY_CHANNEL_COUNT takes channelConfig as given.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        // The position in this array is the AAC sampling frequency index; for example, 11025 is at
        // index 10.
        int kSamplingFreq[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int samplingFreqIndex = -1;
        // Entries are distinct, so at most one index matches. An unlisted rate leaves -1 and makes
        // the method return null.
        for (int i = 0; i < kSamplingFreq.length; ++i) {
            if (kSamplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }

        if (samplingFreqIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // First byte: the profile in the top five bits and the top three bits of the four-bit
        // frequency index. With AAC-LC (2) and index 10: (2 << 3) | (10 >> 1) = 16 | 5 = 0x15.
        csd.put((byte) ((audioProfile << 3) | (samplingFreqIndex >> 1)));

        csd.position(1);
        // Second byte: the lowest index bit in bit 7, then the channel count shifted left by 3.
        // With index 10 and one channel: ((10 << 7) & 0x80) | (1 << 3) = 0 | 8 = 0x08, so csd-0 is
        // 0x15 0x08.
        csd.put((byte) (((samplingFreqIndex << 7) & 0x80) | (channelConfig << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec reads both bytes from the
        // start.
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0

        return format;
    }
}
