/*
 * Drives the recorder on a mounted Robolectric card and checks the files it leaves in the record
 * folder. Each test sets the parameters, starts recording and feeds frames, waiting until the
 * recorder's queue has drained. It then stops the recorder and reads the frame count stored in the
 * written file's own AVI header or MP4 sample table. mountCard runs before every test and empties
 * the folder, so files() sees only that test's output. Broadcast actions are read back through the
 * shadow context.
 */
package com.android.VideoCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import com.dash.Const;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
    /**
     * SPS and PPS already joined, each with its start code, 23 bytes in all, in the single array
     * that setRecordParameter takes.
     */
    static final byte[] SPSPPS = {0, 0, 0, 1, 0x67, 0x64, 0x40, 0x29, (byte) 0xAC, 0x2C, (byte) 0xA8, 0x05, 0x00, 0x5B, (byte) 0x90,
            0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};
    static final int TICKS = 3000; // one frame at 30 fps, in 90 kHz ticks

    final Application context = RuntimeEnvironment.getApplication();
    final File records = new File(Const.PHONE_RECORD_PATH);

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 80000 blocks of 4096 bytes: 312 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);
        // listFiles returns null while the folder does not exist yet, hence the empty array; a
        // Thumbnail folder that still holds files stays, since delete fails on a non-empty folder.
        File[] old = records.listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
    }

    /**
     * Builds a 40-byte frame: a start code, the key or non-key header byte, the frame number at
     * index 5 and twice that number at index 7; frame(3, ...) carries 3 and 6.
     */
    static RecordFrameObj frame(int n, int timeStamp, boolean key) {
        byte[] data = new byte[40];
        data[3] = 1;
        data[4] = (byte) (key ? 0x65 : 0x41);
        data[5] = (byte) n;
        data[7] = (byte) (2 * n); // picture order
        return new RecordFrameObj(data, timeStamp, key);
    }

    RecordUtil recorder(int fps, int type) {
        RecordUtil util = new RecordUtil(context);
        util.setRecordParameter(1280, 720, fps, SPSPPS, type);
        return util;
    }

    /**
     * Returns only after the recorder's writer thread has taken every frame, plus 50 ms for it to
     * finish handling the last one it took.
     */
    void feed(RecordUtil util, List<RecordFrameObj> frames) throws InterruptedException {
        for (RecordFrameObj f : frames) {
            util.putDataInQueue(f);
        }
        while (!util.mVideoRecord_Queue.isEmpty()) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
    }

    /**
     * The thread is captured before stopRecord, and the test asserts it is dead straight after, so
     * stopRecord must not return while the thread still runs.
     */
    void stop(RecordUtil util) throws InterruptedException {
        Thread thread = util.mRecordThread;
        util.stopRecord();
        assertFalse(thread.isAlive());
    }

    /**
     * Names have the form year-month-day-hour-minute-second, so sorting by path puts the files in
     * the order they were made.
     */
    List<File> files() {
        File[] list = records.listFiles(File::isFile);
        return list == null ? List.of() : Arrays.stream(list).sorted().collect(Collectors.toList());
    }

    /**
     * Copies the list before streaming it, so a broadcast sent meanwhile from the recorder thread
     * cannot change it mid-stream.
     */
    List<String> broadcasts() {
        return new ArrayList<>(shadowOf(context).getBroadcastIntents()).stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** The frame count an AVI file's main header or an MP4 file's sample table gives. */
    static int frameCount(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so indexOf in the text gives byte offsets
        // into the array.
        String text = new String(bytes, "ISO-8859-1");
        if (file.getName().endsWith(".avi")) {
            // In the avih chunk, the total-frame field follows the four-byte id, the four-byte
            // size and four more four-byte fields: 4 + 4 + 16 = 24, read little-endian.
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(text.indexOf("avih") + 24);
        }
        // In an stsz box, the sample count follows the four-byte type, four bytes of version and
        // flags and a four-byte sample size: 12 bytes on, read big-endian.
        return ByteBuffer.wrap(bytes).getInt(text.indexOf("stsz") + 12);
    }

    /**
     * For example, frames(40, 1000, 90000) gives a single key frame, frame 0, with stamps from
     * 90000 to 207000.
     */
    static List<RecordFrameObj> frames(int count, int keyEvery, int stamp) {
        List<RecordFrameObj> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(frame(i, stamp + i * TICKS, i % keyEvery == 0));
        }
        return frames;
    }

    @Test
    public void recordsFramesToAviAndMp4Files() throws Exception {
        // Both formats go through the same steps, and each file is picked out by its extension.
        for (int type : new int[] {H264Decoder.RecordType.AVI, H264Decoder.RecordType.MP4}) {
            String extension = type == H264Decoder.RecordType.AVI ? ".avi" : ".mp4";
            RecordUtil util = recorder(30, type);
            util.recordMinimumFrameCount(10);
            util.StartRecord();
            assertTrue(util.getRecordStatus());
            // The last frame stays held, waiting for the next one.
            feed(util, frames(40, 1000, 90000));
            stop(util);
            assertFalse(util.getRecordStatus());

            // The folder was emptied before the test, so the only file with this extension is the
            // one this pass just wrote.
            File file = files().stream().filter(f -> f.getName().endsWith(extension)).findFirst().get();
            assertTrue(file.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\" + extension));
            // 40 frames fed, less the one still held, gives 39.
            assertEquals(39, frameCount(file));
            // The reduce keeps the last matching broadcast, so the MP4 pass does not pick up the
            // AVI pass's thumbnail.
            Intent thumbnail = shadowOf(context).getBroadcastIntents().stream()
                    .filter(i -> i.getAction().equals(RecordUtil.RECORD_THUMBNAIL)).reduce((a, b) -> b).get();
            // The thumbnail path reuses the video file's full name, extension included.
            assertEquals(Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + file.getName(), thumbnail.getStringExtra("ThumbnailPath"));
        }
    }

    @Test
    public void timestampGapIsFilledAtTheNextKeyFrame() throws Exception {
        RecordUtil util = recorder(30, H264Decoder.RecordType.AVI);
        util.recordMinimumFrameCount(1);
        util.StartRecord();
        List<RecordFrameObj> frames = frames(3, 1000, 90000);
        // The key frame comes 10.5 frame times after frame 2: ten fill frames make up the gap.
        int key = 90000 + 2 * TICKS + 21 * TICKS / 2;
        // Frame 2 is at 96000 and the key frame at 127500, a gap of 31500 ticks, or 10.5 times
        // 3000.
        frames.add(frame(3, key, true));
        frames.add(frame(4, key + TICKS, false));
        frames.add(frame(5, key + 2 * TICKS, false));
        feed(util, frames);
        stop(util);

        File file = files().get(0);
        // Frames 0 to 4 are written and frame 5 stays held, so 5 frames plus 10 fill frames give
        // 15.
        assertEquals(15, frameCount(file));
        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        String skip = new String(RecordUtil.FHD_Skip, 0, 6, "ISO-8859-1");
        // The split limit of -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of matches.
        assertEquals(10, text.split(skip, -1).length - 1);
        // Frame 2 (picture order 4) is written first; the fill frames go on from 6 in steps of 2.
        for (int i = 0, at = text.indexOf(skip); i < 10; i++, at = text.indexOf(skip, at + 1)) {
            assertEquals(6 + 2 * i, text.charAt(at + 7));
        }
    }

    @Test
    public void longRecordingIsSplitAtTheNextKeyFrame() throws Exception {
        // At 1 fps a one-minute file holds 60 frames.
        RecordUtil util = recorder(1, H264Decoder.RecordType.AVI);
        // Sets the file length in minutes.
        util.setRecordLength(1);
        util.StartRecord();
        List<RecordFrameObj> frames = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            // Stamps are one second apart and only frames 0 and 50 are key frames, so the file
            // runs past 60 frames until the key frame 70 in the next batch. Frames 0 to 68 are
            // written first.
            frames.add(frame(i, 90000 * (i + 1), i % 50 == 0));
        }
        feed(util, frames);
        Thread.sleep(1000); // the next file is named after a later second
        frames.clear();
        for (int i = 70; i < 76; i++) {
            frames.add(frame(i, 90000 * (i + 1), i == 70));
        }
        feed(util, frames);
        stop(util);

        List<File> files = files();
        assertEquals(2, files.size());
        // Frame 69, held when the file closed, is not written.
        assertEquals(69, frameCount(files.get(0)));
        // Frames 70 to 74 go into the second file, and frame 75 stays held at stop.
        assertEquals(5, frameCount(files.get(1)));
    }

    @Test
    public void tooShortFileIsDeleted() throws Exception {
        // No minimum frame count is set; the 29 frames written are too few and the file is
        // deleted.
        RecordUtil util = recorder(30, H264Decoder.RecordType.MP4);
        util.StartRecord();
        feed(util, frames(30, 10, 90000));
        // Creates a thumbnail by hand, with the video's name and a jpg extension, to check that
        // deleting the video also deletes it; createNewFile succeeding shows that the thumbnail
        // folder exists by then.
        File thumbnail = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, files().get(0).getName().replace("mp4", "jpg"));
        assertTrue(thumbnail.createNewFile());
        stop(util);

        assertEquals(List.of(), files());
        assertFalse(thumbnail.exists());
        assertTrue(broadcasts().contains(RecordUtil.RECORD_FILE_FAIL));
    }

    @Test
    public void noCardOrTooLittleSpaceWritesNoFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RecordUtil util = recorder(30, H264Decoder.RecordType.AVI);
        // An unmounted card reports 0.
        assertEquals(0, util.getSDCardFreeSize());
        util.StartRecord();
        // The thread should give up on its own; join waits at most 5 s.
        util.mRecordThread.join(5000);
        assertFalse(util.getRecordStatus());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 51200 blocks of 4096 bytes are 209715200 bytes, exactly 200 MB, which is still too
        // little to record.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        util = recorder(30, H264Decoder.RecordType.AVI);
        assertEquals(200, util.getSDCardFreeSize());
        util.StartRecord();
        util.mRecordThread.join(5000);
        assertFalse(util.getRecordStatus());

        // One broadcast per attempt and nothing else: no start or thumbnail notice.
        assertEquals(List.of(RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT, RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT), broadcasts());
        assertEquals(List.of(), files());
    }
}
