/*
 * Decodes H.264 video onto a Surface and, optionally, AAC audio into an AudioTrack, from byte
 * arrays that callers push into two bounded queues. The constructor starts a video decode thread
 * and, when audio is enabled, an audio thread. Each thread loops: it takes one packet, or submits
 * an empty buffer when its queue is empty, and then polls once for decoded output without waiting.
 * The threads share the volatile isRunning flag, which stopRunning clears, and the video thread
 * checks gl_isSeek to flush after isSeekNeedFlush. playerState picks the video dimensions and
 * codec headers, the per-packet time tag, and mono versus stereo output, while the video thread
 * updates fps about once a second.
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

public class RTSPPlayer {
    /**
     * Shared by all video threads: each runVideoThread call overwrites it, and a thread that
     * finishes normally sets it back to null.
     */
    private MediaCodec video_decoder;
    private MediaCodec audio_decoder;
    private Surface surface;
    /**
     * Both decode threads read this at the top of every loop pass; it is volatile so that the
     * false written by stopRunning on the caller's thread is seen.
     */
    private volatile boolean isRunning = true;
    /**
     * Player mode from the constructor: 3 and 4 select 640x360 and 1280x720 in the no-argument
     * video setup, and any other value selects 1920x1080; 0 tags video input with time 66 and
     * other values with 33; 1 makes audio output mono.
     */
    private int state = 0;
    long TIMEOUT_US = 1000000;
    /**
     * Set by isSeekNeedFlush on a caller thread and cleared by the video thread just before it
     * flushes the codec.
     */
    private volatile boolean gl_isSeek;
    /**
     * Each queue holds up to 10000 packets; put in setVideoData or setAudioData blocks once a
     * queue is full, until a decode thread takes a packet or a clear empties it.
     */
    BlockingQueue<byte[]> video_data_Queue = new ArrayBlockingQueue<byte[]>(10000);
    BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);

    /**
     * Frames rendered per second, written by the video thread and read by callers without locking.
     */
    public int fps = 0;
    public int mFameRate = 0;

    /**
     * The video thread starts before the constructor returns, so surface, state and mFameRate are
     * assigned first because that thread reads them.
     */
    public RTSPPlayer(Surface surface, int playerState, boolean isEnableAudio, int frameRate) {
        this.surface = surface;
        this.state = playerState;
        this.mFameRate = frameRate;
        runVideoThread();


        if(isEnableAudio) {
            runAudioThread();

        }
    }

    /**
     * Takes effect at the end of the video thread's current loop pass; the audio thread never
     * reads this flag.
     */
    public void isSeekNeedFlush() {
        gl_isSeek = true;
    }

    /**
     * The threads see the cleared flag only when their loops reach the next check, and then each
     * stops and releases its codec; clearing the queues drops undelivered packets and frees space
     * for any producer blocked in put.
     */
    public boolean stopRunning() {
        try {
            isRunning = false;
            this.video_data_Queue.clear();
            this.audio_data_Queue.clear();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Drops pending video packets without touching the codec; with isSeekNeedFlush it discards
     * both queued data and data already inside the decoder.
     */
    public void clearVideoQueue() {
        this.video_data_Queue.clear();
    }
    /**
     * Blocks the caller while the queue holds 10000 packets; if the wait is interrupted, the
     * packet is dropped after the stack trace is printed.
     */
    public void setVideoData(byte[] data) {
        try {
            this.video_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    /**
     * Same blocking behaviour as setVideoData, applied to the audio queue.
     */
    public void setAudioData(byte[] data) {
        try {
            this.audio_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the value callers read; the video thread overwrites it at its next once-a-second
     * update.
     */
    public void setFPS() {
        fps = 0;
    }

    /**
     * Starts a further decode thread for a caller-supplied size and SPS/PPS headers; it shares the
     * queue, the flags and the video_decoder field with the no-argument version.
     */
    public void runVideoThread(final int width, final int height, final byte [] header_sps,final  byte [] header_pps) {
        Thread video_thread = new Thread() {
            public void run() {
                // This thread's own decoder: a later runVideoThread puts another in video_decoder,
                // and this thread then fails on that one and ends, releasing its own.
                MediaCodec decoder = null;
                try {
                    video_decoder = MediaCodec.createDecoderByType("video/avc");
                    decoder = video_decoder;

                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    // csd-0 and csd-1 hand the codec the SPS and PPS, so it can decode before any
                    // header arrives in the stream.
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
                    mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFameRate);


                    if(video_decoder == null) {
                        return;
                    }

                    // Passing surface makes the codec render decoded frames directly to it when
                    // releaseOutputBuffer is called with true below.
                    video_decoder.configure(mediaFormat, surface, null, 0);
                    video_decoder.start();
                    video_decoder.flush();

                    // These arrays map the buffer ids returned by the dequeue calls to
                    // ByteBuffers; the output array is fetched again when the codec reports
                    // INFO_OUTPUT_BUFFERS_CHANGED.
                    ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
                    ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();

                    BufferInfo info = new BufferInfo();
                    int count = 0;
                    long timebase = 0;
                    long start = System.currentTimeMillis();
                    // Each pass submits one input buffer and handles at most one output buffer,
                    // because dequeueOutputBuffer is called with a zero timeout.
                    while (isRunning) {
                        int inIndex= -1;
                        try {
                            // A timeout of -1 waits until the codec frees an input buffer; if
                            // another thread has released or replaced the codec, the call throws,
                            // and this thread releases its own decoder and ends.
                            inIndex = video_decoder.dequeueInputBuffer(-1);
                        } catch (Exception ex) {
                            decoder.release();
                            return;
                        }
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            // clear resets the position to 0, so the packet is written at offset
                            // 0, the offset passed to queueInputBuffer.
                            buffer.clear();
                            // Checking isEmpty first keeps take from blocking here, since this
                            // thread is the only one taking from the video queue.
                            if (!video_data_Queue.isEmpty()) {
                                try {
                                    byte[] data = video_data_Queue.take();
                                    // KEY_MAX_INPUT_SIZE bounds the buffer to width*height bytes,
                                    // for example 1920*1080 = 2073600. A larger packet throws here
                                    // and ends the thread through the outer catch, which releases
                                    // the decoder.
                                    buffer.put(data);
                                    // The presentation time is the constant 66 microseconds in
                                    // state 0 and 33 otherwise, the same for every packet.
                                    if(state == 0)
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, 66,0);
                                    else
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, 33,0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                // With no packet waiting, a zero-length buffer is submitted, so
                                // the input slot goes back to the codec and the loop keeps polling
                                // for output.
                                if(state == 0)
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                                else
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);

                            }
                        } else {
                            video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        // The INFO_ codes are negative, so the default branch receives only real
                        // output buffer indexes.
                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player","INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d("RTSP Player","New format " + video_decoder.getOutputFormat());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:

                                ByteBuffer buffer = outputBuffers[outIndex];


                                // true renders the frame to the configured surface as the buffer
                                // is returned.
                                video_decoder.releaseOutputBuffer(outIndex, true);
                                count++;
                                // fps is count*1000/elapsed, computed once more than a second has
                                // passed; for example, 45 frames in 1500 ms give 45/1500*1000 =
                                // 30, and then the count and window restart.
                                timebase = System.currentTimeMillis() - start;
                                if(timebase > 1000) {
                                    fps = (int) ((float)count / timebase * 1000);
                                    start = System.currentTimeMillis();
                                    count = 0;


                                }


                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }

                        // Checked after output is polled, so a seek request discards the data
                        // already inside the codec; packets still in the queue stay unless the
                        // caller also calls clearVideoQueue.
                        if(gl_isSeek) {
                            gl_isSeek = false;
                            video_decoder.flush();
                        }

                    }
                    // Reached when the loop ends through isRunning or end of stream: the codec is
                    // flushed, stopped and released, and the shared field is cleared.
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    video_decoder = null;

                } catch (Exception e) {
                    // Any failure in setup or decoding ends up here; the thread releases only its
                    // own decoder, not whatever video_decoder refers to now.
                    Log.d("HW Decorder Exception","Exception =" + e.toString());
                    if(decoder != null) {
                        decoder.release();
                    }
                }
            }
        };
        video_thread.start();
    }

    /**
     * Runs the same decode loop as the overload, but state chooses the width, height and SPS/PPS
     * headers.
     */
    public void runVideoThread() {
        Thread video_thread = new Thread() {
            public void run() {
                // This thread's own decoder: a later runVideoThread puts another in video_decoder,
                // and this thread then fails on that one and ends, releasing its own.
                MediaCodec decoder = null;
                try {
                    MediaFormat mediaFormat = null;
                    video_decoder = MediaCodec.createDecoderByType("video/avc");
                    decoder = video_decoder;
                    // States 3 and 4 use their own fixed headers together with mFameRate; every
                    // other state uses the 1920x1080 headers.
                    if(state == 3) {

                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
                        byte[] header_sps = {0, 0, 0, 1, 0x67,(byte)0x64, 0x40,0x29,(byte)0xAC,0x2C,(byte)0xA8,0x0A,0x02,(byte)0xFF,(byte)0x95};
                        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFameRate);

                    } else if(state == 4) {
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                        byte[] header_sps = {0, 0, 0, 1, 0x67, (byte)0x64, 0x40, 0x29, (byte)0xAC, 0x2C, (byte)0xA8, 0x05, 0x00, 0x5B, (byte)0x90};
                        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280 * 720);
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFameRate);

                    } else {
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
                        byte[] header_sps = {0, 0, 0, 1,   0x67,  (byte)0x64,  0x40,  0x29,  (byte)0xAC,  0x2C,  (byte)0xA8,  0x07,  (byte)0x80,  0x22,  0x7e, 0x54};
                        byte[] header_pps = {0, 0, 0, 1,  0x68,  (byte)0xee,  0x38,  (byte)0x80};
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        // Unlike the other two branches, this one ignores mFameRate and always
                        // sets 30.
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    }

                    if(video_decoder == null) {
                        return;
                    }

                    video_decoder.configure(mediaFormat, surface, null, 0);
                    video_decoder.start();
                    video_decoder.flush();

                    ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
                    ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();

                    BufferInfo info = new BufferInfo();
                    int count = 0;
                    long timebase = 0;
                    long start = System.currentTimeMillis();
                    while (isRunning) {
                        int inIndex= -1;
                        try {
                            // Same wait-for-input behaviour as in the overload: a failure here
                            // means the codec is gone, so this thread releases its own decoder and
                            // returns.
                            inIndex = video_decoder.dequeueInputBuffer(-1);
                        } catch (Exception ex) {
                            decoder.release();
                            return;
                        }
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();
                            if (!video_data_Queue.isEmpty()) {
                                try {
                                    byte[] data = video_data_Queue.take();
                                    buffer.put(data);
                                    if(state == 0)
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, 66,0);
                                    else
                                        video_decoder.queueInputBuffer(inIndex, 0, data.length, 33,0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                if(state == 0)
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                                else
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);

                            }
                        } else {
                            video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player","INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d("RTSP Player","New format " + video_decoder.getOutputFormat());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:

                                ByteBuffer buffer = outputBuffers[outIndex];


                                // Renders the frame to the surface and counts it toward the
                                // once-a-second fps update below.
                                video_decoder.releaseOutputBuffer(outIndex, true);
                                count++;
                                timebase = System.currentTimeMillis() - start;
                                if(timebase > 1000) {
                                    fps = (int) ((float)count / timebase * 1000);
                                    start = System.currentTimeMillis();
                                    count = 0;


                                }


                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }

                        // The seek flag is shared, so whichever video thread checks it first does
                        // the flush.
                        if(gl_isSeek) {
                            gl_isSeek = false;
                            video_decoder.flush();
                        }

                    }
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    video_decoder = null;

                } catch (Exception e) {
                    Log.d("HW Decorder Exception","Exception =" + e.toString());
                    if(decoder != null) {
                        decoder.release();
                    }
                }
            }
        };
        video_thread.start();
    }

    /**
     * Decodes AAC packets from audio_data_Queue and writes the PCM to an AudioTrack, with the same
     * one-in, one-out loop as the video threads but without surface rendering or seek handling.
     */
    private void runAudioThread() {
        final Thread audio_thread = new Thread() {
            public void run() {
                // The decoder is always configured for 11025 Hz and one channel; only the
                // AudioTrack channel layout follows state.
                int sample_rate = 11025;
                int channelConfig = 1;

                MediaFormat mediaFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, sample_rate, channelConfig);
                // A null format means the sample rate is not in the AAC frequency table, so the
                // thread ends before creating any codec.
                if (mediaFormat == null) return;
                try {
                    audio_decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
                } catch (Exception ex) {
                    Log.e("RTSP Player","AAC create decoder Exception : " + ex.toString());
                }
                // A creation exception is only logged above; the field is null on a first start,
                // so this check logs and ends the thread.
                if(audio_decoder == null) {

                    Log.e("RTSP Player","Can't find audio info!");
                    return;
                }
                audio_decoder.configure(mediaFormat, null, null, 0);
                audio_decoder.start();

                ByteBuffer[] inputBuffers = audio_decoder.getInputBuffers();
                ByteBuffer[] outputBuffers = audio_decoder.getOutputBuffers();


                BufferInfo info = new BufferInfo();


                int buffsize = 0;
                AudioTrack audioTrack = null;
                 // getMinBufferSize gives the smallest buffer for the rate and layout; state 1
                 // plays mono and every other state plays stereo.
                 if (state == 1) {
                     buffsize = AudioTrack.getMinBufferSize(sample_rate,
                             AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

                     audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                             sample_rate, AudioFormat.CHANNEL_OUT_MONO,
                             AudioFormat.ENCODING_PCM_16BIT,
                             buffsize,
                             AudioTrack.MODE_STREAM);
                 } else {
                     buffsize = AudioTrack.getMinBufferSize(sample_rate,
                             AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                     audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                             sample_rate, AudioFormat.CHANNEL_OUT_STEREO,
                             AudioFormat.ENCODING_PCM_16BIT,
                             buffsize,
                             AudioTrack.MODE_STREAM);
                 }


                audioTrack.play();
                // An exception inside one pass is logged and the loop continues, so only isRunning
                // or an end-of-stream flag ends it.
                while (isRunning) {
                    try {
                        int inIndex = audio_decoder.dequeueInputBuffer(-1);

                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();
                            if (!audio_data_Queue.isEmpty()) {
                                try {
                                    byte[] data = audio_data_Queue.take();
                                    buffer.put(data);
                                    // Every audio input buffer is tagged with the constant
                                    // presentation time 20.
                                    audio_decoder.queueInputBuffer(inIndex, 0, data.length, 20, 0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                audio_decoder.queueInputBuffer(inIndex, 0, 0, 20, 0);

                            }
                        } else {
                            audio_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }


                        int outIndex = audio_decoder.dequeueOutputBuffer(info, 0);

                        switch (outIndex) {
                            // After this the cached array is stale, so later output indexes are
                            // looked up in the refreshed one.
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player","INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = audio_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat new_format = audio_decoder.getOutputFormat();
                                Log.d("RTSP Player", "New format " + new_format);
                                // The track's playback rate is set to the sample rate the decoder
                                // reports, not the 11025 Hz the track was built with.
                                audioTrack.setPlaybackRate(new_format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer outBuffer = outputBuffers[outIndex];
                                // Copies info.size bytes, starting at the buffer's current
                                // position, into a new array before the buffer goes back to the
                                // codec.
                                byte[] outData = new byte[info.size];
                                outBuffer.get(outData);
                                outBuffer.clear();

                                audioTrack.write(outData, info.offset, info.offset + info.size);

                                // false because the audio codec has no surface; the PCM has
                                // already been copied out.
                                audio_decoder.releaseOutputBuffer(outIndex, false);

                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }


                    } catch(Exception ex) {
                        Log.e("RTSP Player","runAudioThread Exception: " + ex.toString());
                    }

                }

                // Cleanup runs only after the loop exits; the codec is released before the track.
                audio_decoder.stop();
                audio_decoder.release();
                audio_decoder = null;
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        };

        audio_thread.start();
    }

    /**
     * Builds the AAC decoder format and its two-byte AudioSpecificConfig as csd-0; it returns null
     * when sampleRate is not one of the 12 listed rates.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        // A rate's position in this table is the sampling frequency index written into csd-0; for
        // example, 11025 is at index 10.
        int kSamplingFreq[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int samplingFreqIndex = -1;
        // The loop does not break, but the rates are all different, so at most one index matches.
        for(int i=0 ; i < kSamplingFreq.length; i++) {
            if(kSamplingFreq[i] == sampleRate) {
                Log.d("TAG","kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }
        if(samplingFreqIndex == -1) return null;

        // AudioSpecificConfig: 5-bit object type, 4-bit sampling frequency index, 4-bit channel config
        ByteBuffer buffer = ByteBuffer.allocate(2);
        // Example with AACObjectLC = 2, index 10 and one channel: the first byte is (2<<3)|(10>>1)
        // = 16|5 = 0x15.
        buffer.put((byte)((audioProfile << 3) | (samplingFreqIndex>>1)));
        buffer.position(1);
        // The low bit of the index goes to the top of the second byte: (10<<7)&0x80 = 0 and 1<<3 =
        // 8, giving 0x08, so csd-0 is 0x15 0x08.
        buffer.put((byte)(((samplingFreqIndex << 7) & 0x80) | (channelConfig << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
        buffer.flip();
        format.setByteBuffer("csd-0", buffer);
        return format;
    }
}
