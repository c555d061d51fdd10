/*
 * Source contract as MEPlayerCore uses it: SetChanelName, Source_Init, SetDvrInfo and SetCurChanel
 * come before Source_Start, which runs on a worker thread and reports success.
 */
package com.player.Source;

import com.player.Core.MEPlayerCore;

import java.util.ArrayList;

public interface SourceInterface {
	
	void SetDvrInfo(final String myAdrress,final int myPort,final String myUsername,final String myPassword);
	boolean Source_Init(final MEPlayerCore mPlayercore) ;
	boolean Source_Start() ;
	void Source_Stop() ;
	int  Source_GetChanelnum() ;
	void SetPtz(final int PtzCmd, final int LastPtzCmd);
	void Source_GetCurrentVideoFrame();
	void SetChanelName(final ArrayList<String>  ChanelNames);
	void SetCurChanel(int iCurChanel);
	int  GetSourceState();
}
