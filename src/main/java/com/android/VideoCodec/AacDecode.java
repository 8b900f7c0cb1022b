/*
 * Declares the AAC decoding entry points of the native AacDecode library; a load failure is only
 * printed, so later calls throw UnsatisfiedLinkError.
 */
package com.android.VideoCodec;

public class AacDecode {
    static{
        try{
            System.loadLibrary("AacDecode");
        }
        catch(UnsatisfiedLinkError ule){
            System.out.println("loadLibrary(Recorder)," + ule.getMessage());
        }
    }
    /*AAC解码模块*/
    public static native int audioDecodeInit();
    public static native void audioDecodeDeAlloc();
    public static native int audioDecode(byte[] pInPut, int nLength, byte[] Out);
}
