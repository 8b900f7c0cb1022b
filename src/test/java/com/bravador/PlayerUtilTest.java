/*
 * Drives PlayerUtil under ShadowRecordingMediaCodec, which logs each decoder created, the frames
 * it was given and its flush, stop and release calls. Each test configures a player, starts and
 * runs it, queues FrameObjects, and polls with await until the decoder shows them. Tests end
 * through stop, which waits for the decoder's stop before releasing. The codec list is static and
 * cleared before each test, so decoder(type, 0) is the first decoder that test creates.
 */
package com.bravador;

import static com.bravador.ShadowRecordingMediaCodec.await;
import static com.bravador.ShadowRecordingMediaCodec.decoder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingMediaCodec.class)
public class PlayerUtilTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * A second view, used only by the dual-view test.
     */
    final Surface surface = new Surface(new SurfaceTexture(false));
    final Surface surface2 = new Surface(new SurfaceTexture(false));

    @Before
    public void clearCodecs() {
        ShadowRecordingMediaCodec.codecs.clear();
    }

    /**
     * Six bytes: a start code, the key byte for frame 0 only, and n last, so each decoded input
     * can be matched to its frame.
     */
    static FrameObject frame(int n, long timeStamp) {
        return new FrameObject(new byte[] {0, 0, 0, 1, (byte) (n == 0 ? 0x65 : 0x41), (byte) n}, (int) timeStamp, n == 0);
    }

    long broadcasts(String action) {
        return new ArrayList<>(shadowOf(context).getBroadcastIntents()).stream().filter(i -> i.getAction().equals(action)).count();
    }

    /**
     * Uses the overload that takes a frame rate and a state; RTSPPlayerTest shows that the state
     * chooses the frame size, for example 3 for 640 by 360.
     */
    PlayerUtil start(int fps, int state, Surface second) throws Exception {
        PlayerUtil player = new PlayerUtil(context);
        player.videoConfiguration(fps, state, surface, second);
        player.VideoStart(false);
        player.videoRun();
        return player;
    }

    /**
     * The decoder's stop runs on the player thread, so the test waits for it before videoRelease.
     */
    void stop(PlayerUtil player, ShadowRecordingMediaCodec codec) throws Exception {
        player.videoStop();
        await(() -> codec.calls.contains("stop"));
        player.videoRelease();
        assertTrue(codec.calls.contains("release"));
    }

    @Test
    public void playsQueuedFramesAtTheFrameRate() throws Exception {
        PlayerUtil player = start(30, 4, null);
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 15; i++) {
            player.putVideoQueue(frame(i, 33333L * i));
        }
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == 15);
        // 15 frames at 30 fps span 14 intervals of 33 ms, at least 462 ms, which shows the frames
        // are paced rather than fed as fast as possible.
        assertTrue(System.currentTimeMillis() - begin >= 14 * 33);
        assertEquals(0, player.getVideoQueueSize());
        for (int i = 0; i < 15; i++) {
            // Each timestamp goes to the decoder unchanged as the presentation time in
            // microseconds.
            assertEquals(33333L * i, codec.inputs.get(i).timeUs());
            // The bytes do not depend on the timestamp, so a frame built with 0 serves for
            // comparison.
            assertArrayEquals(frame(i, 0).getData(), codec.inputs.get(i).data());
        }
        assertTrue(player.getFps() >= 14);
        stop(player, codec);
    }

    @Test
    public void seekBarMovesOneStepPerSecondOfTimestampsPastTheBase() throws Exception {
        PlayerUtil player = start(30, 3, null);
        player.setTimeBase(1000000);
        // With a base of 1000000 and steps of 990000: 1990000 moves the base to 1990000, 2980000
        // to 2980000, 6000000 to 3970000, and 6000001, being past 4960000, makes the fourth step.
        long[] stamps = {1000000, 1500000, 1990000, 2500000, 2980000, 6000000, 6000001};
        for (int i = 0; i < stamps.length; i++) {
            player.putVideoQueue(frame(i, stamps[i]));
        }
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == stamps.length);
        // Steps of 990000 at 30 fps: 1990000 and 2980000 pass one each; 6000000 is further
        // ahead, and each frame then moves the base by one step.
        assertEquals(4, broadcasts(PlayerUtil.BROADCAST_RENEW_SEEKBAR));
        stop(player, codec);
    }

    @Test
    public void emptyQueueIsAnnouncedOncePerRun() throws Exception {
        PlayerUtil player = start(30, 3, null);
        // The notice comes with nothing queued, and still only once after another 200 ms.
        await(() -> broadcasts(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 1);
        Thread.sleep(200);
        assertEquals(1, broadcasts(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY));
        // One frame drains the queue again, which earns exactly one more notice.
        player.putVideoQueue(frame(0, 0));
        await(() -> broadcasts(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 2);
        Thread.sleep(200);
        assertEquals(2, broadcasts(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY));
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        // Only the single queued frame ever reached the decoder.
        assertEquals(1, codec.inputs.size());
        stop(player, codec);
    }

    @Test
    public void flushEmptiesTheDecoderAndPlaybackGoesOn() throws Exception {
        PlayerUtil player = start(30, 3, null);
        player.putVideoQueue(frame(0, 0));
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == 1);
        player.clearVideoQueue();
        player.videoDecoderFlush();
        // The flush is carried out on the player thread, so the test polls for it.
        await(() -> codec.calls.contains("flush"));
        // Timestamps jump to 5 s after the flush, as after a seek, and playback takes them as they
        // come.
        player.putVideoQueue(frame(1, 5000000));
        player.putVideoQueue(frame(2, 5033333));
        await(() -> codec.inputs.size() == 3);
        assertEquals(5033333L, codec.inputs.get(2).timeUs());
        stop(player, codec);
    }

    @Test
    public void dualViewFeedsBothDecodersTheSameFrames() throws Exception {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        PlayerUtil player = new PlayerUtil(context);
        // Round 0 uses the frame-rate-and-state overload, and round 1 the one with width, height
        // and the caller's parameter sets.
        for (int overload = 0; overload < 2; overload++) {
            // Cleared each round so that indices 0 and 1 point at this round's pair of decoders.
            ShadowRecordingMediaCodec.codecs.clear();
            if (overload == 0) {
                player.videoConfiguration(30, 3, surface, surface2);
            } else {
                player.videoConfiguration(640, 360, 30, surface, sps, pps, surface2);
            }
            player.VideoStart(true);
            player.videoRun();
            for (int i = 0; i < 5; i++) {
                player.putVideoQueue(frame(i, 33333L * i));
            }
            ShadowRecordingMediaCodec first = decoder("video/avc", 0);
            ShadowRecordingMediaCodec second = decoder("video/avc", 1);
            await(() -> first.inputs.size() == 5 && second.inputs.size() == 5);
            player.videoDecoderFlush();
            // Waits for a flush that sits after the first logged call, beyond anything recorded
            // when the decoder started.
            await(() -> second.calls.lastIndexOf("flush") > 0);
            for (int i = 0; i < 5; i++) {
                assertArrayEquals(first.inputs.get(i).data(), second.inputs.get(i).data());
                assertEquals(first.inputs.get(i).timeUs(), second.inputs.get(i).timeUs());
            }
            player.videoStop();
            await(() -> second.calls.contains("stop"));
            player.videoRelease();
            assertTrue(second.calls.contains("release"));
        }
        // The same player, now with a single view.
        ShadowRecordingMediaCodec.codecs.clear();
        // Reconfiguring with no second view; the assertion below checks that only one decoder is
        // made.
        player.videoConfiguration(30, 3, surface, null);
        player.VideoStart(false);
        player.videoRun();
        player.putVideoQueue(frame(0, 0));
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == 1);
        stop(player, codec);
        assertEquals(1, ShadowRecordingMediaCodec.codecs.size());
    }
}
