/*
 * Wraps a native stream parser: the constructor gets a handle, InputData feeds stream bytes,
 * GetOneFrame reads parsed frames into a caller buffer, and Cleanup releases the handle, all
 * through the one stored handle.
 */
package com.stream.dhparser;

import java.nio.ByteBuffer;

/**
 * 码流解析库
 * */
public class DhStreamParser {
	
	/**
	 * Zero until the constructor's Initialize call stores the native handle.
	 */
	private long parserHandle = 0;

	static {
		System.loadLibrary("DhStreamParser");
	}

	// 释放解析库
	public void Cleanup() {
		Destroy(parserHandle);
	}

	// 获取一帧数据，出错时返回null
	public FrameInfor GetOneFrame(ByteBuffer pOutBuffer) {
		FrameInfor frameResult = null;
		try {
			// Any exception is printed and null is returned.
			frameResult = GetOneFrame(parserHandle, pOutBuffer, tmpFrameInfor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameResult;
	}

	// 输入待解析的码流数据
	public int InputData(ByteBuffer pInBuffer) {
		return InputData(parserHandle, pInBuffer);
	}

	// 初始化解析库
	public DhStreamParser() {
		parserHandle = Initialize();
	}

	// 设置解析模式
	public long SetParserMode(int iMode) {
		return SetParserMode(parserHandle, iMode);
	}
	
	/**
	 * Passed to every native GetOneFrame call on this instance.
	 */
	public FrameInfor tmpFrameInfor = new FrameInfor();

	private static native long Initialize();

	private static native int InputData(long nParserHandle, ByteBuffer pInBuffer);

	private static native FrameInfor GetOneFrame(long nParserHandle, ByteBuffer pOutBuffer, FrameInfor frameResult);

	private static native void Destroy(long nParserHandle);

	private static native long SetParserMode(long nParserHandle, long iMode);
}
