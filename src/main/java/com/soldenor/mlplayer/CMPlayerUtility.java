/*
 * Wraps a native media player: playback, seek, volume, rotation and draw size are native methods
 * working on the handle in mNativeContext, and events come back through PostToFunc and
 * PostToVideoDraw. PostToFunc turns an event code and two arguments into a Message for handlerMsg,
 * so CallMessage runs the matching observer callback on the handler's thread. PostToVideoDraw
 * instead calls the observer directly on the calling thread. Observer events dereference
 * mPlayerObserver without a null check, so an observer must be set, through the constructor or
 * SetObserver, before events arrive.
 */
package com.soldenor.mlplayer;

import android.os.Handler;
import android.os.Message;
import android.view.Surface;

public class CMPlayerUtility {
	public IMDataInter.IMPlayerUtilityObserver mPlayerObserver = null;
	
	
	//--------------------------------------------------------------------
	// Variables Definition
	//--------------------------------------------------------------------	
	public String m_sDes = null;
	public String mStatusText = null;
	public int mNativeContext = 0; //native handle
	
	public  native boolean 	Init();
	public  native void 	Close();
	
	public  native void 	OpenFile(String sFile, int opentype);
	public  native void 	OpenUrl(String url, int opentype, String drmxml);
	public  native void 	Stop();
	public  native void 	Play();
	public  native void 	Pause();
	
	public  native int 		GetPosition();
	public  native void		SetPosition(int position);
	public  native boolean 	IsDataCompleted();
	
	public  native int		GetVolume();
	public  native int		MaxVolume();
	public  native void		SetVolume(int volume);
	public  native void		VolUp();
	public  native void		VolDown();
	public  native boolean 	IsManuPause();
	public  native void		SetManuPause(boolean bPause); //set manual pause state
	public  native void		SetVolPer(int percent);

	public  native void 	SetBufTime(int time);
	public  native boolean 	IsPlaying(); 
	public	native int		Duration();
	
	public  native int		GetOpenType();
	public	native	void	SetDrawSize(int width, int height);
	
	public	native void		SetRotation( int rotation );
	public	native int		GetRotation();
	
	 /**
	  * Event codes accepted by PostToFunc; CallMessage maps codes 1 to 4 to observer callbacks,
	  * while code 5 stops playback instead of notifying.
	  */
	 private final int MSG_StateChange = 1;
	 private final int MSG_ProgressChange = 2;
	 private final int MSG_OnAllCompleted = 3;  //all completed
	 private final int MSG_OnError = 4;
	 private final int MSG_NotifyStop = 5;
	 
	public CMPlayerUtility(IMDataInter.IMPlayerUtilityObserver obs)
	{
	    mPlayerObserver = obs;
	}

	public void SetObserver(IMDataInter.IMPlayerUtilityObserver obs)
	{
		mPlayerObserver = obs;
	}
	
	public void SetSurface(Surface surface, int width, int height)
	{
		  this.SetDrawSize(width, height);
	}
	
	/**
	 * Runs on the handler's thread. It returns false for unknown codes, so handleMessage falls
	 * back to the default Handler behaviour. MSG_NotifyStop calls the native Stop here rather than
	 * on the thread that posted it.
	 */
	private boolean CallMessage(int no, int arg1, int arg2) {
		switch (no) {
		case MSG_StateChange:
			mPlayerObserver.StateChange(arg1, arg2);
			break;
		case MSG_ProgressChange:
			mPlayerObserver.ProgressChange(arg1, arg2);
			break;
		case MSG_OnAllCompleted:
			mPlayerObserver.OnAllCompleted();
			break;
		case MSG_OnError:
			mPlayerObserver.OnError(arg1);
			break;
		case MSG_NotifyStop:
			this.Stop();
			break;
		default:
			return false;//not handled
		}
		return true;
	}
	 
	 /**
	  * Entry point for player events: it queues the event rather than calling the observer, so
	  * callbacks run on the thread that owns handlerMsg, not on the caller's thread.
	  */
	 public void PostToFunc( int no, int arg1, int arg2)
	 {
		 sendmessage(no, arg1, arg2);
	 }
	 
	 
	 /**
	  * Built with the no-argument constructor, so it binds to the Looper of the thread that
	  * constructs this object; that thread needs a Looper.
	  */
	 private Handler handlerMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!CallMessage(msg.what, msg.arg1, msg.arg2))
				super.handleMessage(msg);
		}
	};
	 
	private void sendmessage(int no, int arg1, int arg2)
	{
			Message msg = new Message();
			
			msg.what = no;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			
			if (handlerMsg != null) {
				handlerMsg.sendMessage(msg);
			}
	}

	/**
	 * Unlike PostToFunc, this runs VideoDraw synchronously on the calling thread, passing the int
	 * array and its width and height straight through.
	 */
	public void PostToVideoDraw( int dat[], int width, int height)
	{
		mPlayerObserver.VideoDraw( dat, width, height );//will display frame
	}
}
