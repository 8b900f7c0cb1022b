package com.android.VideoCodec;

/**
 * A queued frame for RecordUtil. The array is kept by reference because recordFrame rewrites bytes
 * 6 and 7 of it in place.
 */
public class RecordFrameObj {
    int 			mTtimeStamp;
    boolean			isKeyFrame = false;
    byte[]			framedata;

    public RecordFrameObj(byte[] p,int timeStamp,boolean isI){
        mTtimeStamp = timeStamp;
        framedata   = p;
        isKeyFrame  = isI;
    }

    public void setTimeStamp(int timeStamp){
        mTtimeStamp  = timeStamp;
    }

    public int getTimeStamp(){
        return mTtimeStamp;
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
