/*
 * Streams live video and audio from a networked recorder into an MEPlayerCore and sends it
 * pan-tilt-zoom commands, using a binary protocol whose packets start with a 32-byte header.
 * Source_Start opens a command socket and a video socket to the same address, starts one reader
 * thread per socket and sends a login; each thread copies bytes into its own ArrayQueue on
 * PlayerCore, and DemuxCmdVideoData cuts them into whole packets for ParsePacket. A successful
 * login reply triggers the channel-name request, the sub-connection registration on the video
 * socket and the video request. Video replies are then split into frames by DhStreamParser and
 * queued on PlayerCore.mPacket, with audio batched onto mPacketaudio. Source_Init, SetDvrInfo and
 * SetChanelName must run before Source_Start, and Source_Stop clears the shared ThreadisTrue flag
 * so both threads and any queue waits end. Sending, parsing, start, stop and close are
 * synchronized on this object, so the reader threads and control calls take turns.
 */
package com.player.Source;

import android.util.Log;

import com.player.Core.MEPlayerCore;
import com.stream.dhparser.DhStreamParser;
import com.stream.dhparser.FrameInfor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DahuaSource implements SourceInterface {
	/**
	 * Set by Source_Init; both reader threads and ParsePacket dereference it, so it must be set
	 * before Source_Start.
	 */
	public MEPlayerCore PlayerCore;

	public static final int DH_ENCODE_UNKNOWN                       =   0;
	public static final int DH_ENCODE_VIDEO_MPEG4                   =   1;
	public static final int DH_ENCODE_VIDEO_HI_H264                 =   2;	// 私有H264
	public static final int DH_ENCODE_VIDEO_JPEG                    =   3;
	public static final int DH_ENCODE_VIDEO_H264                    =   4;	// 标准H264
	
	// 音频编码算法类型
	public static final int DH_ENCODE_AUDIO_PCM8                    =   7;
	//	G729编码算法
	public static final int DH_ENCODE_AUDIO_G729                    =   8;
	
	public static final int DH_ENCODE_AUDIO_IMA                     =   9;	// IMA_ADPCM
	public static final int DH_ENCODE_AUDIO_PCM_MULAW               =   10;//  PCM_MULAW
	public static final int DH_ENCODE_AUDIO_G721                    =   11;//  G721
	public static final int DH_ENCODE_AUDIO_PCM8_VWIS               =   12;   // 自定义PCM
	public static final int DH_ENCODE_AUDIO_ADPCM                   =   13;   //adpcm音频编码
	public static final int DH_ENCODE_AUDIO_G711A                   =   14;//G711 a率
	public static final int DH_ENCODE_AUDIO_AMR1                    =   15;   //16K amr
	public static final int DH_ENCODE_AUDIO_AMR                     =   20;   //8K amr

	
	//对讲编码
	public static final int   DH_ENCODE_AUDIO_TALK                         =30;
	
	
	/**
	 * Packet type codes stored in byte 0 of the header. Values above 127 become negative when cast
	 * to byte, and ParsePacket adds 256 to get them back, for example 176 is sent as -80 and read
	 * back as 176.
	 */
	public static final int CMD_Login = 160;
	public static final int CMD_LoginRes = 176;
	public static final int CMD_HeartBeat = 161;
	public static final int CMD_HeartBeatRes = 177;
	public static final int CMD_Monitor_Pic = 10;
	public static final int CMD_RequestVideo = 17;
	public static final int CMD_GetChnName = 168;
	public static final int CMD_GetChnNameRes = 184;
	public static final int CMD_RegistSubConn = 241;
	public static final int CMD_VideoDataRes = 188;
	public static final int CMD_PTZControl = 18;

	/**
	 * Selects the layout in the two PTZ builders: the PTZ kind maps PTZ_ codes with a fixed 0x0a
	 * in byte 11, the DHPTZ kind copies type2 and the parameters through; any other value yields
	 * an all-zero packet.
	 */
	public static final int AFK_CONTROL_TYPE_PTZ = 1;
	public static final int AFK_CONTROL_TYPE_DHPTZ = 2;

	/**
	 * Action codes that the PTZ kind writes unchanged into byte 10 of a PTZ packet.
	 */
	public static final int PTZ_UP = 0;
	public static final int PTZ_DOWN = 1;
	public static final int PTZ_LEFT = 2;
	public static final int PTZ_RIGHT = 3;
	public static final int PTZ_ZOOM_ADD = 4;
	public static final int PTZ_ZOOM_DEC = 5;
	public static final int PTZ_FOCUS_ADD = 7;
	public static final int PTZ_FOCUS_DEC = 8;
	public static final int PTZ_APERTURE_ADD = 9;
	public static final int PTZ_APERTURE_DEC = 10;
	public static final int PTZ_LAMP = 14;
	public static final int PTZ_POINT_LOOP = 15;
	public static final int PTZ_POINT_MOVE = 16;

	/**
	 * Input codes accepted by SendPTZtoNetwork, which translates each one into the matching PTZ_
	 * action before building the packet.
	 */
	public static final byte HKMD_STOP = 0x00;
	public static final byte HKMD_UP = 0x09;
	public static final byte HKMD_DOWN = 0x0a;
	public static final byte HKMD_LEFT = 0x0b;
	public static final byte HKMD_RIGHT = 0x0c;

	public static final byte HKACTION_ZOOMADD = 0x06;
	public static final byte HKACTION_ZOOMReduce = 0x05;
	public static final byte HKACTION_FOCUSADD = 0x07;
	public static final byte HKACTION_FOCUSReduce = 0x08;
	public static final byte HKACTION_Circle_Add = 0x0d;
	public static final byte HKACTION_Circle_Reduce = 0x0e;

	/**
	 * GetRequestVideoCmd returns null for channels above this value and sizes its short-form
	 * extension as half of it, 16 bytes.
	 */
	public static final int MAX_CHANNEL_NUM = 32;
	/**
	 * Every packet starts with this many header bytes; the length in bytes 4..7 counts only the
	 * payload after them.
	 */
	public static final int HEADER_SIZE = 32;
	/**
	 * Supplied by SetChanelName and refilled in place when a channel-name reply arrives, so it
	 * must be non-null by then.
	 */
	public ArrayList<String> ChanelName;
	/**
	 * Starts at 30 rather than 0, so the first heartbeat goes out after 570 command-loop polls
	 * instead of 600.
	 */
	public int HeartBeatIndex = 30;
	public Socket socketcmd = null;
	public Socket socketvideo = null;
	public int currentPos = 0;
	public InputStream instream = null;
	/**
	 * Status code read through GetSourceState; set from the SDKError constants by connection,
	 * login, parsing and network failures.
	 */
	private int CurStatu = 0;
	private DataOutputStream doscmd = null;
	private InputStream discmd = null;
	private DataOutputStream dosvideo = null;
	private DataInputStream disvideo = null;

	/**
	 * Created on the first successful login and reused afterwards; holds the channel count and the
	 * four-byte registration ID that GetChnRegCmd sends on the video socket.
	 */
	private LoginRepondInfo loginInfo = null;

	/**
	 * Replaced in every Source_Start, so a partial frame left from an earlier session is not
	 * joined to new data.
	 */
	private DhStreamParser StreamParser = new DhStreamParser();

	/**
	 * Scratch buffer of 131072 bytes that GetOneFrame writes one frame into; it is rewound before
	 * each call and again before the frame is copied out.
	 */
	public ByteBuffer pInBuffer264 = ByteBuffer.allocate(128 * 1024);

	/**
	 * Counts video frames handed to PlayerCore.mPacket; it is never reset here.
	 */
	public long GetAllFrameindex = 0;
	public int CurChanelIndex = 0;
	/**
	 * Idle-poll counter for the command thread. Each video-data packet and each Source_Stop clears
	 * it, and after 600 idle polls the thread reports NET_NODATAERRO and ends.
	 */
	public int checkContinueNodata = 0;
	/**
	 * Shared run flag: set by Source_Start, cleared by Source_Stop, and checked by both reader
	 * loops, the demux loop and the queue-full waits in ParsePacket.
	 */
	private boolean ThreadisTrue = false;

	private Thread videothread = null;
	private Thread cmdthread = null;
	
	public String Address = null;
	public int Port = 0;
	public String Username = null;
	public String Password = null;

	/**
	 * Accumulates consecutive audio frames until a batch is queued. AMR and G711A share it with
	 * AudioOffset, and its 20480 bytes bound the total size of one batch.
	 */
	public byte[] AudioData = new byte[10240 * 2];
	public int AudioOffset = 0;
	public int AudioPacketNum = 0;

	public static final int NET_LOGIN_SUCCSS = 0;

	/**
	 * Thread bodies used by Source_Start; an InterruptedException is only printed and the thread
	 * ends.
	 */
	public Runnable doVideoThreadProcessing = new Runnable() {
		public void run() {
			try {
				VideoThreadProcessing();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	public Runnable doCmdThreadProcessing = new Runnable() {
		public void run() {
			try {
				CmdThreadProcessing();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	
	public DahuaSource() {
		super();

	}

	/**
	 * Falls back to 8 channels until a successful login reply has filled loginInfo.
	 */
	public int Source_GetChanelnum() {
		
		if (loginInfo != null) {
			return loginInfo.m_nChnCount;
		} else {
			return 8;
		}
	}

	/**
	 * Handles one complete packet of len bytes, header included, as cut out by DemuxCmdVideoData:
	 * it reads the type and payload length, then dispatches on login reply, channel names or media
	 * data; other types are ignored. It always returns 0, and media errors are reported only
	 * through the source state.
	 */
	public synchronized int ParsePacket(byte[] data, int len, PacketInfo pkt)
	{
		int nNum[] = new int[4];
		// Bytes are signed in Java, so the type and each length byte are shifted into the range
		// 0..255 before use.
		pkt.m_nType = data[0];

		if (pkt.m_nType < 0)
			pkt.m_nType = pkt.m_nType + 256;

		for (int i = 0; i < 4; i++) {
			nNum[i] = data[i + 4];
			if (nNum[i] < 0)
				nNum[i] += 256;
		}
		// The length is little-endian in bytes 4..7, for example bytes 0x10, 0x02, 0x00, 0x00 give
		// 0x0210 = 528 payload bytes.
		pkt.m_nLenth = (nNum[3] << 24) | (nNum[2] << 16) | (nNum[1] << 8)
				| nNum[0];
		switch (pkt.m_nType)
		{
		case DahuaSource.CMD_LoginRes:
		{
			ParseLoginRes(data, len, pkt);
			// The raw login result becomes the source state first; on success it is replaced right
			// after by NET_ConnectingSucess.
			SetSourceState(pkt.m_nResult);
			if (pkt.m_result != null)
			{
				// The selected channel must be below the channel count the recorder reports,
				// otherwise the session is marked Beyondmaxchannels_ERRO and no video is
				// requested.
				if (CurChanelIndex < ((LoginRepondInfo) pkt.m_result).m_nChnCount)
				{
					if (pkt.m_nResult == NET_LOGIN_SUCCSS)
					{
						SetSourceState(SDKError.NET_ConnectingSucess);
						// Order matters: names are requested on the command socket, then type 3
						// registers the video socket under the login's registration ID, then type
						// 4 asks for the stream of the current channel. These calls re-enter this
						// object's monitor, which the current thread already holds.
						Network_Send(6,CurChanelIndex);
						
						Network_Send(3,CurChanelIndex);
						Network_Send(4,CurChanelIndex);

					}
				} else
				{
					SetSourceState(SDKError.Beyondmaxchannels_ERRO);
				}

			}
			break;
		}

		case DahuaSource.CMD_GetChnNameRes:
			// The names text is the payload after the 32-byte header; the expected count comes
			// from the login reply, or 8 without one.
			byte[] pbuf = new byte[pkt.m_nLenth];
			System.arraycopy(data, HEADER_SIZE, pbuf, 0, pkt.m_nLenth);
			ParseGetChnNameRes(pbuf, pkt.m_nLenth, Source_GetChanelnum(), ChanelName);
			for(int i=0;i<Source_GetChanelnum();i++)
			{
				Log.w("CMD_GetChnNameRes","Strname["+i+"] is:"+ChanelName.get(i));
			}
			break;
		case DahuaSource.CMD_VideoDataRes:
			// Any media packet marks the source as playing and clears the idle counter used by the
			// command thread.
			SetSourceState(SDKError.Statue_PLAYING);
			checkContinueNodata=0;
			try {

				// The payload is copied into a new buffer and fed to the parser, which may keep
				// partial data between packets; the loop then drains frames until GetOneFrame
				// reports size 0.
				ByteBuffer pInBuffer = ByteBuffer.allocate(pkt.m_nLenth);
				FrameInfor tmpFrameInfor;

				pInBuffer.put(data, HEADER_SIZE, pkt.m_nLenth);
				pInBuffer.position(0);
				StreamParser.InputData(pInBuffer);
				do {
					
					pInBuffer264.position(0);
					tmpFrameInfor = StreamParser.GetOneFrame(pInBuffer264);
					
					int ret = tmpFrameInfor.Framesize;
					
					if (ret == 0) {
						break;
					} else {
						// Only MPEG4, HI_H264 and H264 frames count as video; PlayerCore.videotype
						// is 1 for MPEG4 and 0 for both H264 types.
						if ((tmpFrameInfor.VideoTpye == DH_ENCODE_VIDEO_MPEG4)|| (tmpFrameInfor.VideoTpye == DH_ENCODE_VIDEO_HI_H264) || (tmpFrameInfor.VideoTpye == DH_ENCODE_VIDEO_H264)) {

							if(tmpFrameInfor.VideoTpye==DH_ENCODE_VIDEO_MPEG4){
								PlayerCore.videotype=1;
							}else{
								PlayerCore.videotype=0;
							}
							
							pInBuffer264.position(0);

							GetAllFrameindex += 1;
							TSourceFrame mFrame = new TSourceFrame();
							mFrame.iData = new byte[ret];
							pInBuffer264.get(mFrame.iData, 0, ret);

							mFrame.iLen = ret;
							mFrame.iPTS = 0;
							mFrame.Framekind = (byte) tmpFrameInfor.Iframe;
							
							
							// On a frame with Framekind 0, a video queue of more than 60 frames is
							// emptied, so playback resumes at this frame instead of working
							// through the backlog.
							if(mFrame.Framekind==0){
								Log.d("ParsePacket", "Recive I FRAME..... size is:"+PlayerCore.mPacket.size());
								if(PlayerCore.mPacket.size()>60){
									PlayerCore.mPacket.clear();
								}
							}

							
							// wait, not sleep, so that Source_Stop and PTZ commands get the monitor meanwhile
							while (PlayerCore.mPacket.size() >= 100&&ThreadisTrue) {
								wait(20);
							}

							
							// The wait loop above keeps the queue under 100 frames while running;
							// once Source_Stop clears ThreadisTrue the frame is enqueued without
							// waiting.
							PlayerCore.mPacket.enQueue(mFrame);
							
						} else if((tmpFrameInfor.VideoTpye == DH_ENCODE_AUDIO_AMR) || ( tmpFrameInfor.VideoTpye == DH_ENCODE_AUDIO_AMR1)){
							// AMR audio, either rate, is sent to the player in batches of 20
							// parser frames, with audiotype 1; the batch takes the Framekind of
							// its last frame.
							PlayerCore.audiotype=1;
							pInBuffer264.position(0);
							pInBuffer264.get(AudioData, AudioOffset, ret);
							AudioOffset += ret;

							AudioPacketNum++;

							// The batch is copied into an exact-size array so AudioData can be
							// reused from offset 0 for the next batch.
							if (AudioPacketNum >= 20) {
								TSourceFrame mFrame = new TSourceFrame();
								mFrame.iData = new byte[AudioOffset];
								System.arraycopy(AudioData, 0, mFrame.iData, 0, AudioOffset);
								mFrame.iLen = AudioOffset;
								mFrame.iPTS = 0;

								mFrame.Framekind = (byte) tmpFrameInfor.Iframe;
								
								while (PlayerCore.mPacketaudio.size() >= 30&&ThreadisTrue) {
									wait(20);
								}
								
								
								PlayerCore.mPacketaudio.enQueue(mFrame);

								AudioOffset = 0;
								AudioPacketNum = 0;
							}

						}else if(tmpFrameInfor.VideoTpye == DH_ENCODE_AUDIO_G711A){
							// G711A uses audiotype 0, batches of 10 frames and a queue limit of 50
							// batches, against 20 frames and 30 batches for AMR.
							PlayerCore.audiotype=0;
							pInBuffer264.position(0);
							pInBuffer264.get(AudioData, AudioOffset, ret);
							AudioOffset += ret;

							AudioPacketNum++;

							if (AudioPacketNum >= 10) {
								TSourceFrame mFrame = new TSourceFrame();
								mFrame.iData = new byte[AudioOffset];
								System.arraycopy(AudioData, 0, mFrame.iData, 0, AudioOffset);
								mFrame.iLen = AudioOffset;
								mFrame.iPTS = 0;

								mFrame.Framekind = (byte) tmpFrameInfor.Iframe;
								
								while (PlayerCore.mPacketaudio.size() >= 50&&ThreadisTrue) {
									wait(20);
								}
								PlayerCore.mPacketaudio.enQueue(mFrame);

								AudioOffset = 0;
								AudioPacketNum = 0;
							}
						} else {
							// Frames of any other type, including other audio codecs, are consumed
							// and dropped after this log line.
							Log.d("ParsePacket", "Recive Audio FRAME Type is....."+ tmpFrameInfor.VideoTpye);
						}

					}
				} while (true);
			} catch (Exception e) {
				// An error here, an interrupted wait included, abandons the rest of this packet's
				// frames and sets Exception_ERRO; the demux loop still goes on to the next packet.
				e.printStackTrace();
				SetSourceState(SDKError.Exception_ERRO);
			}
			break;
		default:
			break;
		}
		return 0;
	}

	
	/**
	 * Decodes the login reply header into pkt.m_nResult and, on success, into loginInfo and
	 * pkt.m_result. Byte 8 is the outcome: 0 success, 1 failure with the reason in byte 9, 3
	 * relogin; any other value is a protocol error. It always returns 0.
	 */
	private int ParseLoginRes(byte[] pBuf, int len,
			PacketInfo pkt) {
		
		pkt.m_nResult = pBuf[8];
		if (pBuf[8] == 0) {
			if (loginInfo == null) {
				loginInfo = new LoginRepondInfo();
			}

			// The channel count is read as a signed byte from offset 10; byte 11 only changes
			// which log line is written, and both log the same text.
			loginInfo.m_nChnCount = pBuf[10];
			if (pBuf[11] == 8) {
				Log.d("ParseLoginRes", "m_nChnCount is:" + loginInfo.m_nChnCount);
			} else if (pBuf[11] == 9) {
				Log.d("ParseLoginRes", "m_nChnCount is:" + loginInfo.m_nChnCount);
			}
			pkt.m_result = loginInfo;
			pkt.m_nResult = NET_LOGIN_SUCCSS;
			// Bytes 16..19 hold the registration ID that GetChnRegCmd later copies into the
			// sub-connection packet.
			System.arraycopy(pBuf, 16, loginInfo.m_registerID, 0, 4);

		} else if (pBuf[8] == 1) {
			// Byte 9 reason codes 0, 1, 2, 3, 4 and 6 map to password, user, timeout, relogin,
			// locked and busy; 5 and any other value map to Unknow.
			switch (pBuf[9]) {
			case 0:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_PASSWORD;
				break;

			case 1:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_USER;
				break;
			case 2:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_TIMEOUT;
				break;
			case 3:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_RELOGGIN;
				break;
			case 4:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_LOCKED;
				break;
			case 6:
				pkt.m_nResult = SDKError.NET_LOGIN_ERROR_BUSY;
				break;
			default:
				pkt.m_nResult = SDKError.Unknow;
			}

		} else if (pBuf[8] == 3) {
			pkt.m_nResult = SDKError.NET_LOGIN_ERROR_RELOGGIN;
		} else {
			pkt.m_nResult = SDKError.NET_Protocal_Error;
		}

		return 0;
	}

	/**
	 * Splits a UTF-8 payload on the two-byte separator "&&" into exactly nCount names, replacing
	 * the list contents. For example "Gate&&Yard" with nCount 4 gives Gate, then the tail Yard,
	 * then "2" and "3" as placeholders. With nCount 0 or less the list is left unchanged.
	 */
	public void ParseGetChnNameRes(byte[] pBuf, int nLen, int nCount,ArrayList<String> names) {
		
		int nAdd = 0;
		int begin = 0;
		int i = 0;
		if (nCount > 0) {
			
			
			names.clear();
			for (i = 0; i < nLen; i++) {
				if ('&' == pBuf[i]) {
					// A single '&' is kept inside a name; only a pair ends one, and the extra i++
					// skips the second '&' of the pair.
					if (i + 1 < nLen && '&' == pBuf[i + 1])
					{
						try {
							names.add(new String(pBuf, begin, i - begin,"UTF-8"));
						}  catch (UnsupportedEncodingException e) {
							names.add("");
							e.printStackTrace();
						}
						begin = i + 2;
						nAdd++;
						i++;
						if (nAdd >= nCount)
						{
							break;
						}
					}
				}
			}
			// Text after the last separator becomes one more name; when it is empty, as with a
			// trailing "&&", that name is an empty string.
			if (nAdd < nCount) {
				
				try {
					names.add(new String(pBuf, begin, nLen - begin,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					names.add("");
					e.printStackTrace();
				}
				nAdd++;
			}
			// Channels with no name in the reply get their zero-based index as text, so the list
			// always ends up with nCount entries.
			for (i = nAdd; i < nCount; i++) {
				names.add(String.valueOf(i));
			}
		}
	}

	/**
	 * Builds the login packet. When both user name and password fit in 8 bytes, they go into fixed
	 * fields at offsets 8 and 16, zero-padded, and the packet is the bare 32-byte header.
	 * Otherwise "user&&password" follows the header and its length goes into bytes 4..7; for
	 * example a 13-byte user and a 4-byte password give 19 extra bytes and a 51-byte packet. With
	 * a null user or password only the fixed header bytes are set.
	 */
	public byte[] GetLoginCmd(String user, String passwd, int nSpecCap, int ver) {
		int nUserLen = 0;
		int nPwdLen = 0;
		int nPKGLen = HEADER_SIZE;

		if ((user != null) && (passwd != null)) {
			nUserLen = user.getBytes().length;
			nPwdLen = passwd.getBytes().length;
		}

		if (nUserLen > 8 || nPwdLen > 8) {
			nPKGLen += nUserLen + nPwdLen + 2;
		}

		byte[] pbuf = new byte[nPKGLen];
		// 版本占一个字节
		pbuf[18] = 3;
		pbuf[19] = 0;
		pbuf[0] = (byte) CMD_Login;
		pbuf[24] = 4;
		pbuf[25] = 1;
		pbuf[26] = 0;
		
		if ((user != null) && (passwd != null)) {
			if (nUserLen > 8 || nPwdLen > 8) {
				String retString = user + "&&" + passwd;
				byte[] tmp = retString.getBytes();
				System.arraycopy(tmp, 0, pbuf, HEADER_SIZE, tmp.length);
				
				int nExtLen = nUserLen + nPwdLen + 2;
				
				// Same little-endian layout that ParsePacket and ByteArrayToint read back.
				int nIndex = 4;
				pbuf[nIndex + 3] = (byte) (nExtLen >> 24);
				pbuf[nIndex + 2] = (byte) ((nExtLen & 0x00FF0000) >> 16);
				pbuf[nIndex + 1] = (byte) ((nExtLen & 0x0000FF00) >> 8);
				pbuf[nIndex + 0] = (byte) (nExtLen & 0x000000FF);
			} else {
				byte[] tmp = user.getBytes();
				System.arraycopy(tmp, 0, pbuf, 8, tmp.length);
				tmp = passwd.getBytes();
				System.arraycopy(tmp, 0, pbuf, 16, tmp.length);
			}
		}

		return pbuf;

	}
	/**
	 * Same layout as GetLoginCmd, but 3 is added to the first byte of the combined string in the
	 * long form, or to each user-name byte in the short form; the password bytes are left as they
	 * are. Network_Send picks this builder when PlayerCore.UserNameErrorIndex is 1.
	 */
	public byte[] GetwatchnetLoginCmd(String user, String passwd, int nSpecCap, int ver) {
		int nUserLen = 0;
		int nPwdLen = 0;
		int nPKGLen = HEADER_SIZE;

		if ((user != null) && (passwd != null)) {
			nUserLen = user.getBytes().length;
			nPwdLen = passwd.getBytes().length;
		}

		if (nUserLen > 8 || nPwdLen > 8) {
			nPKGLen += nUserLen + nPwdLen + 2;
		}

		byte[] pbuf = new byte[nPKGLen];
		// 版本占一个字节
		pbuf[18] = 3;
		pbuf[19] = 0;
		pbuf[0] = (byte) CMD_Login;
		pbuf[24] = 4;
		pbuf[25] = 1;
		pbuf[26] = 0;
		
		if ((user != null) && (passwd != null)) {
			if (nUserLen > 8 || nPwdLen > 8) {
				String retString = user + "&&" + passwd;
				byte[] tmp = retString.getBytes();
				tmp[0]+=3;
				System.arraycopy(tmp, 0, pbuf, HEADER_SIZE, tmp.length);
				
				int nExtLen = nUserLen + nPwdLen + 2;
				
				int nIndex = 4;
				pbuf[nIndex + 3] = (byte) (nExtLen >> 24);
				pbuf[nIndex + 2] = (byte) ((nExtLen & 0x00FF0000) >> 16);
				pbuf[nIndex + 1] = (byte) ((nExtLen & 0x0000FF00) >> 8);
				pbuf[nIndex + 0] = (byte) (nExtLen & 0x000000FF);
			} else {
				byte[] tmp = user.getBytes();
				for(int i=0;i<user.length();i++)
				{
					tmp[i]+=3;
				}
				System.arraycopy(tmp, 0, pbuf, 8, tmp.length);
				tmp = passwd.getBytes();
				System.arraycopy(tmp, 0, pbuf, 16, tmp.length);
			}
		}

		return pbuf;

	}

	/**
	 * A heartbeat is a bare 32-byte header carrying only the type code.
	 */
	public byte[] GetHeartBeatCmd() {
		byte[] heartbeat = new byte[HEADER_SIZE];
		heartbeat[0] = (byte) CMD_HeartBeat;
		return heartbeat;
	}

	/**
	 * Sent on the video socket to tie it to the logged-in session: bytes 8..11 carry the
	 * registration ID from the login reply, byte 12 is 1, and byte 13 is the one-based channel, so
	 * channel 0 is sent as 1.
	 */
	public byte[] GetChnRegCmd(int nChnID, byte[] registerID) {
		byte[] cmd = new byte[HEADER_SIZE];
		cmd[0] = (byte) CMD_RegistSubConn;

		for (int i = 0; i < 4; i++) {
			cmd[i + 8] = registerID[i];
		}
		cmd[12] = 1;
		cmd[13] = (byte) (nChnID + 1);

		return cmd;
	}

	/**
	 * Builds a video request. Channels up to 15 use a 16-byte extension with one byte per channel,
	 * and channels 16 to 32 use a text extension. Above 32 it returns null, which makes the
	 * caller's write fail and be reported as NET_ERRO.
	 */
	public byte[] GetRequestVideoCmd(int channel, int nSubType, boolean bStart) {

		byte[] data;
		if (channel > MAX_CHANNEL_NUM) {
			data = null;
		} else {
			if (channel >= 16) {
				// For channel 20 this text is 53 bytes, so the packet is 85 bytes; only byte 4 of
				// the length is written, which holds lengths up to 255.
				String tempstr = "ChannelName:" + channel + "\r\n" + "Stream:1" + "\r\n" + "Operate:1" + "\r\n"
						+ "Protocol:tcp" + "\r\n" + "\r\n";
				int nExtLen = tempstr.length();

				data = new byte[nExtLen + HEADER_SIZE];
				data[0] = (byte) CMD_RequestVideo;
				data[26] = 8;
				data[29] = 1;

				data[4] = (byte) nExtLen;
				byte[] dataExt = tempstr.getBytes();
				for (int i = 0; i < nExtLen; i++) {
					data[i + HEADER_SIZE] = dataExt[i];
				}
			} else {
				int nExtLen = MAX_CHANNEL_NUM/2;
				
				data = new byte[nExtLen + HEADER_SIZE];
				data[0] = (byte) CMD_RequestVideo;
				if (bStart) {
					// The start flag lands at index channel + 8, inside the header, while a
					// nonzero sub-stream type lands in the extension at index channel + 32.
					data[channel + HEADER_SIZE / 4] = 1;
				}
				if (nSubType != 0) // 子码流
				{
					data[channel + HEADER_SIZE] = (byte) nSubType;
				}
				data[4] = (byte) nExtLen;
			}
		}
		return data;
	}

	/**
	 * Builds a 32-byte PTZ start packet for channel ch. The PTZ kind sets byte 10 to the action,
	 * byte 11 to 0x0a and byte 12 to parm1 as the step; point loop and move leave byte 12 at 0. An
	 * unknown type2 leaves only the type and channel bytes set. pParam4 is not read.
	 */
	public byte[] GetPtzControlCmd(int ch, int type1, int type2, int parm1,
			int parm2, int parm3, byte[] pParam4) {

		byte[] data = new byte[HEADER_SIZE];
		
		if (type1 == AFK_CONTROL_TYPE_PTZ) {
			data[0] = (byte) CMD_PTZControl;
			data[9] = (byte) ch;
			// 开始处理对应于参数2 
			switch (type2) {
			case PTZ_UP:
				data[10] = 0;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_DOWN:
				data[10] = 1;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_LEFT:
				data[10] = 2;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_RIGHT:
				data[10] = 3;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_ZOOM_ADD:
				data[10] = 4;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_ZOOM_DEC:
				data[10] = 5;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_FOCUS_ADD:
				data[10] = 7;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_FOCUS_DEC:
				data[10] = 8;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_APERTURE_ADD:
				data[10] = 9;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_APERTURE_DEC:
				data[10] = 10;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_POINT_LOOP:
				data[10] = 15;
				data[11] = 0x0a;
				break;
			case PTZ_POINT_MOVE:
				data[10] = 16;
				data[11] = 0x0a;
				break;
			// For the lamp, byte 11 carries parm1 itself and parm2 values 0, 1 and 2 choose byte
			// 16 as 15, 76 or 99; other parm2 values leave it 0.
			case PTZ_LAMP:
				data[10] = 14;
				data[11] = (byte) parm1;
				if (parm2 == 0)
					data[16] = 15;
				else if (parm2 == 1)
					data[16] = 76;
				else if (parm2 == 2)
					data[16] = 99;
				break;
			default:
				break;
			}
		} else if (type1 == AFK_CONTROL_TYPE_DHPTZ) {

			data[0] = (byte) CMD_PTZControl;
			data[9] = (byte) ch;
			data[10] = (byte) type2;

			// For type2 51, each of the three parameters fills four bytes starting at offsets 20,
			// 24 and 28, keeping only the low 4 bits of each octet; for example parm1 0x123 gives
			// bytes 3, 1, 0, 0.
			if (type2 == 51) 
			{
				data[20] = (byte) (parm1 & 0xf);
				data[21] = (byte) ((parm1 >> 8) & 0xf);
				data[22] = (byte) ((parm1 >> 16) & 0xf);
				data[23] = (byte) ((parm1 >> 24) & 0xf);

				data[24] = (byte) (parm2 & 0xf);
				data[25] = (byte) ((parm2 >> 8) & 0xf);
				data[26] = (byte) ((parm2 >> 16) & 0xf);
				data[27] = (byte) ((parm2 >> 24) & 0xf);

				data[28] = (byte) (parm3 & 0xf);
				data[29] = (byte) ((parm3 >> 8) & 0xf);
				data[30] = (byte) ((parm3 >> 16) & 0xf);
				data[31] = (byte) ((parm3 >> 24) & 0xf);
			}
			else 
			{
				// Every other DHPTZ action passes parm1, parm2 and parm3 through as single bytes
				// at offsets 11, 12 and 16.
				data[11] = (byte) parm1;
				data[12] = (byte) parm2;

				data[16] = (byte) parm3;
			}
		} 
		return data;
	}

	/**
	 * Same layout as GetPtzControlCmd for the same arguments; the only difference is byte 8 set to
	 * 1 for the PTZ kind, which is what SendPTZtoNetwork sends to end a movement. The DHPTZ branch
	 * is byte-for-byte the start packet.
	 */
	public byte[] GetPtzControlStopCmd(int ch, int type1, int type2, int parm1,
			int parm2, int parm3, byte[] pParam4) {

		byte[] data = new byte[HEADER_SIZE];
		if (type1 == AFK_CONTROL_TYPE_PTZ)
		{
			data[0] = (byte) CMD_PTZControl;
			data[8] = 1;
			data[9] = (byte) ch;
			
			switch (type2)
			{
			case PTZ_UP:
				data[10] = 0;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_DOWN:
				data[10] = 1;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_LEFT:
				data[10] = 2;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_RIGHT:
				data[10] = 3;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_ZOOM_ADD:
				data[10] = 4;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_ZOOM_DEC:
				data[10] = 5;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_FOCUS_ADD:
				data[10] = 7;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_FOCUS_DEC:
				data[10] = 8;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_APERTURE_ADD:
				data[10] = 9;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_APERTURE_DEC:
				data[10] = 10;
				data[11] = 0x0a;
				data[12] = (byte) parm1;
				break;
			case PTZ_POINT_LOOP:
				data[10] = 15;
				data[11] = 0x0a;
				break;
			case PTZ_POINT_MOVE:
				data[10] = 16;
				data[11] = 0x0a;
				break;
			case PTZ_LAMP:
				data[10] = 14;
				data[11] = (byte) parm1;
				if (parm2 == 0)
					data[16] = 15;
				else if (parm2 == 1)
					data[16] = 76;
				else if (parm2 == 2)
					data[16] = 99;
				break;
			default:
				break;
			}
		} else if (type1 == AFK_CONTROL_TYPE_DHPTZ) {
			data[0] = (byte) CMD_PTZControl;
			data[9] = (byte) ch;
			data[10] = (byte) type2;

			if (type2 == 51) 
			{
				data[20] = (byte) (parm1 & 0xf);
				data[21] = (byte) ((parm1 >> 8) & 0xf);
				data[22] = (byte) ((parm1 >> 16) & 0xf);
				data[23] = (byte) ((parm1 >> 24) & 0xf);

				data[24] = (byte) (parm2 & 0xf);
				data[25] = (byte) ((parm2 >> 8) & 0xf);
				data[26] = (byte) ((parm2 >> 16) & 0xf);
				data[27] = (byte) ((parm2 >> 24) & 0xf);

				data[28] = (byte) (parm3 & 0xf);
				data[29] = (byte) ((parm3 >> 8) & 0xf);
				data[30] = (byte) ((parm3 >> 16) & 0xf);
				data[31] = (byte) ((parm3 >> 24) & 0xf);
			}
			else 
			{
				data[11] = (byte) parm1;
				data[12] = (byte) parm2;

				data[16] = (byte) parm3;
			}
		} 

		return data;
	}

	/**
	 * Channel-name request: a bare header with type 168 and byte 8 set to 1; the reply is parsed
	 * as CMD_GetChnNameRes.
	 */
	public byte[] GetChnNameCmd() {
		byte[] data = new byte[HEADER_SIZE];
		data[0] = (byte) CMD_GetChnName;
		data[8] = 1;
		return data;
	}

	/**
	 * Opens both sockets, each with a 12-second connect timeout, wraps their streams, starts both
	 * reader threads and sends the login. It returns false, with the sockets closed and state
	 * Statue_ConnectFail, if any step throws. It holds the monitor throughout, so packets read in
	 * the first 500 ms are parsed only after it returns.
	 */
	public synchronized boolean Source_Start() {
		try {
			
			SetSourceState(SDKError.NET_ConnectingServer);
			ThreadisTrue = true;
			Log.d("TCP", "connecting......");

			// The old parser is cleaned up and replaced before any thread can feed it bytes from
			// the new connection.
			if (StreamParser != null) {
				StreamParser.Cleanup();

			}
			StreamParser = new DhStreamParser();

			 socketcmd = new Socket();
			 socketvideo = new Socket();
			 
			 Log.d("TCP", "connecten!!!!");
			 socketcmd.setReceiveBufferSize(8196);
			 socketcmd.connect(new InetSocketAddress(Address, Port), 12000);
			 socketvideo.connect(new InetSocketAddress(Address, Port), 12000);
			 socketcmd.setReceiveBufferSize(8196);
			 
			 doscmd = new DataOutputStream(socketcmd.getOutputStream());
			 discmd = new DataInputStream(socketcmd.getInputStream());
			 dosvideo = new DataOutputStream(socketvideo.getOutputStream());
			 disvideo = new DataInputStream(socketvideo.getInputStream());
			 

			Thread.sleep(500);
			cmdthread = new Thread(null, doCmdThreadProcessing, "CmdThread");
			videothread = new Thread(null, doVideoThreadProcessing,
					"VideoThread");
			cmdthread.start();// 启动电报命令接受
			videothread.start();// 启动视频数据接受
			// Only the login is sent here; the rest of the setup is driven by the login reply in
			// ParsePacket.
			Network_Send(1, 0);
		}catch (SocketTimeoutException e) {
			e.printStackTrace();
			CloseConn();
			SetSourceState(SDKError.Statue_ConnectFail);
			return false;
		}  catch (Exception e) {
			e.printStackTrace();
			CloseConn();
			SetSourceState(SDKError.Statue_ConnectFail);
			return false;
		}
		return true;
	}

	/**
	 * Code 100 re-sends the video request for the current channel instead of a PTZ action; every
	 * other code goes to SendPTZtoNetwork.
	 */
	public void SetPtz(int PtzCmd,int LastPtzcmd) {
		
		if(PtzCmd==100)
		{
			Network_Send(4,CurChanelIndex);
		}else
		{
			SendPTZtoNetwork(PtzCmd,LastPtzcmd, CurChanelIndex);
		}

	}

	/**
	 * Only stores the index; it takes effect at the next login reply or video request that reads
	 * CurChanelIndex.
	 */
	public void SetCurChanel(int tempCurChanelIndex) {
		
		CurChanelIndex = tempCurChanelIndex;

	}

	// type:
	// 1 login
	// 3 register sub connection
	// 4 request video
	// 5 heartbeat
	// 6 get channel names
	public synchronized void Network_Send(int type,int DChannel) {
		
		// Nothing is sent until both sockets exist and report connected, and after CloseConn has
		// cleared them; write errors are not thrown but set NET_ERRO.
		if (socketcmd == null || socketvideo == null) {
			return;
		}
		if (socketcmd.isConnected() && socketvideo.isConnected()) {
			byte[] messes;
			switch (type) {
			case 1:
				
				try {
					
					// UserNameErrorIndex 1 selects the modified login bytes; 0 and any other value
					// use the plain form.
					if(PlayerCore.UserNameErrorIndex==0)
					{
						messes = GetLoginCmd(Username, Password, 1, 0);
						Log.d("TCP", "send LoginRequest");
					}else if(PlayerCore.UserNameErrorIndex==1)
					{
						messes = GetwatchnetLoginCmd(Username, Password, 1, 0);
						Log.d("TCP", "send watchnetLoginRequest");
					}else{
						messes = GetLoginCmd(Username, Password, 1, 0);
						Log.d("TCP", "send LoginRequest1111");
					}
					int length = messes.length;
					doscmd.write(messes, 0, length);
					doscmd.flush();
				} catch (Exception e)
				{
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
					
				}
				break;

			case 3:

				try {
					// Needs loginInfo from a successful login; without it this throws, which is
					// caught as NET_ERRO. A successful send resets UserNameErrorIndex to 0.
					messes = GetChnRegCmd(DChannel, loginInfo.m_registerID);
					PlayerCore.UserNameErrorIndex=0;
					
					Log.d("TCP", "send ChnRegCmd");
					int length = messes.length;
					// Registration is the only message written to the video socket; all others go
					// out on the command socket.
					dosvideo.write(messes, 0, length);
					dosvideo.flush();
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				
				break;
			case 4:
				try {
					// Always asks with sub-stream type 1 and the start flag set.
					messes = GetRequestVideoCmd(DChannel, 1, true);
					int length = messes.length;
					Log.d("TCP", "send RequestVideoCmd"+length);
					doscmd.write(messes, 0, length);
					doscmd.flush();
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;

			case 5:
				try {
					messes = GetHeartBeatCmd();
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;
					doscmd.write(messes, 0, length);
					doscmd.flush();
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;

			case 6:
				try {
					messes = GetChnNameCmd();
					Log.d("TCP", "send GetChnNameCmd");
					int length = messes.length;
					doscmd.write(messes, 0, length);
					doscmd.flush();
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			default:
				;

			}
		}

	}
	
	/**
	 * Records the PTZ_ action of the last start packet written successfully.
	 */
	int myLastPtztype=-1;
	
	/**
	 * Translates an input code into a PTZ packet for DChannel, using PlayerCore.PtzStep as the
	 * step. A start code sends the matching start packet, and HKMD_STOP sends a stop packet for
	 * the action named by LastPtztype; unknown codes send nothing.
	 */
	public synchronized void SendPTZtoNetwork(int Ptztype,int LastPtztype,int DChannel) {
		
		if (socketcmd == null || socketvideo == null) {
			return;
		}
		if (socketcmd.isConnected() && socketvideo.isConnected()) {
			byte[] messes;
			switch (Ptztype) {
			case HKMD_STOP:
			{
				// map the last pressed command to the action that has to be stopped
				int activelastptztype=-1;

				// For example LastPtztype 0x0b maps to PTZ_LEFT, giving a stop packet with byte 8
				// = 1 and byte 10 = 2. A code outside this list leaves -1, which makes a stop
				// packet with only type, byte 8 and channel set.
				if(LastPtztype==HKACTION_Circle_Add){
					
					activelastptztype=PTZ_APERTURE_ADD;
				}else if(LastPtztype==HKACTION_Circle_Reduce){
					
					activelastptztype=PTZ_APERTURE_DEC;
				}else if(LastPtztype==HKMD_LEFT){
					
					activelastptztype=PTZ_LEFT;
				}else if(LastPtztype==HKMD_RIGHT){
					
					activelastptztype=PTZ_RIGHT;
				}else if(LastPtztype==HKACTION_ZOOMADD){
					
					activelastptztype=PTZ_ZOOM_ADD;
				}else if(LastPtztype==HKACTION_ZOOMReduce){
					
					activelastptztype=PTZ_ZOOM_DEC;
				}else if(LastPtztype==HKACTION_FOCUSADD){
				
					activelastptztype=PTZ_FOCUS_ADD;
				}else if(LastPtztype==HKACTION_FOCUSReduce){
				
					activelastptztype=PTZ_FOCUS_DEC;
				}else if(LastPtztype==HKMD_UP){
					
					activelastptztype=PTZ_UP;
					
				}else if(LastPtztype==HKMD_DOWN){
					
					activelastptztype=PTZ_DOWN;
				}
				try {
					
				messes = GetPtzControlStopCmd(DChannel, AFK_CONTROL_TYPE_PTZ,activelastptztype, PlayerCore.PtzStep, 0, 0, null);
				
					Log.d("TCP", "send stop Cmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					
				}catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
			
			
				break;
			}

			// Zoom, focus and iris inputs map onto the PTZ_ zoom, focus and aperture actions;
			// movement inputs map onto the four directions.
			case HKACTION_ZOOMReduce:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_ZOOM_DEC, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_ZOOM_DEC;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			case HKACTION_ZOOMADD:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_ZOOM_ADD, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_ZOOM_ADD;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			case HKACTION_FOCUSADD:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_FOCUS_ADD, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_FOCUS_ADD;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;

			case HKACTION_FOCUSReduce:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_FOCUS_DEC, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_FOCUS_DEC;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			case HKMD_UP:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_UP, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send PTZ_UP Cmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_UP;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			case HKMD_DOWN:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_DOWN, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send PTZ_DOWN Cmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_DOWN;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}

				break;
			case HKMD_LEFT:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_LEFT, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_LEFT;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
			case HKMD_RIGHT:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_RIGHT, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;

					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_RIGHT;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
				break;
				
			case HKACTION_Circle_Add:
			try {
				messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_APERTURE_ADD, PlayerCore.PtzStep, 0, 0, null);
				Log.d("TCP", "send HeartBeatCmd");
				int length = messes.length;

				doscmd.write(messes, 0, length);
				doscmd.flush();
				myLastPtztype=PTZ_APERTURE_ADD;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
				}
			break;

			case HKACTION_Circle_Reduce:
				try {
					messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ,PTZ_APERTURE_DEC, PlayerCore.PtzStep, 0, 0, null);
					Log.d("TCP", "send HeartBeatCmd");
					int length = messes.length;
					doscmd.write(messes, 0, length);
					doscmd.flush();
					myLastPtztype=PTZ_APERTURE_DEC;
				} catch (Exception e) {
					e.printStackTrace();
					SetSourceState(SDKError.NET_ERRO);
                  }
				break;

			default:
				;

			}
		}

	}

	
	
	/**
	 * Clears the run flag first so both reader loops, the demux loop and any queue wait in
	 * ParsePacket stop, then closes the sockets. The 100 ms pause gives threads polling every 30
	 * ms time to see the flag before the streams vanish.
	 */
	public synchronized void Source_Stop() {
		try {
		
			ThreadisTrue = false;
			checkContinueNodata = 0;
			SetSourceState(SDKError.Statue_STOP);
			
			Thread.sleep(100);
			Log.d("TCP", "disconnect");
				CloseConn();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shuts down and closes whichever socket is still connected, then clears both fields so later
	 * sends return early.
	 */
	private synchronized void CloseConn() {
		try {
			if (socketcmd != null) {
				if (socketcmd.isConnected()) {

					socketcmd.shutdownInput();
					socketcmd.shutdownOutput();
					socketcmd.close();

				}

			}
			if (socketvideo != null) {
				if (socketvideo.isConnected()) {

					socketvideo.shutdownInput();
					socketvideo.shutdownOutput();
					socketvideo.close();
				}

			}
			
			socketcmd = null;
			socketvideo = null;
		} catch (Exception e) {
			e.printStackTrace();
			// a shutdown that failed, say on a reset connection, still closes both sockets
			try {
				if (socketcmd != null)
					socketcmd.close();
				if (socketvideo != null)
					socketvideo.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void Source_GetCurrentVideoFrame() {

	}

	/**
	 * Video reader loop: every 30 ms it reads up to 8196 bytes when some are available and the
	 * queue has room, appends them to PlayerCore.mQueue and demuxes whole packets. It ends when
	 * ThreadisTrue is cleared, or on an I/O error, which sets NET_ERRO.
	 */
	public void VideoThreadProcessing() throws InterruptedException {

		try {

			boolean tag = true;
			int readsize = 8196;
			int Readdatasize = 0;
			byte[] datavideoEx = new byte[readsize];
			int left = (PlayerCore.mQueue.size - PlayerCore.mQueue.length());

			while (tag && ThreadisTrue) {
				// Reading only while free space exceeds the 8196-byte buffer keeps one full read
				// from overflowing the queue; free space is recomputed only after a read and
				// demux.
				if (disvideo.available() > 0 && left > datavideoEx.length) {
					Readdatasize = disvideo.read(datavideoEx, 0, readsize);

					if (Readdatasize > 0) {
						PlayerCore.mQueue.enqueue(datavideoEx, Readdatasize);
					}
					DemuxCmdVideoData(PlayerCore.mQueue);
					left = (PlayerCore.mQueue.size - PlayerCore.mQueue.length());
				}
				Thread.sleep(30);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SetSourceState(SDKError.NET_ERRO);
		}

	}

	/**
	 * Command reader loop, like the video loop but on PlayerCore.mQueuecmd; it also drives the
	 * idle timeout and the heartbeat. Errors here are only printed and leave the state unchanged.
	 */
	public void CmdThreadProcessing() throws InterruptedException {
		try {
			int readsize = 8196;
			int Readdatasize = 0;
			int left = PlayerCore.mQueuecmd.size- PlayerCore.mQueuecmd.length();

			byte[] datacmdEx = new byte[readsize];
			while (ThreadisTrue) {
				
				if (discmd.available() > 0 && left > datacmdEx.length) {
					Readdatasize =  discmd.read(datacmdEx,0,readsize);
					if (Readdatasize > 0) {
						PlayerCore.mQueuecmd.enqueue(datacmdEx, Readdatasize);
						DemuxCmdVideoData(PlayerCore.mQueuecmd);
						left = PlayerCore.mQueuecmd.size - PlayerCore.mQueuecmd.length();
					}
				} else {
					checkContinueNodata++;
					// 600 idle polls at 30 ms each is about 18 seconds with no video packet
					// parsed; the thread then reports NET_NODATAERRO and exits, and from then on
					// no heartbeats are sent.
					if(checkContinueNodata>600){
						SetSourceState(SDKError.NET_NODATAERRO);
						checkContinueNodata=0;
						break;
					}
				}

				
				Thread.sleep(30);
				// One heartbeat per 600 loop passes, about every 18 seconds plus read time, sent
				// only while the command socket is connected.
				if (HeartBeatIndex >= 600) {

					if (socketcmd != null) {
						if (socketcmd.isConnected()) {
							Network_Send(5, 0);// 发送心跳包

						}

					}
					HeartBeatIndex = 0;

				}
				HeartBeatIndex++;
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads bytes 0..3 as a little-endian int, walking from byte 3 down; for example 0x10, 0x02,
	 * 0x00, 0x00 gives 528, the same value ParsePacket computes.
	 */
	private int ByteArrayToint(byte[] b)
	{
		int ilen=0;
		
		int mask=0xff;
		int temp=0;
		for(int i=3;i>=0;i--)
		{
			ilen<<=8;
			temp=b[i]&mask;
			ilen|=temp;
			
		}
	
		return ilen;
	}
	/**
	 * Cuts whole packets from the front of a queue and hands each to ParsePacket. Both reader
	 * threads call it with their own queue; the monitor makes them take turns, except while
	 * ParsePacket waits on a full player queue and releases it.
	 */
	public synchronized void DemuxCmdVideoData(ArrayQueue mQueue) throws Exception {

		try {
			int bytes_left, frame_size;
			bytes_left = mQueue.length();


			// More than 8 bytes must be buffered before the type and length can be peeked.
			while (bytes_left > 8&&ThreadisTrue) {
				
				PacketInfo pkt = new PacketInfo();
				int j=0;
				
				
					byte[] bytes=new byte[4];
					
					for(j=0;j<4;j++)
					{
						bytes[j]=mQueue.dequeue();
					}
					
					pkt.m_nType = bytes[0];

					if (pkt.m_nType < 0)
						pkt.m_nType = pkt.m_nType + 256;

					for(j=0;j<4;j++)
					{
						bytes[j]=mQueue.dequeue();
					}
					
					pkt.m_nLenth = ByteArrayToint(bytes);

				// The frame size is header plus payload; a length near Integer.MAX_VALUE overflows
				// here to a negative size, which the check below rejects.
				frame_size = (HEADER_SIZE + pkt.m_nLenth);
				// put the 8 peeked header bytes back
				mQueue.GotoBack(8);
				// A negative length or one bigger than the queue's capacity can never be
				// completed, so the loop stops and logs instead of waiting for it.
				if (pkt.m_nLenth < 0 || frame_size <= 0 || frame_size > mQueue.size) {
					Log.e("DemuxCmdVideoData", "len is:" + frame_size);
					break;
				}
				
				// For example a 528-byte payload needs 560 buffered bytes; until then the packet
				// stays queued for the next read.
				if (frame_size > bytes_left) {
					break;
				} else {
					
					// Only the whole packet is removed, so a partly received one keeps its header
					// in place for the next call.
					byte[] mPocket = mQueue.dequeue(frame_size);
					ParsePacket(mPocket, frame_size, pkt);

					bytes_left = mQueue.length();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			SetSourceState(SDKError.Exception_ERRO);
		}
	}

	/**
	 * Stores the address and login used by the next Source_Start; it has no effect on a session
	 * that is already running.
	 */
	public void SetDvrInfo(String tempAdrress, int tempPort,
			String tempUsername, String tempPassword) {
		
		Address = tempAdrress;
		Port = tempPort;
		Username = tempUsername;
		Password = tempPassword;

	}

	public int GetSourceState() {
		return CurStatu;
	}

	public void SetSourceState(int tempStatu) {
		CurStatu = tempStatu;
	}

	/**
	 * Stores the player core that receives frames and holds the byte queues; it returns false
	 * regardless.
	 */
	public boolean Source_Init(MEPlayerCore obj) {
		PlayerCore = obj;
		return false;
	}

	public void SetChanelName(ArrayList<String> name) {
		
		ChanelName=name;
	}
	
	/**
	 * Feeds /data/allvideo.dat through the parser 1024 bytes at a time, writes each frame to a
	 * numbered .264 file and queues it on PlayerCore.mPacket. Unlike ParsePacket it does not wait
	 * on a full queue or check the frame type, and it sets iPTS 25 and Framekind 1 on every frame.
	 */
	public void test() throws Exception
	{
		System.gc();
		
		
		File h264file=new File("/data/allvideo.dat");
		InputStream h264stream;
		int count=0;
		try {
			h264stream = new FileInputStream(h264file);
		
			ByteBuffer pInBuffer = ByteBuffer.allocate(1024);
			FrameInfor tmpFrameInfor;
			
			
			pInBuffer.position(0);
			// The read always fills the buffer from offset 0, since position is 0 here, and the
			// loop stops once read returns 0 or -1 at the end of the file.
			int datalength = h264stream.read(pInBuffer.array(), pInBuffer.position(), 1024);

			while (datalength > 0) {
				pInBuffer.position(0);
				StreamParser.InputData(pInBuffer);
				do {
					
					pInBuffer264.position(0);
					tmpFrameInfor = StreamParser.GetOneFrame(pInBuffer264);
					int ret = tmpFrameInfor.Framesize;
					if (ret == 0) {
						break;
					} else {
						
						Log.d("GetOneFrame", "GetOneFrame length:"+ret);
						
						if(tmpFrameInfor.VideoTpye==DH_ENCODE_VIDEO_MPEG4){
							PlayerCore.videotype=1;
						}else{
							PlayerCore.videotype=0;
						}
						
						pInBuffer264.position(0);

						GetAllFrameindex += 1;
						TSourceFrame mFrame = new TSourceFrame();
						mFrame.iData = new byte[ret];
						pInBuffer264.get(mFrame.iData, 0, ret);

						mFrame.iLen = ret;
						mFrame.iPTS = 25;
						mFrame.Framekind = 1;

							// Files are named 0.264, 1.264 and so on in frame order, and an
							// existing file is overwritten.
							File file = new File("//data//data//com.AndroidDmss//"+count+".264");
							count++;
							if (!file.exists())
								file.createNewFile();
							FileOutputStream mFile = new FileOutputStream(file);
							mFile.write(mFrame.iData, 0, ret);
							mFile.close();
							PlayerCore.mPacket.enQueue(mFrame);
					}
				} while (true);
				datalength = h264stream.read(pInBuffer.array(), pInBuffer.position(), 1024);
			}
			h264stream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
