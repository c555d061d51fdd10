/*
 * Drives one camera stream. Init stores the device address, port and credentials. Player_Start
 * then builds a DahuaSource, gives it those details, the channel list and this core, and connects
 * it on a background thread. On success the thread posts to h264handler, which starts the
 * DecodeDisplay. The byte and frame queues are public fields of this core, which both source and
 * decoder receive. Isopening blocks a second start until the handler runs or the connect fails;
 * Player_Stop and Player_Realse stop the source and empty the queues.
 */
package com.player.Core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.player.Source.ArrayQueue;
import com.player.Source.DahuaSource;
import com.player.Source.MEPacketQueue;
import com.player.Source.SDKError;
import com.player.Source.SourceInterface;
import com.video.h264.DecodeDisplay;

import java.util.ArrayList;

public class MEPlayerCore {
	public Context mContext;

	public String myAdrress = null;
	public String myPassword = null;
	public String myUsername = null;
	public int myPort = 0;

	/**
	 * Stays true until the first stop or release, so with no source GetPlayerState reports
	 * Statue_Ready before that and Statue_STOP after.
	 */
	public boolean firststate = true;
	public boolean ThreadisTrue = false;

	
	private SourceInterface mSourceControl =null;

	
	private boolean Isopening = false;
	public boolean IsSnapPicture = false;
	public boolean IsSnapVideo =false;
	/**
	 * Byte rings of 131072 slots, holding at most 131071 bytes each; the two frame queues hold at
	 * most 199 frames each.
	 */
	public ArrayQueue mQueue = new ArrayQueue(1024*128);
	public ArrayQueue mQueuecmd = new ArrayQueue(1024*128);
	public MEPacketQueue mPacket = new MEPacketQueue(200);
	public MEPacketQueue mPacketaudio = new MEPacketQueue(200); 
	
	public int audiotype = 0;
	public boolean voicePause = false;
	public int videotype = 0;
	public int UserNameErrorIndex = 0;
	public boolean IsinPlayerView = true;
	public int PtzStep = 5;
	
	
	private DecodeDisplay decoder=null;
	private ArrayList<String> ChanelNames = new ArrayList<String>();
	
	public MEPlayerCore(Context tempmContext) {
		super();
	
		this.mContext =tempmContext;
	
		
	}

	/**
	 * Returns true only when a start is already in progress; otherwise it returns false at once
	 * and the outcome shows later, as a decoder start or as Isopening going back to false.
	 */
	public boolean Player_Start(final int tempCurChanelIndex,final ImageView ImageViewObj) {
		try {
			if(Isopening){
			  return true;
			}
			Isopening= true;
			// Stopping a playing source first means the new source starts with empty queues and a
			// stopped decoder.
			if(GetPlayerState()==SDKError.Statue_PLAYING){
				Player_Stop();
			}
			ThreadisTrue = true;
		
			
			
			mSourceControl = new DahuaSource();
			
			mSourceControl.SetChanelName(ChanelNames);
			mSourceControl.Source_Init(this);
			mSourceControl.SetDvrInfo(myAdrress, myPort, myUsername, myPassword);
			mSourceControl.SetCurChanel(tempCurChanelIndex);
			
			
			// The decoder is reused across starts and is only rebuilt after Player_Realse has set
			// it to null.
			if(decoder==null)
				decoder = new DecodeDisplay();
			decoder.SetParam(this,ImageViewObj);
			
			// The thread keeps its own source: a stop while it connects drops mSourceControl.
			final SourceInterface source = mSourceControl;
			Thread Threadplay = new Thread(new Runnable() {
				@Override
				public  synchronized void run() {
					boolean ret = source.Source_Start();
					// If the player view was left, or the player stopped, while connecting, the new
					// source is stopped at once and decoding never starts.
					if(!IsinPlayerView || source != mSourceControl) {	
						source.Source_Stop();
						Isopening =false;
						return;
					}
					
					if(ret)
						h264handler.sendMessage(h264handler.obtainMessage());
					else{			
						Isopening =false;
					}
				}
			});
			Threadplay.start();
			
		} catch (Exception e) {
        	Isopening =false;
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Built without a Looper, so it binds to the thread that constructs this core and Decode_Start
	 * runs there; clearing Isopening here lets the next Player_Start through.
	 */
	final Handler h264handler = new Handler() {
		public void handleMessage(Message msg) {
			if(decoder!=null){
			decoder.Decode_Start();
		
			            }
			Isopening =false;
			super.handleMessage(msg);
		};
	};
	public void Init(final String tempAdrress, final int tempPort,
			final String tempUsername, final String tempPassword) {
			myAdrress = tempAdrress;
			myPort    = tempPort;
			myUsername= tempUsername;
			myPassword= tempPassword;
	}
	
	

	public synchronized void Player_Stop() {
			try {
							firststate=false;
							ThreadisTrue = false;
							if(decoder!=null){
								decoder.Decode_stop();
							}
							if(mSourceControl!=null){
								mSourceControl.Source_Stop();
								mSourceControl=null;
							}
							mPacket.clear();
							mPacketaudio.clear();
							mQueuecmd.clear();
							mQueue.clear();
							
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Unlike Player_Stop, it releases the decoder and drops it, and it clears only mPacket and
	 * mQueue.
	 */
	public synchronized void Player_Realse() {
		try {
			firststate=false;
			ThreadisTrue = false;
			
			if(decoder!=null){
				decoder.Release();
				decoder=null;
				}
			if(mSourceControl!=null){
				mSourceControl.Source_Stop();
				mSourceControl=null;
			}
		
			mPacket.clear();
			
			mQueue.clear();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to 8 when no source exists.
	 */
	public int  Get_ChanelNum() {
		if(mSourceControl!=null)
		      return mSourceControl.Source_GetChanelnum();
		else
			 return 8;
	}
	/**
	 * Needs a source from Player_Start, since mSourceControl is called without a null check.
	 */
	public void SetPtz(final int PtzCmd,final int LastPtzCmd) {
		mSourceControl.SetPtz(PtzCmd,LastPtzCmd);
	}
	public void PauseVoice() {
		voicePause = true;	
	}
	
	public void ResumeVoice() {
		voicePause = false;
	}
	

	
	public  synchronized int GetPlayerState() {
		if(mSourceControl!=null){
			return  mSourceControl.GetSourceState();
		}else{
			return firststate ? SDKError.Statue_Ready:SDKError.Statue_STOP;
		}

	}
	public void SetSnapPicture(final boolean SnapPicture) {
		this.IsSnapPicture =SnapPicture;
	}
	public boolean GetIsSnapPicture() {
		return IsSnapPicture;
	}
	public void SetSnapVideo(final boolean SnapVideo) {
		this.IsSnapVideo =SnapVideo;
	}
	public boolean GetIsSnapVideo() {
		return IsSnapVideo;
	}
	public void SetIsinPlayerView(final boolean TempIsinPlayerView) {
		this.IsinPlayerView =TempIsinPlayerView;
	}
	public void SetPtzStep(final int TempPtzStep) {
		this.PtzStep =TempPtzStep;
	}
	public  String GetmyAdrress() {
		return this.myAdrress;
	}
	public  String GetmyUsername() {
		return this.myUsername;
	}
	public  String GetmyPassword() {
		return this.myPassword;
	}
	public  int GetmyPort() {
		return this.myPort;
	}
	public ArrayList<String> GetmyChanelName() {
		return this.ChanelNames;
	}	
}
