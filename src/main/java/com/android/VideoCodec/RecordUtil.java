/*
 * Records queued H.264 frames into AVI or MP4 files named after the current time, using the native
 * recorder on a worker thread. Callers set parameters, which also hand the stream header to native
 * code, then call StartRecord, feed frames through putDataInQueue and end with stopRecord. The
 * worker drains a 1000-slot queue, drops frames before a file's first key frame, and inserts
 * copies of a fixed skip frame so the written frame count keeps pace with elapsed timestamps. At a
 * key frame past the set length it closes the file and opens another; files below the minimum
 * frame count are deleted and reported by broadcast.
 */
package com.android.VideoCodec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dash.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordUtil {

    /**
     * Broadcast actions: the first is sent when free space is 200 MB or less at file creation, the
     * second carries the thumbnail path for a new file, and the third is sent when a too-short
     * file is deleted.
     */
    public static final String LOCAL_SPACE_IS_NOT_ENOUGHT = "LOCAL_SPACE_IS_NOT_ENOUGHT";
    public static final String RECORD_THUMBNAIL = "RECORD_THUMBNAIL";
    public static final String RECORD_FILE_FAIL = "RECORD_FILE_FAIL";

    //  HD skip
    public static final byte[] HD_skip = {0x0, 0x0,0x0,
            0x1, 0x1,(byte)0x9a,
            0x4, 0xb, (byte)0xaf,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x1, (byte)0x3};

    //  Full HD skip
    public static final byte[] FHD_Skip = {0x0, 0x0,0x0,
            0x1, 0x1,(byte)0x9a,
            0x6, 0xb, (byte)0xaf,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, 0x0, (byte)0x3,
            0x0, (byte)0x8D, (byte)0x80};
    public static final String TAG = "RecordUtil";

    /**
     * Defaults of one minute per file at 30 frames per second give 1 * 60 * 30 = 1800 frames
     * before the worker rotates to a new file at the next key frame.
     */
    public static final int DEFAULT_RECORD_LENGTH = 1;
    public static final int DEFAULT_RECORD_FRAME_RATE = 30;

    public static final int LOG_DEBUG = 0;
    public static final int LOG_WARING = 1;
    public static final int LOG_ERROR = 2;
    private static byte[] decodeBuf_hd = new byte[1280*720*2];
    private static byte[] decodeBuf_vga = new byte[640*480*3/2];
    /**
     * Files that end with fewer written frames than this are deleted by SaveThumbnail.
     */
    private int mRecordMinimumCount = 0;
    private Context mContext;
    private byte[] mSPSPPS;
    /**
     * 1 for AVI, 2 for MP4, as in H264Decoder.RecordType; createFile and SaveThumbnail pick the
     * file extension from it.
     */
    public int mRecordType = 0;


    /**
     * Filled by putDataInQueue on the caller's thread and drained by the recording thread; with
     * capacity 1000, put blocks while the queue is full.
     */
    BlockingQueue<RecordFrameObj> mVideoRecord_Queue;

    /**
     * Frame waiting to be written; it goes out only once the next frame shows whether padding must
     * come before it. createFile resets it to null for each new file.
     */
    RecordFrameObj gl_HeldFrameObj;

    private Activity mActivity;

    /**
     * Volatile because stopRecord clears it on the caller's thread while the recording thread and
     * its padding loops poll it.
     */
    private volatile boolean 	isRecording    = false;
    private String  	mRecordPath    = "";
    private int			mRecordFileLengthMinute  = DEFAULT_RECORD_LENGTH;
    private int			mFrameRate     = DEFAULT_RECORD_FRAME_RATE;
    private int         mWidth          = 0;
    private int         mHeight         = 0;

    /**
     * mPrev is the timestamp of the last written frame and stays 0 until a file's first key frame;
     * mPic and mPoc are written into bytes 6 and 7 of each padding frame, with mPoc stepping by 2
     * per frame written in recordFrame.
     */
    private int         mPrev           = 0;
    private int         mPoc            = 0;
    private int         mPic            = 0;
    /**
     * mCount is the frame number passed to recordVideo, mFileLengthCount counts the frames in the
     * current file, and mSum is the time since the first key frame, as timestamp differences
     * divided by 90000.
     */
    private int         mCount          = 0;
    private int         mFileLengthCount = 0;//file length, FrameRate * RecordFileLengthMinute * 60
    private double      mRecordStartTime = 0;
    private double      mSum            = 0;
    private String      mFilename       = "";


    /**
     * Creates the record and thumbnail directories if they are missing; the queue is built here
     * once and reused by every recording.
     */
    public RecordUtil(Context context)
    {
        isRecording = false;
        mVideoRecord_Queue = new ArrayBlockingQueue<RecordFrameObj>(1000);
        mVideoRecord_Queue.clear();
        mContext = context;
        mThumbnailPath = "";

        File recordDir = new File(Const.PHONE_RECORD_PATH);
        if(!recordDir.exists())
            recordDir.mkdirs();
        File thumbnailDir = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
        if(!thumbnailDir.exists())
            thumbnailDir.mkdirs();

    }

    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }

    private String mThumbnailPath = "";
    private int mResolution = 0;
    public void setResolution(int resolution){
        mResolution = resolution;
    }

    public boolean getRecordStatus(){
        return isRecording;
    }
    public void setRecordParameter(int nWidth, int nHeight, int nFrameRate, byte[] spspps, int recordType)
    {
        mFrameRate = nFrameRate;
        mWidth = nWidth;
        mHeight = nHeight;
        // Two seconds of frames, e.g. 60 at 30 fps; this overwrites any earlier
        // recordMinimumFrameCount value, so call that method afterwards to change it.
        mRecordMinimumCount = mFrameRate * 2;
        mSPSPPS = spspps;
        mRecordType = recordType;

        // spspps must not be null. The header is handed over here, before any file is created,
        // with the record type (1 or 2).
        H264Decoder.setH264Header(mSPSPPS, mSPSPPS.length, mRecordType);
    }

    public void setRecordLength(int len){
        mRecordFileLengthMinute = len;
    }

    /**
     * Blocks while 1000 frames are queued; if the wait is interrupted, the stack trace is printed
     * and this frame is dropped.
     */
    public void putDataInQueue(RecordFrameObj frameObj)
    {
        try {
            mVideoRecord_Queue.put(frameObj);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }


    /**
     * The queue is cleared before the running check, so a second call while recording discards
     * pending frames but starts no new thread.
     */
    public void StartRecord(){

        if(mVideoRecord_Queue!=null)
        {
            mVideoRecord_Queue.clear();
        }


        if(isRecording){
            return;
        }

        isRecording = true;

        mRecordThread = new Thread(mRecordRunnable);
        mRecordThread.start();
    }

    public void recordMinimumFrameCount(int count){
        mRecordMinimumCount = count;
    }

    /**
     * Clearing the flag ends the worker's loop, after which it closes the file; WaitForThreadStop
     * then joins it, so the file is closed when this returns unless that join is interrupted.
     */
    public void stopRecord(){
        if(mVideoRecord_Queue!=null)
        {
            mVideoRecord_Queue.clear();
        }

        if(!isRecording)
            return;

        isRecording  = false;

        WaitForThreadStop(mRecordThread);
        mRecordThread = null;

        printLog("thread stop ok");
    }


    Runnable mRecordRunnable = new Runnable(){

        @Override
        public void run() {

            // Timing counters restart for each recording; createFile resets most of them again for
            // every file.
            mPrev = 0;
            mPoc = 0;
            mPic = 0;
            mCount = 0;
            mFileLengthCount = 0;//file length, FrameRate * RecordFileLengthMinute * 60
            mRecordStartTime = 0;
            mSum = 0;
            if(!createFile()){
                isRecording = false;
                return;
            }

            while(isRecording)
            {
                RecordFrameObj frameObj = null;
                // take is called only after isEmpty reports frames, so an empty queue leads to the
                // 1 ms sleep and a fresh isRecording check instead of a blocking wait.
                if(mVideoRecord_Queue.isEmpty()!=true)
                {
                    try
                    {
                        frameObj = mVideoRecord_Queue.take();
                    }catch(Exception e)
                    {
                        printLog(LOG_ERROR, "take queue exception =" + e.toString());
                    }

                }
                if(frameObj!=null)
                {
                    if(frameObj.getIframeTag()){

                        // Rotation happens only at a key frame, so each new file starts with one;
                        // e.g. at one minute and 30 fps it rotates at the first key frame after
                        // 1800 frames.
                        if(mFileLengthCount >= (mRecordFileLengthMinute * 60 * mFrameRate)){
                            printLog("closeVideoRecorder");
                            // SaveThumbnail must run while mFileLengthCount still counts the
                            // closing file, before createFile resets it to 0.
                            H264Decoder.closeRecoder();
                            SaveThumbnail(mThumbnailPath);
                            H264Decoder.closeVideoRecorder();
                            // If the next file cannot be created, recording stops and run returns
                            // without reaching the close calls after the loop; the previous file
                            // is already closed here.
                            if(!createFile()){
                                isRecording = false;
                                return;
                            }
                        }
                    }
                    recordFrame(frameObj);

                }
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // Same order as at rotation: close the recorder, delete the file if it is too short,
            // then close the video recorder.
            H264Decoder.closeRecoder();
            SaveThumbnail(mThumbnailPath);
            H264Decoder.closeVideoRecorder();

        }

    };
    /**
     * Names the file after the current time to the second, with .avi or .mp4. Returns false after
     * broadcasting LOCAL_SPACE_IS_NOT_ENOUGHT when free space is 200 MB or less, which includes
     * unmounted storage (size 0). Otherwise it starts the native recorder and broadcasts the
     * thumbnail path built from the same name.
     */
    private boolean createFile(){
        // Clearing the held frame here and mPrev below makes recordFrame drop input until the next
        // key frame, so every file starts on one.
        gl_HeldFrameObj = null;
        mFileLengthCount = 0;//file length, FrameRate * RecordFileLengthMinute * 60

        /*mCount 從幾開始存，只要有傳0就是從0開始，順序絕對不能亂掉*/
        mCount = 0;
        mPrev = 0;
        mSum = 0;

        Date curDate =  new Date(System.currentTimeMillis());
        SimpleDateFormat   formatter=   new   SimpleDateFormat   ("yyyy-MM-dd-HH-mm-ss");
        String tmpName = "";

        if(mRecordType == H264Decoder.RecordType.AVI){
            tmpName = formatter.format(curDate) + ".avi";
        }else if(mRecordType == H264Decoder.RecordType.MP4){
            tmpName = formatter.format(curDate) + ".mp4";
        }
        printLog("filename=" + tmpName + " lenght=" + mFileLengthCount);
        long size = getSDCardFreeSize();
        if(size <= 200){
            Intent i = new Intent(LOCAL_SPACE_IS_NOT_ENOUGHT);
            mContext.sendBroadcast(i);
            return false;
        }

        // Holds the full path of the video file itself; SaveThumbnail receives it when this file
        // is closed.
        mThumbnailPath = Const.PHONE_RECORD_PATH + "/" + tmpName;


        H264Decoder.initRecoder(Const.PHONE_RECORD_PATH + "/" + tmpName, mWidth, mHeight, mFrameRate);


        Intent i = new Intent(RECORD_THUMBNAIL);
        i.putExtra("ThumbnailPath", Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + tmpName);
        mContext.sendBroadcast(i);
        return true;
    }

    /**
     * Does nothing once the file has reached mRecordMinimumCount frames. Otherwise it deletes the
     * video at path and the .jpg of the same name in the thumbnail directory (name.mp4 gives
     * name.jpg), then broadcasts RECORD_FILE_FAIL.
     */
    private void SaveThumbnail(String path){
        if(mFileLengthCount < mRecordMinimumCount){
            File f = new File(path);
            if(f.exists()){
                f.delete();
            }

            String[] splitPath = path.split("/");
            String tmpFileName = "";
            if(mRecordType == H264Decoder.RecordType.AVI){
                tmpFileName = splitPath[splitPath.length-1].replace("avi", "jpg");
            }else if(mRecordType == H264Decoder.RecordType.MP4){
                tmpFileName = splitPath[splitPath.length-1].replace("mp4", "jpg");
            }

            File snapshotFile = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, tmpFileName);
            if(snapshotFile.exists()){
                snapshotFile.delete();
            }
            Intent i = new Intent(RECORD_FILE_FAIL);
            mContext.sendBroadcast(i);
            return;

        }
    }
    /**
     * Returns free external storage in whole MB, or 0 when it is not mounted; e.g. 51200 free
     * blocks of 4096 bytes give 51200 * 4096 / 1024 / 1024 = 200, which createFile still rejects.
     */
    public long getSDCardFreeSize(){

        String sDcString=android.os.Environment.getExternalStorageState();

        //判斷sd卡是否存在
        if(sDcString.equals(android.os.Environment.MEDIA_MOUNTED)){
            //獲取sd卡路徑
            File pathFile = android.os.Environment.getExternalStorageDirectory();

            android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());

            //獲取SDCard上每個block的SIZE
            long nBlockSize = statfs.getBlockSize();

            //獲取可供程序使用的Block數量
            long nAvailableBlocks = statfs.getAvailableBlocks();

            //計算 SDCard 剩餘大小MB
            long nSDFreeSize = nAvailableBlocks * nBlockSize / 1024 / 1024;

            return nSDFreeSize;
        }
        return 0;
    }

    /**
     * Each frame is held in gl_HeldFrameObj and written only when the next one arrives, because
     * the next frame's key flag decides how the held one is written. Frames before the first key
     * frame of a file are dropped.
     */
    private void recordFrame(RecordFrameObj frameObj){
        // The first key frame starts the timeline: mPrev takes its timestamp, so the check below
        // lets this frame through.
        if(mPrev == 0 && frameObj.getIframeTag()){
            mFileLengthCount = 0;
            mPrev = frameObj.getTimeStamp();
            mRecordStartTime = System.currentTimeMillis();
        }
        if(mPrev == 0){
            return;
        }

        if(gl_HeldFrameObj!=null){
            // Adds the gap from the held frame to the new one; e.g. 3000 / 90000 ≈ 0.033, so at 30
            // fps mFrameRate * mSum grows by about one frame per such gap.
            mSum += (frameObj.getTimeStamp() - gl_HeldFrameObj.getTimeStamp()) / 90000.0;
        }

        if(gl_HeldFrameObj == null){
            gl_HeldFrameObj = frameObj;
            return;
        }

        // The key flag passed to recordVideo describes the held frame, not the new one.
        int tmpFlag = 0;
        if(gl_HeldFrameObj.getIframeTag()){
            tmpFlag = 1;
        }else{
            tmpFlag = 0;
        }

        // Padding is inserted only when the new frame is a key frame, so gaps build up in mSum
        // across a group of frames and are filled in one go.
        if(frameObj.getIframeTag()){

            // When isSmallP is false, the held frame is written unchanged and padding follows it;
            // when true, padding comes first and the held frame's bytes 6 and 7 are overwritten
            // with the running values.
            if(!isSmallP(gl_HeldFrameObj)){

                H264Decoder.recordVideo(gl_HeldFrameObj.getData(), gl_HeldFrameObj.getData().length, tmpFlag, mCount);

                // Bytes 6 and 7 of the written frame seed the padding frames, so frame data must
                // be at least 8 bytes long.
                mPic = gl_HeldFrameObj.getData()[6];
                mPoc = gl_HeldFrameObj.getData()[7];
                mPoc += 2;

                mCount++;
                mFileLengthCount++;
                mPrev = gl_HeldFrameObj.getTimeStamp();


                // Pads until the count catches up with elapsed time; e.g. at 30 fps with mSum 1.0
                // and mCount 25, it writes 5 copies (mCount 25 to 29). The isRecording check lets
                // stopRecord cut a long run short.
                while((mFrameRate * mSum) >  mCount  && isRecording)
                {
                    // A fresh copy for each padding frame, so FHD_Skip itself is never modified
                    // when bytes 6 and 7 change.
                    byte [] skipFrame = new byte[FHD_Skip.length];
                    System.arraycopy(FHD_Skip, 0, skipFrame, 0, FHD_Skip.length);
                    skipFrame[6] = (byte) mPic;
                    skipFrame[7] = (byte)mPoc;
                    H264Decoder.recordVideo(skipFrame, FHD_Skip.length, 0, mCount);

                    mPoc += 2;
                    mCount++;
                    mFileLengthCount++;

                }

            }else{

                while((mFrameRate * mSum) > mCount && isRecording)
                {
                    byte [] skipFrame = new byte[FHD_Skip.length];
                    System.arraycopy(FHD_Skip, 0, skipFrame, 0, FHD_Skip.length);
                    skipFrame[6] = (byte)mPic;
                    skipFrame[7] = (byte)mPoc;
                    printLog("pic ="+mPic+"  poc ="+mPoc);
                    H264Decoder.recordVideo(skipFrame, FHD_Skip.length, 0, mCount);

                    mPoc += 2;
                    mCount++;
                    mFileLengthCount++;

                }


                // Writes into the held frame's own array, so the buffer the caller queued is
                // changed too.
                gl_HeldFrameObj.getData()[6] = (byte)mPic;
                gl_HeldFrameObj.getData()[7] = (byte)mPoc;
                H264Decoder.recordVideo(gl_HeldFrameObj.getData(), gl_HeldFrameObj.getData().length, tmpFlag, mCount);
                mPic = gl_HeldFrameObj.getData()[6];
                mPoc = gl_HeldFrameObj.getData()[7];

                mPoc += 2;

                mCount++;
                mFileLengthCount++;
                mPrev = gl_HeldFrameObj.getTimeStamp();

            }
            gl_HeldFrameObj = frameObj;

        }else{


            // With a non-key new frame no padding is done: the held frame is written, the new one
            // becomes held, and mPic, mPoc and mPrev are taken from the new frame.
            H264Decoder.recordVideo(gl_HeldFrameObj.getData(), gl_HeldFrameObj.getData().length, tmpFlag, mCount);
            gl_HeldFrameObj = frameObj;
            mPic = gl_HeldFrameObj.getData()[6];
            mPoc = gl_HeldFrameObj.getData()[7];
            mPoc += 2;

            mCount++;
            mFileLengthCount++;
            mPrev = gl_HeldFrameObj.getTimeStamp();

        }
    }
    /**
     * True when byte 4 of the frame data equals 1; the data must hold at least 5 bytes.
     */
    private boolean isSmallP(RecordFrameObj frameobj){

        if(frameobj.getData()[4]==1){
            return true;
        }else
            return false;
    }

    /**
     * Writes each frame as it arrives instead of holding it; before a key frame it first pads up
     * to the elapsed time, and frames before the first key frame are dropped. mPic and mPoc are
     * copied from the written frame without the += 2 step.
     */
    private void recordFrame(byte[] data, int timeStamp, boolean isIFrame){
        if(mPrev != 0){
            printLog(String.valueOf(timeStamp - mPrev/90000.0));
            mSum += (timeStamp - mPrev)/90000.0;
            if(isIFrame){
                while((mFrameRate * mSum) > mCount && isRecording)
                {
                    byte [] skipFrame = new byte[FHD_Skip.length];
                    System.arraycopy(FHD_Skip, 0, skipFrame, 0, FHD_Skip.length);
                    skipFrame[6] = (byte)mPic;
                    skipFrame[7] = (byte)mPoc;
                    printLog("pic ="+mPic+"  poc ="+mPoc);
                    H264Decoder.recordVideo(skipFrame, FHD_Skip.length, 0, mCount);

                    mPoc += 2;
                    mCount++;
                    mFileLengthCount++;

                }
            }
        }

        if(mPrev == 0 && isIFrame){
            mPrev = timeStamp;
            mRecordStartTime = System.currentTimeMillis();
        }

        if(mPrev != 0)
        {
            int tmpFlag = 0;
            if(isIFrame){
                tmpFlag = 1;
            }else{
                tmpFlag = 0;
            }

            H264Decoder.recordVideo(data, data.length, tmpFlag, mCount);
            mPic = data[6];
            mPoc = data[7];
            mCount++;
            mFileLengthCount++;
            mPrev = timeStamp;
        }
    }

    /**
     * Set by StartRecord and set back to null by stopRecord once the thread has stopped.
     */
    Thread mRecordThread;

    /**
     * Interrupts the thread, allows about 40 ms (two 20 ms sleeps) for it to end, then waits for it
     * to finish closing the file.
     */
    private boolean WaitForThreadStop(Thread thread)
    {
        if(thread==null)
            return true;
        int iWaitCount=0;
        // In the worker, an interrupt during sleep or take is caught and logged, so it is the
        // cleared isRecording flag that actually ends the loop.
        thread.interrupt();
        while(iWaitCount<2)
        {
            if(thread.isAlive()!=true)
                return true;
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            iWaitCount++;
        }
        // Returns true when the thread ends during the checks or after join; it returns false when
        // join is interrupted or when the thread ends just after the last check.
        if(thread.isAlive()==true)
        {
            try
            {
                thread.join();
                return true;
            }catch(Exception e)
            {
                return false;
            }
        }
        return false;
    }
    private void printLog(String str)
    {
        printLog(LOG_DEBUG, str);
    }
    private void printLog(int level, String str)
    {
    }

}
