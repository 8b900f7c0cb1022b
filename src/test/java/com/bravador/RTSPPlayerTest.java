/*
 * Tests RTSPPlayer, with some cross-checks on RTSPPlayer2 and PlayerUtil. It runs against
 * Robolectric's codec, set up with 921600-byte input buffers and a hook that records every
 * configured format and view. Packets are plain byte arrays, decoders are found by creation order
 * through decoder(type, n), and each test ends by stopping the player and waiting for release.
 */
package com.bravador;

import static com.bravador.ShadowRecordingMediaCodec.await;
import static com.bravador.ShadowRecordingMediaCodec.decoder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingMediaCodec.class)
public class RTSPPlayerTest {
    /**
     * Parameter sets that callers hand to runVideoThread and to RTSPPlayer2's longer constructor.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    final Surface surface = new Surface(new SurfaceTexture(false));
    /**
     * Filled from player threads inside onConfigured while the test thread reads, hence
     * copy-on-write lists.
     */
    final List<MediaFormat> videoFormats = new CopyOnWriteArrayList<>();
    final List<Surface> videoSurfaces = new CopyOnWriteArrayList<>();

    @Before
    public void registerDecoder() {
        ShadowRecordingMediaCodec.codecs.clear();
        // As on a device, the decoder's input buffer holds a 1280x720 frame.
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1280 * 720, 1280 * 720, new CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            // Called once per configure, so these lists grow by one for each decoder set up.
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                videoFormats.add(format);
                videoSurfaces.add(surface);
            }
        }));
    }

    /**
     * Byte i is (byte) (size + i), so packets of different sizes differ in content; packet(1000)
     * starts with (byte) 1000, which is -24.
     */
    static byte[] packet(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (size + i);
        }
        return data;
    }

    @Test
    public void decodesQueuedPacketsInOrderUntilStopped() throws Exception {
        // State 4, which the assertions below expect to give 1280 by 720.
        RTSPPlayer player = new RTSPPlayer(surface, 4, false, 30);
        for (int i = 0; i < 60; i++) {
            player.setVideoData(packet(1000 + i));
        }
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == 60);
        for (int i = 0; i < 60; i++) {
            // One decoder input per packet, with the bytes unchanged and in the order fed.
            assertArrayEquals(packet(1000 + i), codec.inputs.get(i).data());
        }
        assertEquals(1280, videoFormats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, videoFormats.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(surface, videoSurfaces.get(0));

        player.stopRunning();
        await(() -> codec.calls.contains("release"));
    }

    @Test
    public void stateChoosesTheFrameSize() throws Exception {
        // Each row holds a state, the expected width and height, and the expected frame rate; the
        // constructor's 15 fps is used only for state 3.
        int[][] sizes = {{3, 640, 360, 30}, {0, 1920, 1080, 30}, {5, 1920, 1080, 30}};
        for (int[] size : sizes) {
            RTSPPlayer player = new RTSPPlayer(surface, size[0], false, 15);
            // Removing the format keeps the list empty for the next row.
            await(() -> videoFormats.size() == 1);
            MediaFormat format = videoFormats.remove(0);
            player.stopRunning();
            assertEquals(size[1], format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(size[2], format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(size[0] == 3 ? 15 : 30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
            // Live and file playback give the decoder the same parameter sets for a state.
            new RTSPPlayer2(surface, size[0], false).stopRunning();
            // The same state through PlayerUtil's configuration, which must give the same csd-0 as
            // well.
            new PlayerUtil(RuntimeEnvironment.getApplication()).videoConfiguration(30, size[0], surface, null);
            await(() -> videoFormats.size() == 2);
            for (MediaFormat other : List.of(videoFormats.remove(0), videoFormats.remove(0))) {
                assertEquals(format.getByteBuffer("csd-0"), other.getByteBuffer("csd-0"));
            }
        }
    }

    @Test
    public void packetLargerThanTheInputBufferEndsPlaybackAndReleasesTheDecoder() throws Exception {
        // One byte over the 921600-byte input buffer.
        byte[] tooLarge = packet(1280 * 720 + 1);
        RTSPPlayer player = new RTSPPlayer(surface, 4, false, 30);
        player.setVideoData(tooLarge);
        awaitRelease(0);
        // Restarting the video thread on the same player makes a new decoder, index 1.
        player.runVideoThread(1280, 720, SPS, PPS);
        player.setVideoData(tooLarge);
        awaitRelease(1);
        // RTSPPlayer2 by state, then by explicit size and parameter sets: decoders 2 and 3.
        new RTSPPlayer2(surface, 4, false).setVideoData(new FrameObject(tooLarge, 0, true));
        awaitRelease(2);
        new RTSPPlayer2(surface, 0, false, 1280, 720, SPS, PPS).setVideoData(new FrameObject(tooLarge, 0, true));
        awaitRelease(3);
    }

    /**
     * Waits until the nth video decoder, in creation order, has been released.
     */
    static void awaitRelease(int n) throws InterruptedException {
        ShadowRecordingMediaCodec codec = decoder("video/avc", n);
        await(() -> codec.calls.contains("release"));
    }

    @Test
    public void seekFlushesTheDecoderOnce() throws Exception {
        RTSPPlayer player = new RTSPPlayer(surface, 3, false, 30);
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        // The first flush comes at start-up, before any seek.
        await(() -> codec.calls.contains("flush"));
        player.isSeekNeedFlush();
        await(() -> codec.calls.size() == 2);
        // Leaves time for any further flush to appear before stopping. The expected log has three
        // flushes: the start-up one, the seek's one, and one more by the time stopping is done.
        Thread.sleep(50);
        player.stopRunning();
        await(() -> codec.calls.contains("release"));
        assertEquals(List.of("flush", "flush", "flush", "stop", "release"), codec.calls);
    }

    @Test
    public void callersParameterSetsAndSizeConfigureTheDecoder() throws Exception {
        // Decoder 0 comes from state 3, decoder 1 from runVideoThread, and decoder 2 from
        // RTSPPlayer2; the loop checks 1 and 2.
        RTSPPlayer player = new RTSPPlayer(surface, 3, false, 30);
        await(() -> videoFormats.size() == 1);
        player.runVideoThread(320, 240, SPS, PPS);
        await(() -> videoFormats.size() == 2);
        RTSPPlayer2 player2 = new RTSPPlayer2(surface, 0, false, 320, 240, SPS, PPS);
        await(() -> videoFormats.size() == 3);
        // Read from the codecs: the old thread's calls on the new codec can race the format that
        // Robolectric hands to onConfigured.
        for (int n = 1; n < 3; n++) {
            MediaFormat format = decoder("video/avc", n).codec.getInputFormat();
            assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
            // ByteBuffer equality compares the remaining bytes, so csd-0 must be SPS exactly,
            // start code included.
            assertEquals(ByteBuffer.wrap(SPS), format.getByteBuffer("csd-0"));
            assertEquals(ByteBuffer.wrap(PPS), format.getByteBuffer("csd-1"));
        }
        // The packet reaches decoder 2, the one made by RTSPPlayer2.
        player2.setVideoData(new FrameObject(packet(300), 9000, true));
        ShadowRecordingMediaCodec codec = decoder("video/avc", 2);
        await(() -> codec.inputs.size() == 1);
        assertArrayEquals(packet(300), codec.inputs.get(0).data());
        player.stopRunning();
        player2.stopRunning();
    }

    @Test
    public void aacFramesReachTheAudioTrack() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        List<Integer> channels = new CopyOnWriteArrayList<>();
        // Zero-length writes are skipped so that the indices match the packets.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length > 0) {
                played.add(data);
                channels.add(format.getChannelCount());
            }
        });
        // In this test, RTSPPlayer with state 1 plays one channel and RTSPPlayer2 with state 0
        // plays two, as the last assertion shows.
        RTSPPlayer mono = new RTSPPlayer(surface, 1, true, 30);
        RTSPPlayer2 stereo = new RTSPPlayer2(surface, 0, true);
        for (int i = 0; i < 10; i++) {
            mono.setAudioData(packet(200 + i));
        }
        await(() -> played.size() == 10);
        stereo.setAudioData(packet(100));
        await(() -> played.size() == 11);
        mono.stopRunning();
        stereo.stopRunning();

        for (int i = 0; i < 10; i++) {
            // The codec copies input to output, so each played array equals the packet fed.
            assertArrayEquals(packet(200 + i), played.get(i));
        }
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2), channels);
        // Index 0 is the first audio decoder created, the mono player's.
        ShadowRecordingMediaCodec audio = decoder("audio/mp4a-latm", 0);
        await(() -> audio.calls.contains("release"));
    }
}
