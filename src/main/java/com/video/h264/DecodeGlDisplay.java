/*
 * Pulls encoded video and audio frames from a PlayGlCore, decodes them and hands the YUV pictures
 * to an OpenGL view or to a frame listener. Alongside playback it writes MP4 recordings, saves
 * JPEG snapshots and captures microphone audio for talk-back. Play starts one video thread running
 * videoDecodeLoop and one audio thread running audioDecodeLoop. Both threads poll the core for
 * frames while the public ThreadisTrue flag stays set. Stop clears that flag and waits on the
 * thread-done flags before freeing decoders, the AudioTrack and recording state. The mp4Maker
 * field is shared by both loops and by the record methods, and a recording only begins on a frame
 * recognised as a key frame.
 */
package com.video.h264;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.Player.Core.PlayGlCore;
import com.Player.Source.OnFrameListenter;
import com.Player.Source.TSourceFrame;
import com.SPWipet.Jni.qyGLView;
import com.audio.aacDecode;
import com.audio.adpcmdec;
import com.audio.amrnbdec;
import com.audio.amrwbdec;
import com.audio.g711adec;
import com.audio.junjiadpcmdec;
import com.mp4.maker.MP4Thread;
import com.mp4.maker.MP4make;
import com.video.VideoFrameInfor;
import com.video.mjpg.JpgDecode;
import com.yuv.glDisplay.GlDisplayView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DecodeGlDisplay
{

	public static int H264Type = 2;

	static int sharedCounter;

	/**
	 * Updated from the decoder's VideoFrameInfor after each successful GetYuv, and reported by
	 * GetFrameWidth/GetFrameHeight and the null callback in Stop.
	 */
	private int frameWidth = 352; // 实际图片宽
	private int frameHeight = 288; // 实际图片高

	private int initialWidth = 352; // 初始化图片宽
	private int initialHeight = 288; // 初始化图片高

	/**
	 * Picture size that yuvBuffer was last sized for; when the decoder reports a different size,
	 * the video loop drops the buffer if needed and rebuilds the decoder.
	 */
	private int lastPictureWidth = 352; // 最后一次的图片宽
	private int lastPictureHeight = 288; // 最后一次的图片高

	private PlayGlCore playerCore = null;
	/**
	 * Created lazily by LysH264Decode.createDecodeByType on the first video frame, and replaced
	 * when the encode type or picture size changes. Every use locks on the instance, because Stop
	 * can destroy it from another thread.
	 */
	private H264DecodeInterface decoder = null; // H264 解码器对象

	private YuvDecode yuvDecoder = null;// Yuv 解码器对象

	public OnFrameListenter onFrameListenter;

	public AudioTrack.OnPlaybackPositionUpdateListener mAudioTrackListener;

	/**
	 * Y, Cb and Cr planes as direct buffers, allocated by fillYuvPlanes on first use at the
	 * current picture size. They are set to null by Stop and when the picture grows, so the next
	 * frame reallocates them.
	 */
	public ByteBuffer[] yuvPlanes;

	private JpgDecode jpgDecoder = null; // jpg 解码器对象

	private GLSurfaceView glView = null; // GLSurfaceView对象 openGL显示.

	private Handler handler = null; // Handler对象

	private long lastActivityTime = 0;

	/**
	 * Bitmap written out by checkSnapPicture; only display mode 1 fills it, from the qyGLView
	 * capture.
	 */
	private Bitmap snapBitmap = null; // 画面截图Bitmap对象

	/**
	 * Play sets it and Stop clears it; every loop in this class checks it between frames, so
	 * clearing it ends the decode and capture threads at their next check.
	 */
	public boolean ThreadisTrue = false; // 线程继续标志:停止后 置false.

	/**
	 * These start as true so that Stop, called before any Play, does not wait; each decode thread
	 * clears its flag on entry and sets it again when its loop returns.
	 */
	private boolean videoThreadDone = true; // 视频线程结束标志.

	private boolean audioThreadDone = true; // 音频线程结束标志.

	private boolean otherThreadDone = true; // 预留线程结束标志

	/**
	 * Target frames per second for file playback (mode 1); the video loop moves it one step per
	 * frame toward the backlog size, between 3 and 25. Play and Stop reset it to 9.
	 */
	private int adaptiveFps = 15; // 自适应帧率

	/**
	 * Number of frames displayed in the last window longer than one second, as counted at the end
	 * of the video loop.
	 */
	private int playFrameRate = 0; // 播放帧率

	/**
	 * Heap buffer receiving the decoder's planar 4:2:0 output, sized width*height*3/2; for 352x288
	 * that is 101376*3/2 = 152064 bytes.
	 */
	private ByteBuffer yuvBuffer = null;

	/**
	 * Reported by GetCurrentPlayTime; taken from the frame's dwPlayPos when positive, otherwise
	 * from its PTS.
	 */
	private int playPosition = 0;

	/**
	 * Last nonzero video PTS, so frames carrying PTS 0 do not reset what getCurrentTime reports.
	 */
	private int lastPts = 0;

	// 录像相关参数
	private MP4Thread recordThread = null;

	/**
	 * Non-null only while a recording is open: created on the first key frame after recording is
	 * requested, and set back to null once StopVideRecord writes the file.
	 */
	private MP4make mp4Maker = null;

	/**
	 * Created on the first audio frame with the sample rate known at that moment; Play releases
	 * any old one so that the next session rebuilds it.
	 */
	private AudioTrack audioTrack = null;

	/**
	 * The audio decoders are created on first use by the audiotype branch that needs them; the AMR
	 * and AAC ones are rebuilt after a failed decode.
	 */
	private amrnbdec amrNbDecoder = null; // amrnb解码器对象

	private amrwbdec amrWbDecoder = null; // amrwb解码器对象

	private adpcmdec adpcmDecoder = null; // adpcm解码器对象

	private junjiadpcmdec adpcmDjDecoder = null; // adpcm解码器对象

	private g711adec g711Decoder = null; // g711a encode

	private aacDecode aacDecoder = null; // aac decode

	/**
	 * Output buffer that the audio decoders fill with 16-bit PCM; the loop copies pcmSize bytes
	 * from its start into a fresh array before writing to the AudioTrack.
	 */
	private ByteBuffer pcmBuffer = ByteBuffer.allocate(57600); // 设置pcm
																// 的Buffer.

	private ByteBuffer encodedBuffer = ByteBuffer.allocate(28800);

	/**
	 * False only while ThreadRecordAudio is capturing; StopRecordAudio spins until it is true
	 * again.
	 */
	private boolean recordFinished = true;

	/**
	 * PTS of the most recent audio frame that reached the PCM write step.
	 */
	private int lastAudioPts = 0;

	private boolean stopped = true;

	private int pendingCount = 0;

	/**
	 * Computed once per session from AudioTrack.getMinBufferSize on the first audio frame; the
	 * negative error codes are logged and still passed to the AudioTrack constructor, whose
	 * IllegalArgumentException is caught below.
	 */
	int minBufferSize = 0;// 播放缓冲

	/**
	 * Makes the first audio frame of a session compute minBufferSize and apply the 32000 Hz
	 * override; Stop sets it back to true.
	 */
	private boolean firstAudioFrame = true;

	/**
	 * Running total of encoded video bytes handed to the decoder, exposed through
	 * getDataCount/setDataCount.
	 */
	long dataCount = 0;

	int frameCounter = 0;

	int elapsedTicks = 0;

	boolean unusedFlag = false;

	// RgbOutOfMemory 后跳过的帧数，达到10次后重新尝试分配
	int rgbOomCount = 0;

	// 需要复位RgbOutOfMemory
	boolean rgbOutOfMemory = false;

	/**
	 * Set to false once a frame has been decoded; Stop sets it back to true.
	 */
	public boolean bHaveDisplay = true;

	/**
	 * Encode type of the previous video frame; a different type on the next frame, while a decoder
	 * exists, destroys it and builds a LysH264Decode for the new type.
	 */
	int lastEncodeType;

	/**
	 * 构造函数.
	 * 
	 * @param frameListenter
	 *            帧回调对象.
	 */
	public DecodeGlDisplay(OnFrameListenter frameListenter)
	{
		this.onFrameListenter = frameListenter;
	}

	/**
	 * 
	 * SetParam功能说明: 同步播放控件参数对象playerCore，GLES显示对象glView
	 * 
	 * @param playercore
	 *            ：PlayGlCore 播放器内核参数控件对象
	 * @param glView
	 *            ： GLSurfaceView openGL显示.
	 */
	public void SetParam(PlayGlCore playercore, GLSurfaceView glView)
	{
		// Must be called before Play: both decode loops dereference playerCore with no null check,
		// and glView decides the display path.
		this.playerCore = playercore;
		this.glView = glView;
	}

	/**
	 * decode GL display .
	 */
	public void Play()
	{
		// Resets the per-session counters, then starts the two decode threads. Neither thread is
		// joined; Stop coordinates them through ThreadisTrue and the done flags.
		frameCounter = 0;
		dataCount = 0;

		adaptiveFps = 9;
		playFrameRate = 0;
		lastActivityTime = System.currentTimeMillis();

		ThreadisTrue = true; // 线程控制标志:置继续状态标记.

		// 释放旧的音频设备[Audiotrack.]
		if (audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}

		// 解码处理线程：按帧解码，存放内存.

		Thread videoThreadDecode = new Thread(new Runnable()
		{
			@Override
			synchronized public void run()
			{
				Log.d("VideoThreadDecode", "VideoThreadDecode run");
				videoThreadDone = false;
				videoDecodeLoop();
				videoThreadDone = true;
				Log.d("VideoThreadDecode", "VideoThreadDecode exit");

				// In display mode 0 the GlDisplayView is told to stop rendering once decoding has
				// ended.
				if (playerCore.glYuvDisplayMode == 0 && glView != null)
				{
					((GlDisplayView) glView)._currentDisplay.setStop(true);
				}
			}
		});

		// The video thread runs one step below normal priority, while the audio thread below keeps
		// normal priority, so the scheduler favours audio playback.
		videoThreadDecode.setPriority(Thread.NORM_PRIORITY - 1);
		videoThreadDecode.start();

		Thread audioThreadDecode = new Thread(new Runnable()
		{
			@Override
			synchronized public void run()
			{
				Log.d("auDecoder", "run");
				audioThreadDone = false;
				audioDecodeLoop();
				audioThreadDone = true;
			}
		});
		audioThreadDecode.setPriority(Thread.NORM_PRIORITY);
		audioThreadDecode.start();

		// Handler() binds to the calling thread's Looper, so Play has to run on a thread that has
		// one; this handler is later passed to the decoder factory.
		handler = new Handler();
	}

	/**
	 * Outer loop polls every 2 ms; the inner loop drains audio frames while the player state is 1.
	 * Per frame: on the first frame fix the buffer size, feed an open recording, map EncodeType to
	 * audiotype, create or resume the AudioTrack, decode, then write PCM. A null frame, a state
	 * change or an OutOfMemoryError drops back to the outer poll.
	 */
	void audioDecodeLoop()
	{
		while (ThreadisTrue)
		{
			try
			{
				Thread.sleep(2);
				if (!ThreadisTrue)
				{
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			while (ThreadisTrue)
			{
				// 播放器不在播放状态时退出内层循环
				if (playerCore.GetPlayerState() != 1)
				{
					break;
				}

				if (!ThreadisTrue)
				{
					return;
				}

				try
				{
					// While paused, the frame queue is left untouched and the loop rechecks every
					// 20 ms.
					if (playerCore.IsPausing == true)
					{
						Thread.sleep(20);
						continue;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				lastActivityTime = System.currentTimeMillis();
				// 取待解码的音频帧
				TSourceFrame mFrame = null;
				try
				{
					// A null frame means the audio queue is empty, so control returns to the outer
					// 2 ms poll.
					mFrame = playerCore.GetNextAudioFrame();
					if (mFrame == null)
					{
						break;
					}
				}
				catch (OutOfMemoryError e)
				{
					Log.e("OutOfMemoryError", "AudioDecode OutOfMemoryError.........");
					break;
				}

				try
				{
					if (firstAudioFrame)
					{
						// Only a first frame at 32000 Hz changes PlayerSamplingRate; any other
						// rate keeps the core's configured value for the whole session.
						if (mFrame.iAudioSampleRate == 32000)
						{
							Log.e("mFrame.iAudioSampleRate", "mFrame.iAudioSampleRate--->3200");
							playerCore.PlayerSamplingRate = 32000;
						}

						minBufferSize = AudioTrack.getMinBufferSize(playerCore.PlayerSamplingRate,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						if (minBufferSize == -2 || minBufferSize == -1)
						{
							Log.e("AudioTrack",
									"AudioTrack error----------------------------->iMinBufSize:"
											+ minBufferSize);
						}

						// The 50 ms pause is taken once, on the first frame only; firstAudioFrame
						// is cleared after it.
						Thread.sleep(50);
						firstAudioFrame = false;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// 自动录像: 写入音频帧
				try
				{
					if (mp4Maker != null && playerCore.GetIsSnapVideo() == true)
					{
						// While a recording is open, every audio frame re-sends its codec, rate
						// and length to the muxer, and a cloned array is handed over so the muxer
						// keeps its own bytes.
						mp4Maker.initAudioParam(mFrame.EncodeType,
								mFrame.iAudioSampleRate, mFrame.iLen);
						mp4Maker.writeaudioframe(
								(byte[]) mFrame.iData.clone(), mFrame.iLen, mFrame.iPTS);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// 音频类型赋值，用于指定哪种格式解码器工作 audiotype
				if (mFrame.EncodeType == 11)
				{
					// The EncodeType values 11, 12, 13, 15, 16 and 17 select audiotype 2, 0, 1, 3,
					// 4 and 5: G.711A, AMR-NB, AMR-WB, ADPCM, the junjiadpcmdec ADPCM and AAC. Any
					// other value leaves playerCore.audiotype unchanged, and an audiotype outside
					// 0 to 5 sends the frame down the raw PCM branch.
					playerCore.audiotype = 2;
				}
				else if (mFrame.EncodeType == 12)
				{
					playerCore.audiotype = 0;
				}
				else if (mFrame.EncodeType == 13)
				{
					playerCore.audiotype = 1;
				}
				else if (mFrame.EncodeType == 15)
				{
					playerCore.audiotype = 3;
				}
				else if (mFrame.EncodeType == 16)
				{
					playerCore.audiotype = 4;
				}
				else if (mFrame.EncodeType == 17)
				{
					playerCore.audiotype = 5;
				}
				// The track is built on the first frame that needs it. AMR-WB always plays at
				// 16000 Hz; every other type uses PlayerSamplingRate.
				if (audioTrack == null)
				{
					if (playerCore.audiotype == 1)
					{ // amrwb 16000
						try
						{
							audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
									AudioTrack.MODE_STREAM);
						}
						catch (IllegalArgumentException e)
						{
							// minBufferSize is an error code: the frame is dropped, as below
							e.printStackTrace();
							continue;
						}
						Log.e("AudioTrack", "AudioTrack: PlayerSamplingRate=16000");
					}
					else
					{
						try
						{
							audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
									playerCore.PlayerSamplingRate,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
									AudioTrack.MODE_STREAM);
						}
						catch (OutOfMemoryError | IllegalArgumentException e)
						{
							Log.d("AudioDecode ", "new AudioTrack OutOfMemoryError.........");
							e.printStackTrace();
							// If a track cannot be allocated, or minBufferSize is an error code, the
							// frame is dropped and creation is retried on the next frame.
							continue;
						}
					}

					if (audioTrack != null)

					{
						audioTrack.play();
					}
				}

				// voicePause stops a playing track, and clearing it restarts a stopped one. Frames
				// are still consumed meanwhile, so the queue keeps draining.
				if (playerCore.voicePause == true)
				{
					if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					{
						audioTrack.stop();
					}
				}
				else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
				{
					audioTrack.play();
				}

				if (mFrame == null)
				{
					continue;
				}

				// 调用音频解码 进行音频解码.

				int pcmSize = -1;
				try
				{

					// The decoder input wraps a private copy of the frame, limited to iLen bytes.
					ByteBuffer pbuffer = ByteBuffer.wrap(
							(byte[]) mFrame.iData.clone(), 0, mFrame.iLen);
					pbuffer.position(0);

					// While the voice is paused the frame is dropped after a 10 ms sleep instead
					// of being decoded.
					if (playerCore.voicePause == true)
					{

						try
						{
							Thread.sleep(10);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{

						// 音频 AMRNB解码
						if (playerCore.audiotype == 0)
						{
							if (amrNbDecoder == null)
							{
								amrNbDecoder = new amrnbdec();
							}
							pcmSize = amrNbDecoder.DecodeOneFrame(pbuffer, pcmBuffer);

							// 音频 AMRWB解码
						}
						else if (playerCore.audiotype == 1)
						{
							if (amrWbDecoder == null)
							{
								amrWbDecoder = new amrwbdec();
							}
							pcmSize = amrWbDecoder.DecodeOneFrame(pbuffer, pcmBuffer);

							// 音频G711A解码
						}
						else if (playerCore.audiotype == 2)
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("g711a", "audio is g711a");
							}
							if (g711Decoder == null)
							{
								g711Decoder = new g711adec();
							}
							// Locks on the codec instance because ThreadRecordAudio runs
							// EncodeOneFrame on the same g711Decoder, and the ADPCM instance below
							// is shared the same way, from the capture thread.
							synchronized (g711Decoder)
							{
								pcmSize = g711Decoder.DecodeOneFrame(pbuffer, pcmBuffer);
							}

							// 音频ADPCM
						}
						else if (playerCore.audiotype == 3)
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("adpcm", "audio is adpcm");
							}
							if (adpcmDecoder == null)
							{
								adpcmDecoder = new adpcmdec();
							}
							synchronized (adpcmDecoder)
							{

								pcmSize = adpcmDecoder.DecodeOneFrame(pbuffer, pcmBuffer);
							}
							long tim = System.currentTimeMillis();

							// ADPCM_DJ 4bit
						}
						else if (playerCore.audiotype == 4)
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("adpcmdj", "audio is adpcmdj");
							}
							if (adpcmDjDecoder == null)
							{
								adpcmDjDecoder = new junjiadpcmdec();
							}
							synchronized (adpcmDjDecoder)
							{

								pcmSize = adpcmDjDecoder.DecodeOneFrame(pbuffer, pcmBuffer);

							}
							long tim = System.currentTimeMillis();

							// 音频AAC
						}
						else if (playerCore.audiotype == 5)
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("aAcDecode", "audio is AAcDecode");
							}
							if (aacDecoder == null)
							{
								aacDecoder = new aacDecode();
							}
							synchronized (aacDecoder)
							{
								pcmSize = aacDecoder.DecodeOneFrame(pbuffer, pcmBuffer, 10240);
							}

							// 音频PCM 直接透传
						}
						else
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("adpcm", "audio is pcm");

							}
							// Raw PCM needs no decoding: the frame length is the PCM size.
							pcmSize = mFrame.iLen;
							pcmBuffer = ByteBuffer.wrap(mFrame.iData, 0, mFrame.iLen);
						}

						// A positive size means the decoder produced PCM; pcmBuffer is rewound
						// because the data always starts at offset 0.
						if (pcmSize > 0)
						{

							if (playerCore.GetOpenLog() == true)
							{
								Log.d("AudioDecode", "mPacket_au left "
										+ playerCore.GetAudioFrameLeft() + " Pcmsize is:"
										+ pcmSize);
							}
							if (pcmBuffer != null)
							{
								pcmBuffer.position(0);
							}

							byte[] temp = new byte[pcmSize];
							pcmBuffer.get(temp, 0, pcmSize);

							// ⑤.1 Write Pcm data into audioTrack when it not
							// empty.
							if (audioTrack == null)
							{
								// Returning here ends audioDecodeLoop, so the audio thread
								// finishes and sets audioThreadDone.
								return;
							}

							// With DoublePPT set, PCM is played even during talk-back; otherwise
							// it is dropped while IsPPTaudio is true, which is the case while
							// ThreadRecordAudio captures the microphone.
							if (playerCore.DoublePPT == true)

								// ⑤.2 Ppt audio function:when start and stop to
								// write audioTrack
								audioTrack.write(temp, 0, pcmSize);
							else if (playerCore.IsPPTaudio == false)
							{
								audioTrack.write(temp, 0, pcmSize);
							}
							lastAudioPts = mFrame.iPTS;

							int left = playerCore.GetAudioFrameLeft();
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("Audio Decode", "Audio left:" + left);
							}
							continue;
						}
						else
						{ // rebuild decoder

							// A decode result of zero or less rebuilds the AMR-NB, AMR-WB, G.711A
							// or AAC decoder so the next frame starts from fresh state; the ADPCM
							// types and raw PCM are not rebuilt, and the failed frame is lost.
							if (playerCore.audiotype == 0)
							{
								if (amrNbDecoder != null)
								{
									synchronized (amrNbDecoder)
									{
										amrNbDecoder.Cleanup();
										amrNbDecoder = null;
									}
								}
								amrNbDecoder = new amrnbdec();
							}
							else if (playerCore.audiotype == 1)
							{
								if (amrWbDecoder != null)
								{
									synchronized (amrWbDecoder)
									{
										amrWbDecoder.Cleanup();
										amrWbDecoder = null;
									}
								}
								amrWbDecoder = new amrwbdec();
							}
							else if (playerCore.audiotype == 2)
							{
								// The G.711A decoder is replaced by a new instance, with no
								// Cleanup call.
								g711Decoder = null;
								g711Decoder = new g711adec();
							}
							else if (playerCore.audiotype == 5)
							{
								if (aacDecoder != null)
								{
									synchronized (aacDecoder)
									{
										aacDecoder.Cleanup();
										aacDecoder = null;
									}
								}
								aacDecoder = new aacDecode();
							}
							Log.d("Audiodecode statu", "Audiodecode fail.........");

						}
					}

				}
				catch (OutOfMemoryError e)
				{
					Log.d("AudioDecode ", "AudioDecode OutOfMemoryError.........");
				}
			}
		}
	}

	/**
	 * 
	 * videoDecodeLoop功能说明: 视频解码循环[每次解码1帧处理.]
	 */
	synchronized void videoDecodeLoop()
	{
		// Handles one frame per pass. In order it checks for a snapshot, honours pause, drains a
		// large real-time backlog, detects JPEG, records without decoding in power-save mode, then
		// creates or rebuilds the decoder and decodes. After decoding it fetches YUV, displays it,
		// writes the recording, updates the play position and sleeps to pace the frame. Any
		// exception is printed and the loop moves on to the next frame.
		playPosition = 0;
		long startTime = System.currentTimeMillis();

		playerCore.isHaveVideodata = false;

		TSourceFrame outData = null;

		// 解码耗时及播放帧率计算
		long totalCostTime = 0;
		int decodeindex = 0;
		long oldtime = 0;
		int framecount = 0;

		while (ThreadisTrue) // 循环解码：先解码进入内存:在移除.

		{
			try
			{
				// 调用抓拍处理函数。
				checkSnapPicture();

				if (playerCore.IsPausing == true)
				{
					Thread.sleep(20);
					continue;
				}

				// 丢帧过程中遇到空帧或I帧时置true
				boolean continueflag = false;

				// ②.1 Discard video frame which will not display (real-time
				// model only).
				int videoLeft = playerCore.GetVideoFrameLeft();
				// In real-time mode (model 0), a backlog above 120 frames (about 4.8 s at 25 fps)
				// is discarded. Frames are pulled until one comes back null or carries Framekind
				// 1, and the discarded frames are still written to an open recording.
				if (videoLeft > 120 && playerCore.GetPlayModel() == 0)
				{
					outData = null;

					// videoLeft is re-read before each fetch, so the loop also ends when the queue
					// reports zero frames left.
					while (videoLeft > 0)
					{
						videoLeft = playerCore.GetVideoFrameLeft();
						outData = playerCore.GetNextVideoFrame();

						// ②.2 Empty or I frame,break.
						if (outData == null || outData.Framekind == 1)
						{
							continueflag = true;
							break;
						}

						// ②.3 Record MP4.
						if (playerCore.GetIsSnapVideo() == true)
						{

							// ②.4 Judge if I frame.
							if (mp4Maker == null)
							{
								// Before a recording starts, the frame's own Framekind is
								// overwritten and decided by scanning. A 00 00 01 start code at
								// bytes i+1..i+3 is followed by a NAL header whose low five bits
								// give the type; type 5 (IDR slice), 7 (SPS) or 0 marks a key
								// frame. For bytes 00 00 00 01 65, i = 0 and 0x65 & 0x1f = 5.
								outData.Framekind = 0;

								int length1 = outData.iLen;
								if (outData.iLen < 1024)
								{
									length1 = outData.iLen;
								}
								else
								{
									length1 = 1024;
								}
								// Only the first 1024 bytes are scanned, and the bound length1 - 4
								// keeps i + 4 inside them; a 5-byte frame is checked at i = 0
								// only, reading index 4.
								for (int i = 0; i < (length1 - 4); i++)
								{

									if (outData.iData[i + 1] == 0
											&& outData.iData[i + 2] == 0
											&& outData.iData[i + 3] == 1)
									{
										int t = outData.iData[i + 4] & 0x1f;
										if (t == 5 || t == 7 || t == 0)
										{
											outData.Framekind = 1;

											if (playerCore.GetOpenLog() == true)
											{
												Log.d("假设不是I帧", "证明是I帧");
											}
											break;
										}
									}
								}
							}

							// ②.5 Init mp4Maker on I frame.
							if (mp4Maker == null && outData.Framekind == 1)
							{
								// The muxer is created only on a key frame, so every file starts
								// decodable.
								mp4Maker = new MP4make();

								long currttime = System.currentTimeMillis();
								mp4Maker.initMP4Writer(playerCore.mContext);
							}

							// ②.6 Stop record if video length is more than the
							// record time.
							if (mp4Maker != null)
							{

								// The cap is FrameRate multiplied by Videorecordtime frames, with
								// a FrameRate below 1 counted as 5. With FrameRate 15 and
								// Videorecordtime 60, the 901st frame triggers it. bcycle rolls
								// over to a new file; otherwise the recording ends.
								int iframerate = playerCore.FrameRate;
								if (iframerate < 1)
								{
									iframerate = 5;
								}
								playerCore.isWriteMp4Data = true;
								mp4Maker.writevideoframe(outData.iData);
								if (mp4Maker.getMP4FrameSize() > iframerate
										* playerCore.Videorecordtime)
								{
									Log.w("mp4make.size", "mp4make size is:"
											+ mp4Maker.getMP4FrameSize() + ",超过最大录制时间停止");
									if (playerCore.bcycle == true)
									{
										ChangeTootherMP4();
									}
									else
									{
										StopVideRecord();
									}
								}
							}

						}
						else
						// In this branch: Record MP4 stop..
						{

							// Recording was switched off elsewhere while frames remain buffered,
							// so they are written out as a file now.
							if (mp4Maker != null && mp4Maker.getMP4FrameSize() > 0)
							{
								Log.w("mp4make.size", "mp4make size is:"
										+ mp4Maker.getMP4FrameSize() + ",检测到录像停止了主动停止");
								playerCore.isWriteMp4Data = true;
								StopVideRecord();
								Thread.sleep(10);

							}
						}

						// Stop may arrive mid-drain, and returning here ends the video thread
						// without decoding the remaining frames.
						if (ThreadisTrue == false)
						{
							return;
						}
					}// while

				}
				else
				{
					outData = playerCore.GetNextVideoFrame();
				}

				if (continueflag == true && outData != null)
				{
					// 丢帧后只从I帧或VI帧开始继续解码
					if (outData.Framekind != 1 && outData.Framekind != 4)
					{
						if (playerCore.GetOpenLog() == true)
						{
							Log.d("VideoDecode", "丢帧后，继续寻找下一I帧或者VI帧");
						}
						continue;
					}
					if (playerCore.GetOpenLog() == true)
					{
						Log.d("VideoDecode", "丢帧后，遇到I帧或者VI帧:" + outData.Framekind);
					}
				}

				if (outData == null)
				{
					// sleep 5ms.
					Thread.sleep(5);
					continue;
				}

				// ③.1 Check it is pictrue data and set video encode type.
				if (outData.iData[0] == ((byte) 0xFF)
						&& outData.iData[1] == ((byte) 0xD8)
						&& outData.iData[2] == ((byte) 0xFF)
						&& outData.iData[3] == ((byte) 0xE0)

						&& outData.iData[6] == ((byte) 0x4A)
						&& outData.iData[7] == ((byte) 0x46)
						&& outData.iData[8] == ((byte) 0x49)
						&& outData.iData[9] == ((byte) 0x46)

				)
				{
					// A JFIF header (FF D8 FF E0, then the ASCII "JFIF" at offsets 6 to 9) forces
					// EncodeType 3, whatever the source reported. A frame shorter than 10 bytes
					// throws ArrayIndexOutOfBoundsException here, and the loop's handler drops
					// that frame.
					outData.EncodeType = 3;
				}

				// ③.2 Power save model: non I frame is only recorded, not
				// decoded.
				if (playerCore.GetPlayModel() == 2 && outData.Framekind != 1)
				{
					// In power-save mode (model 2) only frames with Framekind 1 are decoded; the
					// others are only written to an open recording and then skipped. For
					// EncodeType 2 or 3 every frame counts as a key frame, so the byte scan is not
					// done.
					if (playerCore.GetIsSnapVideo() == true)
					{
						if (mp4Maker == null)
						{
							outData.Framekind = 0;

							if (outData.EncodeType == 2
									|| outData.EncodeType == 3)

								outData.Framekind = 1;

							else
							{
								int length1 = outData.iLen;
								if (outData.iLen < 1024)
								{
									length1 = outData.iLen;
								}
								else
								{
									length1 = 1024;
								}
								for (int i = 0; i < (length1 - 4); i++)
								{
									if (outData.iData[i + 1] == 0
											&& outData.iData[i + 2] == 0
											&& outData.iData[i + 3] == 1)
									{
										int t = outData.iData[i + 4] & 0x1f;
										if (t == 5 || t == 7 || t == 0)
										{
											outData.Framekind = 1;

											if (playerCore.GetOpenLog() == true)
											{
												Log.d("假设不是I帧", "证明是I帧");
											}
											break;
										}
									}
								}
							}
						}

						if (mp4Maker == null && outData.Framekind == 1)
						{
							mp4Maker = new MP4make();

							long currttime = System.currentTimeMillis();

							mp4Maker.initMP4Writer(playerCore.mContext);

						}

						if (mp4Maker != null)
						{

							int iframerate = playerCore.FrameRate;
							if (iframerate < 1)
							{
								iframerate = 5;
							}

							playerCore.isWriteMp4Data = true;
							mp4Maker.writevideoframeEx(outData.iData,
									outData.iLen,
									playerCore.FrameRate,
									outData.EncodeType,
									outData.iPTS);
							if (mp4Maker.getMP4FrameSize() > iframerate
									* playerCore.Videorecordtime)
							{
								Log.w("mp4make.size", "mp4make size is:"
										+ mp4Maker.getMP4FrameSize() + ",超过最大录制时间停止");

								if (playerCore.bcycle == true)
								{

									ChangeTootherMP4();
								}
								else
								{
									StopVideRecord();
								}
							}
						}
					}
					else
					// Not on video record ,stop record.
					{

						if (mp4Maker != null && mp4Maker.getMP4FrameSize() > 0)
						{
							Log.w("mp4make.size", "mp4make size is:"
									+ mp4Maker.getMP4FrameSize() + ",检测到录像停止了主动停止");
							playerCore.isWriteMp4Data = true;
							StopVideRecord();
							Thread.sleep(10);
						}
					}
					continue;
				}

				// ④.1 Decode one frame data and get decode info.
				VideoFrameInfor infor = null;

				// ④.2 Record data count.
				dataCount += outData.iLen;

				long decodetime = System.currentTimeMillis();
				ByteBuffer pbuffer = ByteBuffer.wrap(outData.iData,
						0, outData.iLen);

				// Device status values travel in each video frame's spare parameters and are
				// copied to the core as they arrive.
				playerCore.PowerLeft = outData.nParam2;
				playerCore.DeviceVersionNo = outData.nParam1;

				pbuffer.position(0);

				// 编码类型变化时重建解码器
				if (decoder != null
						&& outData.EncodeType != lastEncodeType)
				{
					// The new decoder is built directly as LysH264Decode for the new type, rather
					// than through the factory used for the first frame.
					synchronized (decoder)
					{
						if (decoder != null)
						{
							decoder.destroy();
						}
						decoder = null;
						System.gc();
						decoder = new LysH264Decode();
						decoder.initEx(outData.EncodeType);
					}
				}

				lastEncodeType = outData.EncodeType;

				// A null from the factory ends the video thread, because nothing else in the loop
				// can decode.
				if (decoder == null)
				{
					decoder = LysH264Decode.createDecodeByType(playerCore,
							outData.EncodeType, handler);
					if (decoder == null)
					{
						return;
					}
				}

				int costTime = 0;
				if (decoder != null)
				{
					synchronized (decoder)
					{
						// Timestamps are taken only when logging is on, and 0 is used otherwise;
						// the cost log below reads them only in that case.
						long decodeStart = playerCore.GetOpenLog() ? System.currentTimeMillis() : 0;

						// -->解码一帧。
						int len = decoder.DecodeOneFrameEx(pbuffer, outData.iLen);

						long decodeEnd = playerCore.GetOpenLog() ? System.currentTimeMillis() : 0;

						if (len > 0)
						{
							int iWidth = decoder.GetPictureWidth();
							int iHeight = decoder.GetPictureHeight();

							// The YUV buffer is sized from the first decoded picture. After an
							// OutOfMemoryError, decoded frames 1 to 9 are skipped and the 10th
							// retries the allocation. A failure also asks the core to stop on a
							// separate thread and requests a GC.
							if (yuvBuffer == null)
							{
								if (rgbOutOfMemory)
								{
									rgbOomCount++;
									if (rgbOomCount < 10)
									{

										Log.e("RgbOutOfMemoryIndex",
												"RgbOutOfMemoryIndex is "
														+ rgbOomCount);

										continue;
									}
								}

								try
								{

									lastPictureWidth = decoder.GetPictureWidth();
									lastPictureHeight = decoder.GetPictureHeight();

									if (yuvBuffer == null)
									{
										// Planar 4:2:0 output is one byte per pixel for Y plus a
										// quarter of that for each chroma plane: 640x480 gives
										// 307200 * 3 / 2 = 460800 bytes.
										int YUVSIZE = iWidth
												* iHeight
												* 3
												>> 1;

										yuvBuffer = ByteBuffer.allocate(YUVSIZE);
									}

									rgbOomCount = 0;
									rgbOutOfMemory = false;

								}
								catch (OutOfMemoryError e)
								{
									Log.e("OutOfMemoryError",
											"pRGBBuffer OutOfMemoryError.........");
									rgbOutOfMemory = true;

									try
									{
										StopPlayerCore();

										RealeaseGC();

									}
									catch (Exception e2)
									{
										e2.printStackTrace();
									}

									e.printStackTrace();
									continue;
								}
							}
							else if (lastPictureWidth != iWidth
									|| lastPictureHeight != iHeight)
							{
								// 图像尺寸变化: 必要时释放YUV缓冲, 重建解码器并重新解码
								try
								{
									// When the picture changes size, a larger area drops yuvBuffer
									// so the next frame allocates one to fit; a smaller picture
									// keeps the old buffer. For 640x360 to 1280x720, 230400 <
									// 921600, so the buffer is released. The decoder is then
									// rebuilt for lastEncodeType, and the current frame is decoded
									// again without fetching or displaying its output.
									if (lastPictureWidth * lastPictureHeight < iWidth
											* iHeight)
									{
										synchronized (yuvBuffer)
										{
											yuvPlanes = null;
											yuvBuffer = null;
											System.gc();
										}
									}
								}
								catch (OutOfMemoryError e)
								{
									Log.e("OutOfMemoryError",
											"pRGBBuffer OutOfMemoryError.........");

									try
									{
										RealeaseGC();
									}
									catch (Exception e2)
									{
										e2.printStackTrace();
									}

									e.printStackTrace();
								}

								lastPictureWidth = iWidth;
								lastPictureHeight = iHeight;

								if (decoder != null)
								{
									synchronized (decoder)
									{

										if (decoder != null)
										{
											decoder.destroy();
										}
										decoder = null;
										System.gc();
										decoder = new LysH264Decode();
										decoder.initEx(lastEncodeType);

									}
								}

								decoder.DecodeOneFrameEx(pbuffer, outData.iLen);

								continue;
							}

							long yuvStart = playerCore.GetOpenLog() ? System.currentTimeMillis() : 0;

							if (yuvBuffer != null)
							{
								yuvBuffer.clear();
								// A result counts as displayable only when VideoHeight is nonzero
								// and DecodeLength is positive.
								infor = decoder.GetYuv(yuvBuffer);

								if (infor != null && infor.VideoHeight != 0
										&& infor.DecodeLength > 0)
								{
									frameWidth = infor.VideoWidth;
									frameHeight = infor.VideoHeight;

									// Mode 2 with no view only hands data to the listener:
									// onFrameDisplay gets the encoded frame with null planes, and
									// onFrameYUVDisplay gets the whole YUV array. Mode 0 renders
									// through GlDisplayView; any other mode goes through
									// displayFrame, which needs a qyGLView.
									if (playerCore.glYuvDisplayMode == 2)
									{
										// 无显示控件时只回调数据
										if (glView == null && onFrameListenter != null)
										{
											onFrameListenter.onFrameDisplay(frameWidth, frameHeight,
													null, null, null, outData.iData);
											onFrameListenter.onFrameYUVDisplay(yuvBuffer.array(),
													frameWidth, frameHeight);
										}
									}
									else if (glView != null)
									{
										if (playerCore.GetOpenLog() == true)
										{
											Log.d("onFrameDisplay", "onFrameDisplay width:"
													+ frameWidth + ",height:" + frameHeight);
										}
										if (playerCore.glYuvDisplayMode == 0)
										{
											((GlDisplayView) glView).displayView(yuvBuffer.array(),
													frameWidth, frameHeight);
										}
										else
										{
											displayFrame(yuvBuffer.array(), frameWidth,
													frameHeight, outData.iData);
										}
									}
								}
								else
								{
									Log.w("Decode statu GetYuv",
											"GetYuv Decode fail... mFrame.iLen is:" + outData.iLen
													+ ",编码类型：" + outData.EncodeType);
								}
							}

							bHaveDisplay = false;

							if (playerCore.GetOpenLog() == true)
							{
								long time3 = System.currentTimeMillis();
								long decodeCost = decodeEnd - decodeStart;
								long yuvCost = time3 - yuvStart;
								Log.w("DisplayThread", "Decode cost:" + decodeCost
										+ " Yuv2Rgb cost:" + yuvCost
										+ " all cost:" + (decodeCost + yuvCost)
										+ " VideoLeft:"
										+ playerCore.GetVideoFrameLeft() + ",编码类型："
										+ outData.EncodeType);
							}
						}
						else
						{
							infor = null;
							Log.w("DisplayThread", "Decode fail....");
						}
					}

					// ⑤.Save video to local device.
					if (playerCore.GetIsSnapVideo() == true)
					{

						// ⑤.1 Try to judge if it is I frame when need
						// record video.
						if (mp4Maker == null)
						{
							// Same key-frame test as in the drain loop, applied to decoded frames,
							// so a recording requested mid-stream waits for the next key frame
							// before its muxer is created.
							outData.Framekind = 0;

							if (outData.EncodeType == 2
									|| outData.EncodeType == 3)

								outData.Framekind = 1;

							else
							{
								int length1 = outData.iLen;
								if (outData.iLen < 1024)
								{
									length1 = outData.iLen;
								}
								else
								{
									length1 = 1024;
								}
								for (int i = 0; i < (length1 - 4); i++)
								{

									if (outData.iData[i + 1] == 0
											&& outData.iData[i + 2] == 0
											&& outData.iData[i + 3] == 1)
									{
										int t = outData.iData[i + 4] & 0x1f;
										if (t == 5 || t == 7 || t == 0)
										{
											outData.Framekind = 1;

											if (playerCore.GetOpenLog() == true)
											{
												Log.d("假设不是I帧", "证明是I帧");
											}
											break;
										}
									}
								}
							}
						}

						// ⑤.2 When begin to record mp4,control by
						// mp4Maker.
						if (mp4Maker == null
								&& outData.Framekind == 1)
						{
							mp4Maker = new MP4make();

							long currttime = System.currentTimeMillis();
							mp4Maker.initMP4Writer(playerCore.mContext);
						}

						// ⑤.3 Finish record mp4 when over record time.
						if (mp4Maker != null)
						{
							int iframerate = playerCore.FrameRate;
							if (iframerate < 1)
							{
								iframerate = 5;
							}
							playerCore.isWriteMp4Data = true;
							// Decoded frames are written with their length, frame rate, encode
							// type and PTS; the drain loop's writevideoframe passes only the
							// bytes.
							mp4Maker.writevideoframeEx(outData.iData,
									outData.iLen, playerCore.FrameRate,
									outData.EncodeType, outData.iPTS);
							if (mp4Maker.getMP4FrameSize() > iframerate
									* playerCore.Videorecordtime)
							{
								Log.w("mp4make.size", "mp4make size is:"
										+ mp4Maker.getMP4FrameSize() + ",超过最大录制时间停止");
								if (playerCore.bcycle == true)
								{
									ChangeTootherMP4();
								}
								else

								{
									StopVideRecord();
								}
							}
						}
					}
					else
					{
						if (mp4Maker != null
								&& mp4Maker.getMP4FrameSize() > 0)
						{
							Log.w("mp4make.size", "mp4make size is:"
									+ mp4Maker.getMP4FrameSize() + ",检测到录像停止了主动停止");
							playerCore.isWriteMp4Data = true;
							StopVideRecord();
							Thread.sleep(10);
						}

					}

					// 设置图片宽，高，解码长度.
					if (infor != null)
					{
						// DecodeLength becomes costTime, which decides below whether the frame is
						// paced and counted; a null infor counts as a failed decode.
						frameWidth = infor.VideoWidth;
						frameHeight = infor.VideoHeight;
						costTime = infor.DecodeLength;
					}
					else
					{
						costTime = 0;
					}
				}

				// Without a view, and outside mode 2, nothing is shown, so the position update and
				// pacing are skipped after a 20 ms wait; a view that is not VISIBLE is handled the
				// same way.
				if (glView == null && playerCore.glYuvDisplayMode != 2)
				{
					Thread.sleep(20);
					Log.e("mImageView", "mImageView== null");
					continue;
				}
				else if (glView != null
						&& glView.getVisibility() != android.view.View.VISIBLE)
				{
					Thread.sleep(20);
					continue;
				}

				// 更新播放位置
				if (outData.dwPlayPos > 0)
				{
					// dwPlayPos is preferred when positive; otherwise the PTS stands in as the
					// position.
					playPosition = outData.dwPlayPos;
				}
				else
				{
					playPosition = outData.iPTS;
				}

				if (outData.iPTS != 0)
				{
					lastPts = outData.iPTS;
				}

				// 播放结束或出错时，播放位置修正为文件总时长
				if (outData.iFrameFlag == 2
						|| outData.iFrameFlag == 1)
				{
					// The reported position jumps to the file's total time, so a progress bar
					// reaches its end.
					playPosition = playerCore.GetFileAllTime_Int();
					Log.d("total and current", "GetFileAllTime_Int:"
							+ playPosition + ",因播放完或错误导致停止");
				}

				// 计算帧率和速度 .
				if (costTime > 0)
				{
					// Only frames with a positive DecodeLength are paced and counted;
					// totalCostTime accumulates the wall time from decode start, including
					// display.
					decodeindex++;

					totalCostTime += System.currentTimeMillis() - decodetime;

					int nleft = playerCore.GetVideoFrameLeft();

					if (decodeindex < 1)
					{
						Log.w("Decode", "decodeindex:" + decodeindex + "cost time:"
								+ totalCostTime / decodeindex + " " + frameWidth + " X "
								+ frameHeight + "FPS:" + playerCore.FrameRate + "left:"
								+ nleft);
					}
					else
					{
						if (playerCore.GetOpenLog() == true)
						{
							Log.w("Decode", "decodeindex:" + decodeindex + "cost time:"
									+ totalCostTime
									/ decodeindex + " " + frameWidth + " X "
									+ frameHeight + "FPS:" + playerCore.FrameRate
									+ "left:" + nleft);
						}
					}

					// 判断播放模式 解码速度是否是实时或非实时.
					if (playerCore.GetPlayModel() == 0) // 模式:实时视频播放.
					{

						if (playerCore.GetOpenLog() == true)
						{
							Log.w("Decode", "实时模式");
						}
						Thread.sleep(0);
						// Real-time mode does not sleep. FrameRate becomes frames decoded × 1000 /
						// ms since the loop started, so 300 frames in 20000 ms gives 15.
						playerCore.FrameRate = (int) (decodeindex * 1000 / (System
								.currentTimeMillis() - startTime));

					}
					else if (playerCore.GetPlayModel() == 1) // 模式:文件回放.
					{

						// For file playback the target fps follows the backlog. With adaptiveFps
						// 10, 20 queued frames (more than 15) raise it to 11, and 10 queued frames
						// lower it to 9. The frame then sleeps 1000 / fps minus the time already
						// spent, never less than zero.
						if (adaptiveFps == 0)
						{
							adaptiveFps = 15;
						}

						// During PTZ control, pacing is a fixed 10 ms per frame, and FrameRate is
						// measured as in real-time mode.
						if (playerCore.PtzControling == true)
						{
							if (playerCore.GetOpenLog() == true)
							{
								Log.w("Decode", "云台控制模式");
							}
							Thread.sleep(10);
							playerCore.FrameRate = (int) (decodeindex * 1000 / (System
									.currentTimeMillis() - startTime));
						}
						else
						{
							// 缓存帧数超过阈值时提高帧率, 低于阈值时降低帧率.
							if (nleft > adaptiveFps * 1.5)
							{
								adaptiveFps++;
								if (adaptiveFps > 25)
									adaptiveFps = 25;
							}
							else if (nleft < adaptiveFps * 1.5)
							{
								adaptiveFps--;
								if (adaptiveFps < 3)
									adaptiveFps = 3;
							}

							// 根据帧率计算
							int timeframe = GetFrameTime(adaptiveFps);

							int alreadytime = (int) (System.currentTimeMillis() - decodetime);

							timeframe = timeframe - alreadytime;
							// The floor of 4 is applied after this frame's sleep was computed, so
							// it takes effect from the next frame.
							if (adaptiveFps < 4)
							{
								adaptiveFps = 4;
							}

							timeframe = timeframe > 0 ? timeframe : 0;
							Thread.sleep(timeframe);
						}

					}
					else if (playerCore.GetPlayModel() == 2)
					// 需要省电
					{
						if (playerCore.GetOpenLog() == true)
						{
							Log.w("Decode", "省电模式");
						}
						// Power-save mode paces at a fixed 10 ms per decoded frame.
						Thread.sleep(10);
						playerCore.FrameRate = (int) (decodeindex * 1000 / (System
								.currentTimeMillis() - startTime));
					}

					// The first counted frame only starts the window. Later, once more than 1000
					// ms have passed, the frames counted so far become playFrameRate and the count
					// restarts.
					framecount += 1;
					if (oldtime == 0)
					{
						oldtime = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - oldtime > 1000)
					{
						oldtime = System.currentTimeMillis();
						playFrameRate = framecount;
						framecount = 0;
					}

					// Tells the core that at least one frame has been decoded and paced; the flag
					// was cleared at the start of the loop.
					playerCore.isHaveVideodata = true;
				}
				else
				{
					Log.w("Decode statu", "Decode fail... mFrame.iLen is:" + outData.iLen
							+ ",编码类型：" + outData.EncodeType);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the video thread at the start of each pass. Nothing happens unless the core's
	 * snapshot flag is set and the view is visible. The flag is cleared only after a file is
	 * written or an I/O error occurs, so a null bitmap leaves the request pending for the next
	 * pass.
	 */
	void checkSnapPicture()
	{

		if (playerCore.GetIsSnapPicture() == false)
		{
			return;
		}

		if (glView == null || glView.getVisibility() != android.view.View.VISIBLE)
		{
			Log.e("mImageView", "mImageView is null");
			return;
		}

		Log.d("GetIsSnapPicture", "GetIsSnapPicture 截图中");
		// Only display mode 1 captures a new bitmap, through qyGLView's setCapture and capture.
		if (playerCore.glYuvDisplayMode == 1)
		{

			((qyGLView) glView).setCapture();
			snapBitmap = ((qyGLView) glView).capture();
		}

		if (snapBitmap == null)
			return;

		try
		{

			// ALBUM_PATH is joined to the file name by plain concatenation, so it must end with a
			// path separator.
			File database = new File(playerCore.ALBUM_PATH);

			if (!database.exists())
			{
				database.mkdirs();
			}

			File file = null;
			BufferedOutputStream bos = null;

			// A PictureName shorter than 2 characters selects the generated name: FilenamePrefix,
			// a 17-digit timestamp down to milliseconds, then ".jpeg".
			if (playerCore.PictureName.length() < 2)
			{
				// ①.If PictureName.length() < 2, file name is prefix and
				// time.

				Date date1 = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String time = format.format(date1);
				String filepath_out = playerCore.ALBUM_PATH +
						playerCore.FilenamePrefix + time + ".jpeg";

				file = new File(filepath_out);
				if (!file.exists())
					file.createNewFile();

				bos = new BufferedOutputStream(new FileOutputStream(file));
				// The picture is saved as JPEG at quality 80; the media scanner is then notified
				// twice, with a URI from Uri.fromFile and one parsed from the path.
				snapBitmap
						.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();

				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				if (playerCore.mContext != null)
				{
					playerCore.mContext.sendBroadcast(intent);
				}

				// 通知系统相册刷新.
				if (playerCore.mContext != null)
				{
					Uri uriOK = Uri.parse("file://" + filepath_out);
					playerCore.mContext.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriOK));

				}

			}
			else
			{
				// ②.Else save photo file by user input name.
				String filepath_out = playerCore.ALBUM_PATH + playerCore.PictureName;

				// A PictureName of 2 or more characters is used as given, so an existing file of
				// that name is overwritten.
				file = new File(filepath_out);
				if (!file.exists())
					file.createNewFile();
				bos = new BufferedOutputStream(new FileOutputStream(file));

				snapBitmap
						.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();

				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);

				if (playerCore.mContext != null)
				{
					playerCore.mContext.sendBroadcast(intent);
				}

				// 通知系统相册刷新.
				if (playerCore.mContext != null)
				{
					Uri uriOK = Uri.parse("file://" + filepath_out);
					playerCore.mContext.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriOK));

				}
			}

			playerCore.SetSnapPicture(false);

		}
		catch (FileNotFoundException e)
		{
			playerCore.SetSnapPicture(false);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			playerCore.SetSnapPicture(false);
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * getDataCount功能说明: 流量计数
	 */
	public long getDataCount()
	{
		return dataCount;
	}

	public void setDataCount(long datacount)
	{
		dataCount = datacount;
	}

	/**
	 * Must not run on either decode thread: it waits for both to set their done flags, which they
	 * do only after their loops return. Only after both threads are idle are the decoders, the
	 * AudioTrack, the recording and the talk-back capture torn down, so no thread is still using
	 * them.
	 */
	public void Stop() throws InterruptedException
	{
		ThreadisTrue = false;
		playPosition = 0;
		adaptiveFps = 9;
		firstAudioFrame = true;

		playFrameRate = 0;

		yuvPlanes = null;

		try
		{
			while (!videoThreadDone)
			{
				Thread.sleep(30);
			}

			while (!audioThreadDone)
			{
				Thread.sleep(30);
			}

			while (!otherThreadDone)
			{
				Thread.sleep(30);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (onFrameListenter != null)
		{
			// A null array tells the listener that no picture is available any more.
			onFrameListenter.onFrameYUVDisplay(null, frameWidth, frameHeight);
		}

		rgbOomCount = 0;
		rgbOutOfMemory = false;

		if (decoder != null)
		{
			decoder.destroy();
			decoder = null;
		}

		if (jpgDecoder != null)
		{
			jpgDecoder.Cleanup();
			jpgDecoder = null;
		}

		if (aacDecoder != null)
		{
			synchronized (aacDecoder)
			{
				if (aacDecoder != null)
				{
					aacDecoder.Cleanup();
					aacDecoder = null;
				}
			}
		}
		if (amrNbDecoder != null)
		{
			synchronized (amrNbDecoder)
			{
				if (amrNbDecoder != null)
				{
					amrNbDecoder.Cleanup();
					amrNbDecoder = null;
				}
			}
		}
		if (amrWbDecoder != null)
		{
			synchronized (amrWbDecoder)
			{
				amrWbDecoder.Cleanup();
				amrWbDecoder = null;
			}
		}

		if (audioTrack != null)
		{
			synchronized (audioTrack)
			{
				// ⑨:释放播放资源.
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
		}

		// 清除录像资源.
		playerCore.isWriteMp4Data = false;
		// Clearing isWriteMp4Data first, then finishing the recording, writes any frames already
		// collected as a file.
		StopVideRecord();

		// Blocks until ThreadRecordAudio has released the microphone.
		StopRecordAudio();

		// 初始化 状态参数.
		bHaveDisplay = true;
		yuvBuffer = null;

		recordThread = null;
		stopped = true;
		pendingCount = 0;

		RealeaseGC();
	}

	public int GetCurrentPlayTime()
	{
		return playPosition;
	}

	public void SetCurrentPlayTime(int playtime)
	{
		playPosition = playtime;
	}

	public int getCurrentTime()
	{
		return lastPts;
	}

	public void setCurrentTime(int lastPts)
	{
		this.lastPts = lastPts;
	}

	// 根据帧率计算
	public int GetFrameTime(int framepersecond)

	{
		// Integer milliseconds per frame: 15 fps gives 66 ms and 25 gives 40. Zero would throw
		// ArithmeticException; the only caller keeps the value at 3 or above.
		return 1000 / framepersecond;

	}

	public int GetPlayFrameRate()
	{
		return playFrameRate;
	}

	public int GetFrameHeight()
	{
		return frameHeight;
	}

	public int GetFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * Rolls an open recording over to a new file without ending it. mp4Maker stays non-null, so
	 * the next frame goes on writing. Nothing happens when there is no muxer or it holds no
	 * frames.
	 */
	public void ChangeTootherMP4()
	{

		try
		{
			if (mp4Maker == null)
			{
				return;
			}

			Log.d("SaveVideRecord ", "" + mp4Maker.getMP4FrameSize());
			if (mp4Maker.getMP4FrameSize() <= 0)
			{
				return;
			}

			String iphotoFullName = null;

			// 创建录像目录.
			File database = new File(playerCore.VIDEO_PATH);
			if (!database.exists())
			{
				database.mkdirs();
			}

			Date date1 = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String time = format.format(date1);

			// The name is VIDEO_PATH, FilenamePrefix, a millisecond timestamp and ".mp4", joined
			// with no separator; the media scan below is sent for this path.
			iphotoFullName = playerCore.VIDEO_PATH + playerCore.FilenamePrefix + time + ".mp4";

			// 切换到新的mp4文件.
			if (mp4Maker != null)
			{
				if (mp4Maker.getMP4FrameSize() <= 0)
				{
					return;
				}
				mp4Maker.ChangeTootherMP4(iphotoFullName);
			}

			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(iphotoFullName));
			intent.setData(uri);

			if (playerCore.mContext != null)
			{
				playerCore.mContext.sendBroadcast(intent);
			}

		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

	}

	/**
	 * Clears the core's recording flag first, so neither loop opens another muxer. It then writes
	 * the collected frames to a file and drops mp4Maker. A muxer holding no frames is kept, and it
	 * is reused by the next recording.
	 */
	public void StopVideRecord()
	{

		try
		{
			playerCore.SetSnapVideo(false);
			if (mp4Maker == null)
			{
				return;
			}

			Log.d("SaveVideRecord ", "" + mp4Maker.getMP4FrameSize());
			if (mp4Maker.getMP4FrameSize() <= 0)
			{
				return;
			}

			String iphotoFullName = null;

			// 创建录像目录.
			File database = new File(playerCore.VIDEO_PATH);
			if (!database.exists())
			{
				database.mkdirs();
			}

			// A non-empty TempVideoName sets the file name; otherwise it is the prefix plus a
			// millisecond timestamp.
			if (!TextUtils.isEmpty(playerCore.TempVideoName))
			{
				iphotoFullName = playerCore.VIDEO_PATH
						+ playerCore.TempVideoName + ".mp4";
			}
			else
			{
				Date date1 = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String time = format.format(date1);

				iphotoFullName = playerCore.VIDEO_PATH + playerCore.FilenamePrefix + time
						+ ".mp4";
			}
			// 写出mp4文件.
			if (mp4Maker != null)
			{
				if (mp4Maker.getMP4FrameSize() <= 0)
				{
					return;
				}
				mp4Maker.WriteMP4(iphotoFullName);

				// Once the file is written the muxer is dropped, so the next recording must again
				// start on a key frame.
				mp4Maker = null;
			}

			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(iphotoFullName));
			intent.setData(uri);

			if (playerCore.mContext != null)
			{
				playerCore.mContext.sendBroadcast(intent);
			}

		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

	}

	/************************************************************
	 **********************音频采集相关功能 begin*****************
	 ************************************************************/

	public void ThreadRecordAudio()
	{
		// Captures 16-bit mono microphone audio at RecordSamplingRate into a 3200-byte array,
		// RecordVocSize bytes per read, and sends each chunk to the core. audioppttype 1 sends
		// G.711A, 4 sends junjiadpcmdec ADPCM, and any other value sends raw PCM. Capture stops
		// when IsPPTaudio or ThreadisTrue is cleared, and recordFinished tells StopRecordAudio
		// when the microphone has been released.
		AudioRecord audioRecord = null;
		try
		{

			int SamplingRateTemp = playerCore.RecordSamplingRate;
			int bits = AudioFormat.ENCODING_PCM_16BIT;
			int cc = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int minBufferSize = AudioRecord.getMinBufferSize(SamplingRateTemp, cc, bits);
			Log.e("", "录音缓冲区大小" + minBufferSize);

			// The capture buffer is ten times the platform minimum, giving the 10 ms sleep between
			// reads room before samples are lost.
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					SamplingRateTemp, cc, bits, minBufferSize * 10);

			audioRecord.startRecording(); // 开始录音.

			// 录音数据
			byte[] bytes = new byte[3200];

			// Cleared only after startRecording has succeeded; every exit path below sets it back
			// to true.
			recordFinished = false;
			while (true)
			{
				if (playerCore.IsPPTaudio == false
						|| ThreadisTrue == false)
					break;

				if (playerCore.audioppttype == 1)
				{
					// g711压缩.

					// 录音采样数据
					int audioRecordLen = audioRecord.read(bytes, 0, playerCore.RecordVocSize);
					// Only positive, even byte counts are used, since a 16-bit sample takes two
					// bytes; error codes and odd reads are skipped.
					if (audioRecordLen > 0 && audioRecordLen % 2 == 0)
					{
						Log.w("录音", "录音数据 长度是：" + audioRecordLen);

						// G711压缩
						int len = 0;
						ByteBuffer pbuffer = ByteBuffer.wrap(bytes, 0, audioRecordLen);

						pbuffer.position(0);
						if (g711Decoder == null)
						{
							g711Decoder = new g711adec();
						}
						synchronized (g711Decoder)
						{
							len = g711Decoder.EncodeOneFrame(pbuffer, encodedBuffer);
						}

						if (playerCore.GetOpenLog() == true)
						{
							Log.w("录音", "压缩后的录音数据 长度是：" + len);
						}
						// The encoded branches pass 1 as the last argument to SendPPTAudio, and
						// the raw branch passes 0.
						playerCore.SendPPTAudio(encodedBuffer, len, 1);
					}

				}
				else if (playerCore.audioppttype == 4)
				{
					// adpcm_dj压缩

					// 录音采样数据
					int audioRecordLen = audioRecord.read(bytes, 0, playerCore.RecordVocSize);
					if (audioRecordLen > 0 && audioRecordLen % 2 == 0)
					{
						// 编码
						int len = 0;
						ByteBuffer pbuffer = ByteBuffer.wrap(bytes, 0, audioRecordLen);

						pbuffer.position(0);
						if (adpcmDjDecoder == null)
						{
							adpcmDjDecoder = new junjiadpcmdec();
						}
						synchronized (adpcmDjDecoder)
						{
							len = adpcmDjDecoder.EncodeOneFrame(pbuffer, encodedBuffer);

						}
						if (playerCore.GetOpenLog() == true)
						{
							Log.w("录音", "压缩后的录音数据 长度是：" + len);
						}
						playerCore.SendPPTAudio(encodedBuffer, len, 1);
					}

				}
				else
				{
					// 直接透传
					// 录音采样数据
					int audioRecordLen = audioRecord.read(bytes, 0, playerCore.RecordVocSize);
					if (audioRecordLen > 0 && audioRecordLen % 2 == 0)
					{
						ByteBuffer pbuffer = ByteBuffer.wrap(bytes, 0, audioRecordLen);

						pbuffer.position(0);
						if (playerCore.GetOpenLog() == true)
						{
							Log.w("录音", "压缩后的录音数据 长度是：" + audioRecordLen);
						}

						playerCore.SendPPTAudio(pbuffer, audioRecordLen, 0);
					}

				}

				Thread.sleep(10);
			}
			audioRecord.stop();
			audioRecord.release();
			recordFinished = true;
			// The core's talk flag is cleared here as well, so the audio loop plays incoming PCM
			// again even when the loop ended because ThreadisTrue was cleared.
			playerCore.IsPPTaudio = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// a failed read or encode still frees the microphone and ends StopRecordAudio's wait
			if (audioRecord != null)
			{
				audioRecord.release();
			}
			recordFinished = true;
		}
	}

	public void RealeaseGC()
	{

		// The collection request runs on its own short-lived thread, so the caller, often the
		// video thread after an allocation failure, does not wait for it.
		Thread ThreadRealeaseGC = new Thread(new Runnable()
		{
			@Override
			synchronized public void run()
			{
				try
				{
					Log.e("ThreadRealeaseGC", "ThreadRealeaseGC run");
					System.gc();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
		ThreadRealeaseGC.start();
	}

	public void StopPlayerCore()
	{

		// The core is stopped from a separate thread, so the video thread that hit the allocation
		// failure carries on with its loop instead of running the core's Stop itself.
		Thread ThreadStopPlayerCore = new Thread(new Runnable()
		{
			@Override
			synchronized public void run()
			{
				try
				{
					Log.e("ThreadStopPlayerCore", "ThreadStopPlayerCore run");
					playerCore.Stop();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
		ThreadStopPlayerCore.start();
	}

	public void StartRecordAudio()
	{
		// The flag is set before the thread starts, so the capture loop's first check passes and,
		// unless DoublePPT is set, the audio loop stops playing incoming PCM from now on.
		playerCore.IsPPTaudio = true;

		Thread DecodeThread = new Thread(new Runnable()
		{

			@Override
			synchronized public void run()
			{
				Log.d("auDecoder", "run");
				// 录音并发送
				ThreadRecordAudio();
			}
		});
		DecodeThread.setPriority(Thread.NORM_PRIORITY);
		DecodeThread.start();

	}

	public void StopRecordAudio()
	{

		try
		{

			// Clearing the flag ends the capture loop at its next check. If no capture is running,
			// recordFinished is already true and the wait below returns at once.
			playerCore.IsPPTaudio = false;

			// 等待录音线程结束。
			while (recordFinished == false)
			{
				Thread.sleep(20);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/************************************************************
	 **********************音频采集相关功能 end*******************
	 ************************************************************/

	public int testMpeg4decode() throws Exception
	{
		File database = null;
		database = new File("/data/test.mp4");
		InputStream sbpath = null;
		try
		{

			sbpath = new FileInputStream(database);

			ByteBuffer pbuffer;
			int rsize = 10 * 1024;

			pbuffer = ByteBuffer.allocate(rsize);
			pbuffer.position(0);
			int len = 0;
			len = sbpath.read(pbuffer.array(), pbuffer.position(), rsize);
			if (len <= 0)
			{
				return 0;
			}
			pbuffer.position(0);
			int begin = (int) System.currentTimeMillis();
			int time = (int) System.currentTimeMillis() - begin;
			Log.d("Decode", "Mpeg4Decode cost time is" + time);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
		finally
		{
			if (sbpath != null)
			{
				sbpath.close();
			}
		}

		return 0;
	}

	public int testG711adecode() throws Exception
	{

		File database = null;
		database = new File("/data/g711a.data");
		InputStream sbpath = null;
		try
		{

			sbpath = new FileInputStream(database);

			ByteBuffer pbuffer;
			int rsize = 324;

			pbuffer = ByteBuffer.allocate(rsize);
			pbuffer.position(0);
			int len = 0;
			len = sbpath.read(pbuffer.array(), pbuffer.position(), rsize);
			while (len > 0)
			{
				pbuffer.position(0);

				len = sbpath.read(pbuffer.array(), pbuffer.position(), rsize);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
		finally
		{
			if (sbpath != null)
			{
				sbpath.close();
			}
		}

		return 0;
	}

	/**
	 * Splits one contiguous planar 4:2:0 frame into the three direct plane buffers and rewinds
	 * each so that readers see the whole plane. For 352x288 the Y plane is 101376 bytes and each
	 * chroma plane 25344, at offsets 101376 and 126720.
	 */
	private void fillYuvPlanes(byte[] decRGBYuv, int imgWidth, int imgHeight)
	{
		int strides[] = { imgWidth, imgWidth / 2, imgWidth / 2 };

		if (yuvPlanes == null)
		{
			this.yuvPlanes = new ByteBuffer[3];
			this.yuvPlanes[0] = ByteBuffer.allocateDirect(strides[0] * imgHeight);
			this.yuvPlanes[1] = ByteBuffer.allocateDirect(strides[1] * imgHeight / 2);
			this.yuvPlanes[2] = ByteBuffer.allocateDirect(strides[2] * imgHeight / 2);
		}

		// The array must hold at least width*height*3/2 bytes; a shorter one throws
		// RuntimeException, which reaches the video loop's handler and drops the frame.
		if (decRGBYuv.length >= imgWidth * imgHeight * 3 / 2)
		{
			ByteBuffer[] dbuf = new ByteBuffer[3];

			int frameSize = imgWidth * imgHeight;
			dbuf[0] = ByteBuffer.wrap(decRGBYuv, 0, frameSize);
			dbuf[1] = ByteBuffer.wrap(decRGBYuv, frameSize, frameSize / 4);
			dbuf[2] = ByteBuffer.wrap(decRGBYuv, frameSize + frameSize / 4, frameSize / 4);
			for (int i = 0; i < 3; i++)
			{
				yuvPlanes[i].position(0);
				yuvPlanes[i].put(dbuf[i]);
				yuvPlanes[i].position(0); // Writing moves current position,
				yuvPlanes[i].limit(yuvPlanes[i].capacity());
			}

		}
		else
		{
			throw new RuntimeException("Wrong arrays size: " + decRGBYuv.length);
		}
	}

	private void displayFrame(byte[] decRGBYuv, int imgWidth, int imgHeight, byte[] data)
	{
		fillYuvPlanes(decRGBYuv, imgWidth, imgHeight);

		// Each plane is copied into a new array for the listener and the view; this requires
		// glView to be a qyGLView, since it is cast unconditionally below.
		byte[] planeY = new byte[yuvPlanes[0].remaining()];
		yuvPlanes[0].get(planeY, 0, planeY.length);

		byte[] planeCb = new byte[yuvPlanes[1].remaining()];
		yuvPlanes[1].get(planeCb, 0, planeCb.length);

		byte[] planeCr = new byte[yuvPlanes[2].remaining()];
		yuvPlanes[2].get(planeCr, 0, planeCr.length);

		if (onFrameListenter != null)
		{
			onFrameListenter.onFrameDisplay(imgWidth, imgHeight, planeY, planeCb, planeCr, data);
			onFrameListenter.onFrameYUVDisplay(decRGBYuv, imgWidth, imgHeight);
		}

		((qyGLView) glView).dataInYUV(imgWidth, imgHeight, planeY, planeCb, planeCr);
	}

	void blackOutRegion(byte[] planeY, byte[] planeCr, int width, int height, int x, int y)
	{
		// Centres an x by y box in a width by height picture. With width 352, height 288, x 100
		// and y 50: startSide is 126, startTop 119 and start 119*352+126 = 42014. Y bytes with
		// index strictly between start and start+x, here 42015 to 42113, are set to 0.
		int startSide = (width - x) / 2;
		int startTop = (height - y) / 2;

		for (int i = 0; i < planeY.length; ++i)
		{
			int start = startTop * width + startSide;
			if (i > start && i < start + x)
			{
				planeY[i] = 0;
			}
		}
	}

}
