package com.stream.dhparser;

/**帧数据类*/
public class FrameInfor {
	/**
	 * Filled through GetOneFrame; fields keep their values between frames when the same instance
	 * is reused.
	 */
	public int FrameRate;		//帧率
	public int Framesize;		//帧大小
	public int VideoTpye;		//视频编码类型
	public int Iframe;			//是否为关键帧
}
