/*
 * Holds one encoded video frame for the recording queue: its bytes, its timestamp and whether it
 * is a key frame. The array is kept by reference, so RecordUtil's edits to bytes 6 and 7 change
 * the caller's buffer.
 */
package com.android.VideoCodec;

public class RecordFrameObj {
    int 			mTimeStamp;
    boolean			isKeyFrame = false;
    byte[]			framedata;

    public RecordFrameObj(byte[] p,int timeStamp,boolean isI){
        mTimeStamp = timeStamp;
        framedata   = p;
        isKeyFrame  = isI;
    }

    public void setTimeStamp(int timeStamp){
        mTimeStamp  = timeStamp;
    }

    public int getTimeStamp(){
        return mTimeStamp;
    }

    public void setIFramTag(boolean isIFrame){
        isKeyFrame = isIFrame;
    }

    public boolean getIframeTag(){
        return isKeyFrame;
    }

    public void setData(byte[] p){
        framedata = p;
    }

    public byte[] getData(){
        return framedata;
    }
}
