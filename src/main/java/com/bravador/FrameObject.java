package com.bravador;

/**
 * Holds one frame's bytes with its timestamp and key-frame flag. The array is kept by reference
 * and is not copied.
 */
public class FrameObject {
	int 			mTtimeStamp;
	boolean			isKeyFrame 	= false;
	byte[]			framedata;
	public FrameObject(byte[] p,int timeStamp,boolean isI){
		mTtimeStamp = timeStamp;
		framedata    = p;
		isKeyFrame     = isI;
	}
	public void setTimeStamp(int timeStamp){
		mTtimeStamp  = timeStamp;
	}
	public int getTimeStamp()
	{
		return mTtimeStamp;
	}
	public void setIFramTag(boolean isIFrame)
	{
		isKeyFrame = isIFrame;
	}
	public boolean getIframeTag()
	{
		return isKeyFrame;
	}
	public void setData(byte[] p)
	{
		framedata = p;
	}
	public byte[] getData()
	{
		return framedata;
	}
}
