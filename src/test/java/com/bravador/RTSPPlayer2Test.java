/*
 * Feeds RTSPPlayer2 twenty frames with 90 kHz-style stamps, checks that each reaches the decoder
 * in order with its timestamp unchanged, then seeks and stops.
 */
package com.bravador;

import static com.bravador.ShadowRecordingMediaCodec.await;
import static com.bravador.ShadowRecordingMediaCodec.decoder;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingMediaCodec.class)
public class RTSPPlayer2Test {
    final Surface surface = new Surface(new SurfaceTexture(false));

    @Before
    public void clearCodecs() {
        ShadowRecordingMediaCodec.codecs.clear();
    }

    @Test
    public void eachFrameGoesToTheDecoderWithItsTimestamp() throws Exception {
        // Arguments: the view, state 3 and false.
        RTSPPlayer2 player = new RTSPPlayer2(surface, 3, false);
        for (int i = 0; i < 20; i++) {
            player.setVideoData(new FrameObject(new byte[] {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) i}, 90000 + 3000 * i, i == 0));
        }
        ShadowRecordingMediaCodec codec = decoder("video/avc", 0);
        await(() -> codec.inputs.size() == 20);
        for (int i = 0; i < 20; i++) {
            assertEquals(90000 + 3000 * i, codec.inputs.get(i).timeUs());
            // Byte 5 holds the frame number, so this checks order as well as content.
            assertEquals(i, codec.inputs.get(i).data()[5]);
        }

        player.setseek();
        // Only flush, stop and release are logged, so the test waits for a second such call after
        // setseek.
        await(() -> codec.calls.size() == 2);
        player.stopRunning();
        await(() -> codec.calls.contains("release"));
    }
}
