/*
 * A mutable holder that goes from whoever queues a frame to the player that reads it; every field
 * can be replaced after construction.
 */
package com.bravador;

/**
 * Holds one frame's bytes with its timestamp and key-frame flag. The array is kept by reference
 * and is not copied.
 */
public class FrameObject {
	/**
	 * An int, so callers holding long microsecond times cast down; it wraps after 2147483647
	 * microseconds, about 35.8 minutes.
	 */
	int 			mTimeStamp;
	boolean			isKeyFrame 	= false;
	byte[]			framedata;
	public FrameObject(byte[] p,int timeStamp,boolean isI){
		mTimeStamp = timeStamp;
		framedata    = p;
		isKeyFrame     = isI;
	}
	public void setTimeStamp(int timeStamp){
		mTimeStamp  = timeStamp;
	}
	public int getTimeStamp()
	{
		return mTimeStamp;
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
