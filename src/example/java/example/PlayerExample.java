/*
 * Runs the live, file and recording paths end to end under Robolectric and prints what each one
 * consumed. First it wires Robolectric's codec and AudioTrack shadows so they add up the bytes
 * that reach the decoder and the audio output. A live RTSPPlayer then gets raw H.264 packets and
 * AAC frames. A PlayerUtil plays queued timestamped frames and reports seek-bar and queue-empty
 * broadcasts. A RecordUtil writes the same kind of frames to an MP4 file and then an AVI file.
 * Each stage does its work on background threads, so fixed sleeps give those threads time before
 * each stop, and the shared decodedBytes counter is reset between stages.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import com.android.VideoCodec.H264Decoder;
import com.android.VideoCodec.RecordFrameObj;
import com.android.VideoCodec.RecordUtil;
import com.bravador.FrameObject;
import com.bravador.PlayerUtil;
import com.bravador.RTSPPlayer;
import com.dash.Const;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowStatFs;

/** Plays a few frames live and from a file, and records them, as an app would. Run: mvn -q -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * The parameter sets handed to the file player's configuration and, joined into one array, to
     * the recorder; each begins with the four-byte start code 0,0,0,1.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x64, 0x40, 0x29, (byte) 0xAC, 0x2C, (byte) 0xA8, 0x05, 0x00, 0x5B, (byte) 0x90};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};

    /**
     * Builds a packet of size bytes, all zero apart from a start code in bytes 0 to 3 and a header
     * byte at index 4. That byte is 0x65 on every thirtieth frame, the byte RecordUtilTest uses
     * for key frames, and 0x41 otherwise. For example, frame(30, 1000) gives 1000 bytes with 0x65
     * at index 4, and the key flags passed later follow the same n % 30 rule.
     */
    static byte[] frame(int n, int size) {
        byte[] data = new byte[size];
        data[3] = 1;
        data[4] = (byte) (n % 30 == 0 ? 0x65 : 0x41);
        return data;
    }

    @Test
    public void playAndRecord() throws Exception {
        // The device: a context, a surface, the decoders' buffer size, a mounted card with 312 MB free.
        Application context = RuntimeEnvironment.getApplication();
        Surface surface = new Surface(new SurfaceTexture(false));
        AtomicInteger decodedBytes = new AtomicInteger();
        // Gives the video/avc decoder 921600-byte buffers (1280 times 720) and copies each input
        // to its output, adding the input size to decodedBytes so the printout can set what the
        // decoder took against what was fed.
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1280 * 720, 1280 * 720, (in, out) -> {
            decodedBytes.addAndGet(in.remaining());
            out.put(in);
        }));
        AtomicInteger playedBytes = new AtomicInteger();
        // Counts every byte written to any AudioTrack, which covers the AAC that the live player
        // decodes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playedBytes.addAndGet(data.length));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The recorder checks free space before it writes; in RecordUtilTest, 51200 such blocks
        // (200 MB) leave no file at all.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);

        // Live: 60 H.264 packets and 10 AAC frames.
        RTSPPlayer live = new RTSPPlayer(surface, 4, true, 30);
        // Sum of the 60 packet sizes, 1000 through 1059: 60000 plus 1770, so the printout shows
        // 61770.
        int fedBytes = 0;
        for (int i = 0; i < 60; i++) {
            live.setVideoData(frame(i, 1000 + i));
            fedBytes += 1000 + i;
        }
        for (int i = 0; i < 10; i++) {
            live.setAudioData(new byte[200 + i]);
        }
        // Decoding happens on the player's own threads; the pause lets them work through the
        // queued packets before stopRunning ends them.
        Thread.sleep(500);
        live.stopRunning();
        System.out.println("RTSPPlayer: fed 60 video packets (" + fedBytes + " bytes), the decoder took " + decodedBytes
                + " bytes; fed 10 AAC frames (2045 bytes), the AudioTrack played " + playedBytes + " bytes");

        // File playback at 30 fps, 1.5 s of timestamps, with a seek bar.
        AtomicInteger seekSteps = new AtomicInteger();
        AtomicInteger emptyQueue = new AtomicInteger();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                (PlayerUtil.BROADCAST_RENEW_SEEKBAR.equals(intent.getAction()) ? seekSteps : emptyQueue).incrementAndGet();
            }
        }, new IntentFilter(PlayerUtil.BROADCAST_RENEW_SEEKBAR) {{ addAction(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY); }});
        // Reset so that the next printout counts only what file playback decoded.
        decodedBytes.set(0);
        PlayerUtil file = new PlayerUtil(context);
        file.videoConfiguration(1280, 720, 30, surface, SPS, PPS, null);
        // Seek-bar steps count from timestamp 0. At 30 fps, PlayerUtilTest expects one step per
        // 990000 microseconds passed, so frame 30 at 999990 gives the only step here. The last
        // frame, at 1466652, falls short of the next step at 1980000.
        file.setTimeBase(0);
        file.VideoStart(true);
        for (int i = 0; i < 45; i++) {
            // Timestamps are 33333 microseconds apart; all 45 frames are queued before videoRun,
            // so they are already waiting when the loop starts.
            file.putVideoQueue(new FrameObject(frame(i, 1000), 33333 * i, i % 30 == 0));
        }
        file.videoRun();
        Thread.sleep(2000);
        // PlayerUtilTest waits for the decoder's stop before calling videoRelease; the 100 ms
        // pause keeps the same order here.
        file.videoStop();
        Thread.sleep(100);
        file.videoRelease();
        // Broadcasts reach the receiver through the main looper, so it is idled before the
        // counters are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PlayerUtil: fed 45 frames (45000 bytes), the decoder took " + decodedBytes + " bytes; " + seekSteps
                + " seek bar step(s), " + emptyQueue + " queue-empty notice(s)");

        // Recording the same frames, one second of them, to MP4 and then AVI.
        byte[] spspps = new byte[SPS.length + PPS.length];
        // SPS then PPS back to back, 15 plus 8 bytes, because setRecordParameter takes both in one
        // array.
        System.arraycopy(SPS, 0, spspps, 0, SPS.length);
        System.arraycopy(PPS, 0, spspps, SPS.length, PPS.length);
        for (int type : new int[] {H264Decoder.RecordType.MP4, H264Decoder.RecordType.AVI}) {
            RecordUtil recorder = new RecordUtil(context);
            recorder.setRecordParameter(1280, 720, 30, spspps, type);
            // Sets the frame count below which RecordUtilTest expects a finished file to be
            // deleted; the 61 frames fed here are above it.
            recorder.recordMinimumFrameCount(30);
            recorder.StartRecord();
            for (int i = 0; i < 61; i++) {
                // Timestamps are in 90 kHz ticks, 3000 per frame at 30 fps, starting at 90000;
                // frames 0, 30 and 60 are the key frames.
                recorder.putDataInQueue(new RecordFrameObj(frame(i, 1000), 90000 + 3000 * i, i % 30 == 0));
            }
            Thread.sleep(500);
            recorder.stopRecord();
            Thread.sleep(100);
            // If the clock reads 347 ms past a second, this waits 653 ms, to the start of the next
            // second.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000); // each file is named after its second
        }
        // Only plain files are listed, so the Thumbnail subfolder is left out.
        for (File f : new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile)) {
            System.out.println("RecordUtil: " + f.getName() + ", " + f.length() + " bytes");
        }
    }
}
