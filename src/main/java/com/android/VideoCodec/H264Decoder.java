/*
 * Declares the native entry points of the Recorder library for writing H.264 video and audio to
 * AVI or MP4 files and for decoding frames. A load failure is only printed, so calling any of
 * these methods afterwards throws UnsatisfiedLinkError. RecordUtil calls setH264Header, then
 * initRecoder, recordVideo for each frame, and finally closeRecoder and closeVideoRecorder.
 */
package com.android.VideoCodec;

public class H264Decoder {
    /**
     * These values go to setH264Header as recordType, and RecordUtil uses them to pick the file
     * extension.
     */
    public class RecordType {
        public static final int AVI = 1;
        public static final int MP4 = 2;
    }

    static{
        try{
            System.loadLibrary("Recorder");
        }
        catch(UnsatisfiedLinkError ule){
            System.out.println("loadLibrary(Recorder)," + ule.getMessage());
        }
    }


    public static native void codecInit2();
    public static native boolean initRecoder(String strSavePath,int nWidth, int nHeight, int nFpsDivider);
    public static native boolean closeVideoRecorder();
    public static native boolean closeRecoder();

    public static native void recordVideo(byte[] pInPut, int nLength, int iskeyframe, int frameNo);
    public static native void recordAudio(byte[] pInPut, int nLength);

    public static native int frameDecodeFast(byte[] pInPut, int nLength, byte[] pOutPut);
    public static native int setH264Header(byte[] hd, int hdlen, int recordType);

}
