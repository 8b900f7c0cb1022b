/*
 * Decodes H.264 frames from a bounded queue through one MediaCodec decoder, or two when a second
 * Surface is given, rendering each decoded frame to its Surface. A caller configures the codecs
 * with one of the videoConfiguration overloads, starts them with VideoStart, then videoRun starts
 * a thread that feeds queued frames in, renders output and paces itself to the frame rate.
 * Producers add frames with putVideoQueue while the thread consumes them. The thread and callers
 * share isRunning, the flush flags, the frame counter read by getFps and the seek time base.
 * videoStop ends the loop, which then stops the codecs, and videoRelease frees them.
 */
package com.bravador;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerUtil {

	/**
	 * Joined with "avc" to give the MIME type "video/avc" passed to MediaFormat.
	 */
	private static final String VIDEO = "video/";
	public static final String BROADCAST_RENEW_SEEKBAR = "BROADCAST_RENEW_SEEKBAR";
	public static final String BROADCAST_VIDEO_QUEUE_EMPTY = "BROADCAST_VIDEO_QUEUE_EMPTY";
	MediaCodec video_decoder,video_decoder2;
	volatile boolean isRunning = false;
	int mCurrentFrameRate = 0;
	/**
	 * Wait, in microseconds, for each dequeue call on a codec, so each one blocks for up to 10 ms.
	 */
	long TIMEOUT_US = 10000;
	private String TAG = "PlayerUtil";
	
	/**
	 * Holds up to 10000 frames; putVideoQueue blocks once it is full.
	 */
	BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
	BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
	MediaFormat gl_VideoOutputFormat;
	/**
	 * Timestamp at which the current seekbar step began; checkMoveSeek moves it forward one step
	 * at a time.
	 */
	long mTimeBase = 0;
	Context mContext;
	int gl_FPS;
	/**
	 * Makes sure the queue-empty broadcast goes out once per run of empty polls, not on every
	 * iteration.
	 */
	private boolean isSendQueueEmpty = false;
	/**
	 * Set by callers and cleared by the decoding thread, which does the flush itself; volatile so
	 * the thread sees the change.
	 */
	private volatile boolean mFlushFlag = false;
	private boolean mFlushFlag2 = false;
	
	private boolean mIsDualView = false;
	
	public int getVideoQueueSize(){
		if(video_data_Queue != null){
			return video_data_Queue.size(); 
		}else{
			return 0;
		}
	}
	
	public void setTimeBase(long base){
		mTimeBase = base;
	}
	
	public static int def = 990000;
	/**
	 * Sends a seekbar broadcast each time the frame timestamp reaches one step past mTimeBase.
	 * Integer division sets the step: at 30 fps it is (1000/30)*30*1000 = 33*30*1000 = 990000, at
	 * 15 fps 66*15*1000 = 990000, at 25 fps 40*25*1000 = 1000000. The base moves one step per
	 * call, so a jump of several steps produces one broadcast per frame until it catches up. A
	 * frame rate of zero makes the division throw.
	 */
	private void checkMoveSeek(long timeStamp){
		
		if(timeStamp >= mTimeBase + ((1000 / mCurrentFrameRate) * mCurrentFrameRate * 1000)){
			Intent i = new Intent(BROADCAST_RENEW_SEEKBAR);
			mTimeBase += ((1000 / mCurrentFrameRate) * mCurrentFrameRate * 1000);
			mContext.sendBroadcast(i);
		}
			
	}
	
	public PlayerUtil(Context context){
		video_data_Queue.clear();
		audio_data_Queue.clear();
		video_decoder = null;
		isRunning = false;
		mContext = context;
		mIsDualView = false;
	}
	
	/**
	 * Returns how many frames the primary decoder has rendered since the last call, then resets
	 * the count to zero.
	 */
	public int getFps() {
		int tmpFPS = gl_FPS;
		gl_FPS = 0;
		return tmpFPS;
	}
	
	
	/**
	 * Builds an AVC format from the caller's width, height and SPS/PPS headers, passed as the
	 * csd-0 and csd-1 codec-specific data. The input buffer size is width*height bytes, for
	 * example 1280*720 = 921600, so each queued frame must fit in that. With a second Surface, a
	 * second decoder gets its own copy of the same format. isRunning becomes true only when
	 * configuration reaches the end; the early return leaves it false, so a later decoding loop
	 * exits at once.
	 */
	public void videoConfiguration(int width,int height,int frameRate, Surface surface, byte[] header_sps, byte[] header_pps,Surface surface2) throws IOException {
		mIsDualView = false;
		if(surface2 != null){
			mIsDualView = true;
			video_decoder2 = MediaCodec.createDecoderByType("video/avc");
		}
		
		mCurrentFrameRate = frameRate;
		video_decoder = MediaCodec.createDecoderByType("video/avc"); //H264, 支援其他格式需要進行修改
		MediaFormat format = MediaFormat.createVideoFormat(VIDEO + "avc", width, height);
		
		format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
		format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);
		format.setInteger(MediaFormat.KEY_DURATION,63446722);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		if(video_decoder == null)
			return;
		video_decoder.configure(format, surface, null , 0);	
		
		if(mIsDualView){
			MediaFormat format2 = MediaFormat.createVideoFormat(VIDEO + "avc", width, height);
			
			format2.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			format2.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
			format2.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);
			format2.setInteger(MediaFormat.KEY_DURATION,63446722);
			format2.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			Log.d("Marlo","video_decoder2 config...");
			video_decoder2.configure(format2, surface2, null , 0);
		}
		
		// Any exception here leaves gl_VideoOutputFormat as it was and does not stop
		// configuration.
		try{
			gl_VideoOutputFormat = video_decoder.getOutputFormat();
		}catch(Exception e){
			
		}
		isRunning = true;
	}
	
	/**
	 * Picks a built-in resolution and parameter set from state: 3 gives 640x360, 4 gives 1280x720,
	 * and any other value gives 1920x1080. The input buffer size matches the pixel count, for
	 * example 640*360 = 230400 bytes. Only state 3 sets a duration. In dual view both decoders are
	 * configured with the same MediaFormat object.
	 */
	public void videoConfiguration(int frameRate,int state, Surface surface,Surface surface2) throws IOException {
		
		MediaFormat format = null;
		byte[] header_sps = null;
		byte[] header_pps = null;
		
		mCurrentFrameRate = frameRate;
		mIsDualView = false;
		if(surface2 != null){
			mIsDualView = true;			
			video_decoder2 = MediaCodec.createDecoderByType("video/avc"); //H264, 支援其他格式需要進行修改
		}
		video_decoder = MediaCodec.createDecoderByType("video/avc"); //H264, 支援其他格式需要進行修改
		
		if(state == 3){

			format = MediaFormat.createVideoFormat(VIDEO + "avc", 640, 360);
			
			header_sps = new byte[]{00,00,00,01,103,100,0x40,0x29,(byte)0xAC,0x2C,(byte)0xA8,(byte)0x0A,(byte)0x02,(byte)0xFF,(byte)0x95};
			header_pps = new byte[]{00,00,00,01,104,(byte)0xEE,0x38, (byte)0x80};
			
			format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);
			format.setInteger(MediaFormat.KEY_DURATION,63446722);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		
		}else if(state == 4){

			format = MediaFormat.createVideoFormat(VIDEO + "avc", 1280, 720);
			header_sps = new byte[]{00,00,00,01,103,100,0x40,0x29,(byte)0xAC,0x2C,(byte)0xA8,(byte)0x05,(byte)0x00,(byte)0x5B,(byte)0x90};
			header_pps = new byte[]{00,00,00,01,104,(byte)0xEE,0x38, (byte)0x80};
			
			format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280 * 720);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		}else{
			format = MediaFormat.createVideoFormat(VIDEO + "avc", 1920, 1080);
			header_sps = new byte[]{00,00,00,01,103,100,0x40,0x29,(byte)0xAC,0x2C,(byte)0xA8,0x07,(byte)0x80,0x22,0x7e,(byte)0x54};
			header_pps = new byte[]{00,00,00,01,104,(byte)0xEE,0x38, (byte)0x80};
			
			format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920*1080);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		}
		
		if(video_decoder == null)
			return;
		video_decoder.configure(format, surface, null , 0);
		if(mIsDualView)
			video_decoder2.configure(format, surface2, null , 0);
		try{
			gl_VideoOutputFormat = video_decoder.getOutputFormat();
		}catch(Exception e){
			
		}
		isRunning = true;
	}
	
	/**
	 * Discards frames still waiting in the queue; none of them reach a decoder.
	 */
	public void clearVideoQueue(){
		Log.d("Marlo","========clearVideoQueue====");
		if(video_data_Queue != null)
			video_data_Queue.clear();
	}
	
	/**
	 * Blocks while the queue holds 10000 frames, until the decoding thread takes one; an interrupt
	 * while waiting is thrown to the caller.
	 */
	public void putVideoQueue(FrameObject obj) throws InterruptedException{
		
		if(video_data_Queue != null)
			video_data_Queue.put(obj);
	
	}
	
	/**
	 * Only raises flags; the decoding thread flushes the codecs at the top of its next iteration,
	 * so the flush happens on the thread that drives them.
	 */
	public void videoDecoderFlush(){
		mFlushFlag = true;
		mFlushFlag2 = true;
	}
	
	/**
	 * Moves the configured codecs into the running state, so it must follow videoConfiguration and
	 * come before the decoding thread dequeues buffers. The optional flush empties them straight
	 * after start. The rendered-frame count restarts at zero.
	 */
	public void VideoStart(boolean isFlush) {
		if(video_decoder != null){
			video_decoder.start();
			if(isFlush)
				video_decoder.flush();
			if(mIsDualView){
				video_decoder2.start();
			if(isFlush)
				video_decoder2.flush();
			}
			gl_FPS = 0;
		}
	}
	
	/**
	 * Decoding loop for one or two decoders. Each pass handles a pending flush, or else moves at
	 * most one queued frame into each decoder, renders at most one output buffer from each and
	 * sleeps out the rest of the frame period. Exceptions inside a pass are logged and the loop
	 * goes on. Once isRunning is false it stops the codecs.
	 */
	Runnable mediaRunnable = new Runnable() {
		
		@Override
		public void run() {
			int outIndex;
			
			// The buffer arrays are read once; only the output array is refetched, when the codec
			// reports INFO_OUTPUT_BUFFERS_CHANGED.
			ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
			
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			ByteBuffer[] inputBuffers2 = null;
			ByteBuffer[] outputBuffers2 = null;
			
			if(mIsDualView){
				inputBuffers2 = video_decoder2.getInputBuffers();
				outputBuffers2 = video_decoder2.getOutputBuffers();
			}
			
			int outIndex2;
			MediaCodec.BufferInfo info2 = new MediaCodec.BufferInfo();
			while (isRunning ) {
				long currTime = System.currentTimeMillis();
				FrameObject currentObj = null;
				try {
					int inIndex = -1;
					int inIndex2 = -1;
					if(mFlushFlag){
						Log.d("Marlo","flush");
						mFlushFlag = false;
						video_decoder.flush();
						if(mIsDualView){
							video_decoder2.flush();
						}
						// Skips feeding and pacing for this pass, so the next pass starts on the
						// flushed codecs.
						continue;
					}else {
						
						try {
							inIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
							if(mIsDualView){
								inIndex2 = video_decoder2.dequeueInputBuffer(TIMEOUT_US);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
							return;
						}
						
						if (inIndex >= 0) {

							ByteBuffer buffer = inputBuffers[inIndex];
							buffer.clear();
							
							//如果Queue不是空的的話才會取出
							if(!video_data_Queue.isEmpty()){
								isSendQueueEmpty = false;
								try {
									FrameObject frameObj = video_data_Queue.take();
									byte[] data = frameObj.getData();
									
									currentObj = frameObj;
									checkMoveSeek(frameObj.getTimeStamp());
									
									buffer.put(data);
									
									if (mCurrentFrameRate == 15) {
										// All three branches pass the frame's own timestamp, so
										// the frame rate does not change what is queued.
										video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
									} else if (mCurrentFrameRate == 30) {
										video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
									} else {
										video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
									} 
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								
							}else{
								// The first empty poll after frames were flowing sends one
								// broadcast; taking a frame re-arms it.
								if(isSendQueueEmpty == false){
									isSendQueueEmpty = true;
									Intent i = new Intent(BROADCAST_VIDEO_QUEUE_EMPTY);
									mContext.sendBroadcast(i);
								}
								try {
									Thread.sleep(2);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								// A dequeued input buffer stays with the caller until it is
								// queued, so an empty buffer is handed back to the codec. Its
								// timestamp is about one frame period: 66 at 15 fps, 33 at 30 fps,
								// and 1000/rate otherwise, such as 40 at 25 fps.
								if (mCurrentFrameRate == 15) {
									video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
								} else if (mCurrentFrameRate == 30) {
									video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
								} else {
									video_decoder.queueInputBuffer(inIndex, 0, 0, 1000 / mCurrentFrameRate, 0);
								}
							}
						}
						outIndex = video_decoder.dequeueOutputBuffer(info,TIMEOUT_US);
						
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = video_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player","New format " + video_decoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;

						default:

							ByteBuffer buffer = outputBuffers[outIndex];
							
							 // Passing true renders the buffer to the configured Surface; gl_FPS
							 // counts only the primary decoder's renders.
							 video_decoder.releaseOutputBuffer(outIndex,true);
							 
							 gl_FPS++;
							 break;
						}
						
						if(mIsDualView){
							
							if (inIndex2 >= 0) {

								ByteBuffer buffer = inputBuffers2[inIndex2];
								buffer.clear();
								
								//如果Queue不是空的的話才會取出
								if(currentObj != null){
								
									byte[] data = currentObj.getData();
									
									buffer.put(data);
									
									if (mCurrentFrameRate == 15) {
										video_decoder2.queueInputBuffer(inIndex2, 0, data.length, currentObj.getTimeStamp(), 0);
									} else if (mCurrentFrameRate == 30) {
										video_decoder2.queueInputBuffer(inIndex2, 0, data.length, currentObj.getTimeStamp(), 0);
									} else {
										video_decoder2.queueInputBuffer(inIndex2, 0, data.length, currentObj.getTimeStamp(), 0);
									} 
									
								}else{
									
									try {
										Thread.sleep(2);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									if (mCurrentFrameRate == 15) {
										video_decoder2.queueInputBuffer(inIndex2, 0, 0, 66, 0);
									} else if (mCurrentFrameRate == 30) {
										video_decoder2.queueInputBuffer(inIndex2, 0, 0, 33, 0);
									} else {
										video_decoder2.queueInputBuffer(inIndex2, 0, 0, 1000 / mCurrentFrameRate, 0);
									}
								}
							}
							outIndex2 = video_decoder2.dequeueOutputBuffer(info2,TIMEOUT_US);
							
							switch (outIndex2) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
								outputBuffers2 = video_decoder2.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								Log.d("RTSP Player","New format " + video_decoder2.getOutputFormat());
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;

							default:

								ByteBuffer buffer = outputBuffers2[outIndex2];
								
								 video_decoder2.releaseOutputBuffer(outIndex2,true);

								 break;
							}
							
						}
						
						// Sleeps out what is left of one frame period. At 30 fps the period is
						// 1000/30 = 33 ms, so a pass that took 10 ms sleeps 23 ms; a pass longer
						// than the period does not sleep.
						long passTime = System.currentTimeMillis() - currTime;
						if (passTime < 1000 / mCurrentFrameRate) {
							int sleepTime = (int) ((1000 / mCurrentFrameRate) - passTime);
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(video_decoder != null)
				video_decoder.stop();
			if(mIsDualView){
				video_decoder2.stop();
			}
		}
	};
	
	/**
	 * Single-decoder form of the loop. On a flush request it queues an end-of-stream buffer when
	 * an input buffer is free, flushes the codec and starts the next pass. The loop ends when
	 * isRunning is false or the output reports end of stream. An exception skips that pass's
	 * pacing sleep.
	 */
	Runnable mediaRunnable4 = new Runnable() {
		@Override
		public void run() {
			int inIndex = -1;
			int outIndex;
			
			ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			while (isRunning ) {
				long currTime = System.currentTimeMillis();
				try {
					
					try {
						inIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					
					if(mFlushFlag){
						mFlushFlag = false;
						if(inIndex >= 0)
							video_decoder.queueInputBuffer(inIndex,0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						video_decoder.flush();
						continue;
					}
					
					if (inIndex >= 0) {

						ByteBuffer buffer = inputBuffers[inIndex];
						buffer.clear();
						
						//如果Queue不是空的的話才會取出
						if(!video_data_Queue.isEmpty()){
							isSendQueueEmpty = false;
							try {
								FrameObject frameObj = video_data_Queue.take();
								byte[] data = frameObj.getData();
								checkMoveSeek(frameObj.getTimeStamp());
								buffer.put(data);
								
								if (mCurrentFrameRate == 15) {
									video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
								} else if (mCurrentFrameRate == 30) {
									video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
								} else {
									video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
								} 
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							
						}else{
							
							if(isSendQueueEmpty == false){
								isSendQueueEmpty = true;
								Intent i = new Intent(BROADCAST_VIDEO_QUEUE_EMPTY);
								mContext.sendBroadcast(i);
							}
							
							try {
								Thread.sleep(5);
							} catch (Exception e2) {
							}
							if (mCurrentFrameRate == 15) {
								video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
							} else if (mCurrentFrameRate == 30) {
								video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
							} else {
								video_decoder.queueInputBuffer(inIndex, 0, 0, 1000 / mCurrentFrameRate, 0);
							} 
						}
					}
					outIndex = video_decoder.dequeueOutputBuffer(info,TIMEOUT_US);
					
					switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
						outputBuffers = video_decoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d("RTSP Player","New format " + video_decoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						break;
						
					default:

						ByteBuffer buffer = outputBuffers[outIndex];
						
						 video_decoder.releaseOutputBuffer(outIndex,true);
						 
						 gl_FPS++;
						 break;
					}
					
					// info is updated only by dequeueOutputBuffer, so this reads the flags of the
					// last buffer it returned.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
					long passTime = System.currentTimeMillis() - currTime;
					if (passTime < 1000 / mCurrentFrameRate) {
						int sleepTime = (int) ((1000 / mCurrentFrameRate) - passTime);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
			}
			
			// Stop errors are logged so they do not end the thread with an exception.
			try{
				if(video_decoder != null)
					video_decoder.stop();
			}catch(Exception e){
				Log.d(TAG,"decoder stop exception ="+e.toString());
			}
				
		}
	};
	
	/**
	 * Always runs mediaRunnable on a new thread. videoConfiguration and VideoStart must have
	 * run first.
	 */
	public void videoRun() {
		Thread t = new Thread(mediaRunnable);
		t.start();
	}
	
	/**
	 * Only clears the flag; the running loop sees it at the start of its next pass, after its
	 * current dequeue waits and pacing sleep, and then stops the codecs.
	 */
	public void videoStop() {
		isRunning = false;
	}
	
	/**
	 * Frees the codecs and nulls the fields, so a second call does nothing. The second decoder is
	 * freed only while dual view is set.
	 */
	public void videoRelease() {
		if (video_decoder != null) {
			video_decoder.release();
			video_decoder = null;
		}
		
		if(mIsDualView){
			if (video_decoder2 != null) {
				video_decoder2.release();
				video_decoder2 = null;
			}
		}
	}
	
	public void audioConfiguration(){
	}
	
	public void audioPlay(){
	}
	
	public void audioRun(){

	}

	public void audioClose(){
	
	}
}
