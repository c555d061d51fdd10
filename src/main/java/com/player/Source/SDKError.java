/*
 * Integer codes: zero and positive values are connection states, which MEPlayerCore compares
 * against GetSourceState, and negative values are login and other failure results.
 */
package com.player.Source;

public class SDKError {
	public final static int Statue_Ready =          0;
	public final static int Statue_PLAYING =        1;
	public final static int Statue_STOP =           2;
	public final static int Statue_ConnectFail =    3;
	public final static int NET_ConnectingServer  = 4;
	public final static int NET_ConnectingSucess  = 5;
	
	/**
	 * Negative codes run from -1 to -13 without gaps.
	 */
	public final static int NET_LOGIN_ERROR_PASSWORD = -1;
	public final static int NET_LOGIN_ERROR_USER = -2;
	public final static int NET_LOGIN_ERROR_TIMEOUT = -3;
	public final static int NET_LOGIN_ERROR_RELOGGIN = -4;
	public final static int NET_LOGIN_ERROR_LOCKED = -5;
	public final static int NET_LOGIN_ERROR_BUSY = -6;
	public final static int Unknow = -7;
	public final static int NET_Protocal_Error = -8;
	public final static int NET_ERRO = -9;
	public final static int NET_NODATAERRO = -10;
	public final static int Exception_ERRO = -11;
	public final static int NosupportDevice_ERRO = -12;
	public final static int Beyondmaxchannels_ERRO = -13;
	
	
	
	
}
