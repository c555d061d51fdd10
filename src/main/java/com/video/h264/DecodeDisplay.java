/*
 * Runs two polling threads over the player's queues. Decode_Start starts them, both loop while
 * ThreadisTrue holds, and Decode_stop clears the flag and joins each thread for up to 2 s. The
 * video thread copies each frame and decodes it with a jcodec decoder made on first use, writing
 * into reused plane buffers. It converts the picture to an ARGB Bitmap, posts it to the ImageView
 * on the main looper, and keeps it as snapBitmap so checkSnapPicture can save it as a JPEG when
 * the player asks. The audio thread turns each frame into 16-bit PCM and writes it to an
 * AudioTrack made on first use. SetParam must run before Decode_Start, because both threads read
 * playerCore at once.
 */
package com.video.h264;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.player.Core.MEPlayerCore;
import com.player.Source.TSourceFrame;
import com.teldaRix.StreamData;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Decodes one player's frames: the video thread takes mPacket frames (videotype 0 H.264, 1 MPEG-4)
 * and shows each picture on the ImageView; the audio thread takes mPacketaudio frames (audiotype
 * 0 G.711 A-law, 1 AMR-NB) and plays them as 8 kHz mono PCM while the voice is not paused.
 */
public class DecodeDisplay {
	/**
	 * Each plane buffer is allocated for this many pixels, whatever the stream's real size.
	 */
	private static final int MAX_WIDTH = 1920;
	private static final int MAX_HEIGHT = 1088;
	/**
	 * Sample rate for both the AudioTrack and the AMR decoder format.
	 */
	private static final int SAMPLE_RATE = 8000;

	private MEPlayerCore playerCore = null;
	private ImageView imageView = null;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Both loops read this at the top of each pass, so a thread stops only after finishing its
	 * current frame.
	 */
	public boolean ThreadisTrue = false;
	private Thread videoThread = null;
	private Thread audioThread = null;

	private H264Decoder h264Decoder = null;
	private MPEG4Decoder mpeg4Decoder = null;
	private byte[][][] pictureBuffers = new byte[3][][];	// MPEG-4 keeps its reference pictures: rotate 3
	private int pictureIndex = 0;
	private Bitmap snapBitmap = null;	// the picture shown last

	private AudioTrack audioTrack = null;
	private MediaCodec amrDecoder = null;

	public void SetParam(MEPlayerCore playercore, ImageView imageView) {
		this.playerCore = playercore;
		this.imageView = imageView;
	}

	/**
	 * Being synchronized and checking this guard keeps a second call from starting a second pair
	 * of threads on the same queues.
	 */
	public synchronized void Decode_Start() {
		if (ThreadisTrue)
			return;
		ThreadisTrue = true;
		videoThread = new Thread(new Runnable() {
			public void run() {
				Log.d("VideoThreadDecode", "run");
				VideoThreadDecode();
				Log.d("VideoThreadDecode", "exit");
			}
		});
		// The video thread runs one step below normal priority; the audio thread keeps the
		// default.
		videoThread.setPriority(Thread.NORM_PRIORITY - 1);
		videoThread.start();
		audioThread = new Thread(new Runnable() {
			public void run() {
				Log.d("AudioThreadDecode", "run");
				AudioThreadDecode();
				Log.d("AudioThreadDecode", "exit");
			}
		});
		audioThread.start();
	}

	/**
	 * The fields are set to null even if a join times out, and a thread still inside a decode call
	 * runs on until it next reads ThreadisTrue.
	 */
	public synchronized void Decode_stop() {
		ThreadisTrue = false;
		try {
			if (videoThread != null)
				videoThread.join(2000);
			if (audioThread != null)
				audioThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		videoThread = null;
		audioThread = null;
	}

	public synchronized void Release() {
		// The threads are stopped first so that, once they have exited, nothing writes to the
		// track or codec being released.
		Decode_stop();
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		if (amrDecoder != null) {
			amrDecoder.release();
			amrDecoder = null;
		}
		h264Decoder = null;
		mpeg4Decoder = null;
		// A fresh array makes PictureBuffer allocate new planes on the next decode.
		pictureBuffers = new byte[3][][];
		snapBitmap = null;
	}

	private void VideoThreadDecode() {
		// Starts true so frames before the first key frame are dropped; it is set again after a
		// decode error, so decoding resumes only at a key frame.
		boolean waitKeyFrame = true;
		while (ThreadisTrue) {
			TSourceFrame frame = playerCore.mPacket.deQueue();
			if (frame == null) {
				// With an empty queue the thread still serves snapshot requests from the last
				// picture, checking every 20 ms.
				checkSnapPicture();
				sleep(20);
				continue;
			}
			// decoding starts at a key frame (Framekind 0)
			if (waitKeyFrame && frame.Framekind != 0)
				continue;
			waitKeyFrame = false;
			try {
				final Bitmap bitmap = DecodeVideo(frame);
				if (bitmap != null) {
					snapBitmap = bitmap;
					// The ImageView may only be touched on the main thread, so the bitmap is
					// posted through the main-looper handler; each frame gets its own Bitmap, so a
					// pending post keeps its picture.
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			} catch (Exception e) {
				Log.w("VideoDecode", "Decode fail....", e);
				waitKeyFrame = true;
			}
			checkSnapPicture();
		}
	}

	private Bitmap DecodeVideo(TSourceFrame frame) {
		// the decoders rewrite their input in place
		ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(frame.iData, frame.iLen));
		Picture picture;
		// A videotype of 1 selects MPEG-4; any other value goes to H.264.
		if (playerCore.videotype == 1) {
			if (mpeg4Decoder == null)
				mpeg4Decoder = new MPEG4Decoder();
			// The index advances before use, so the buffers go 1, 2, 0, 1 and so on; H.264 always
			// decodes into buffer 0.
			pictureIndex = (pictureIndex + 1) % 3;
			picture = mpeg4Decoder.decodeFrame(data, PictureBuffer(pictureIndex));
		} else {
			if (h264Decoder == null)
				h264Decoder = new H264Decoder();
			picture = h264Decoder.decodeFrame(data, PictureBuffer(0));
		}
		// With no picture for this frame, the caller keeps showing the previous one.
		if (picture == null)
			return null;
		return ToBitmap(picture);
	}

	private byte[][] PictureBuffer(int index) {
		// Planes come from a 1920x1088 YUV420J picture and are kept from frame to frame.
		if (pictureBuffers[index] == null)
			pictureBuffers[index] = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
		return pictureBuffers[index];
	}

	/**
	 * Full-range BT.601; the planes hold value-128.
	 */
	private static Bitmap ToBitmap(Picture picture) {
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		// Plane widths serve as strides, so rows are read at their full width while only the
		// cropped area is converted.
		int stride = picture.getPlaneWidth(0);
		int cstride = picture.getPlaneWidth(1);
		byte[] py = picture.getData()[0];
		byte[] pu = picture.getData()[1];
		byte[] pv = picture.getData()[2];
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each chroma sample covers a 2x2 block of pixels: pixel (5, 3) reads chroma (2,
				// 1), at index 1 * cstride + 2.
				int c = (y >> 1) * cstride + (x >> 1);
				int l = py[y * stride + x] + 128;
				int u = pu[c];
				int v = pv[c];
				// Coefficients are fixed-point with 10 fraction bits, which the shift removes: l =
				// 200 and v = 50 give 200 + (71800 >> 10) = 270, clipped to 255.
				int r = Clip(l + (1436 * v >> 10));
				int g = Clip(l - ((352 * u + 731 * v) >> 10));
				int b = Clip(l + (1815 * u >> 10));
				argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int Clip(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	void checkSnapPicture() {
		// Acts only when a request is pending and a picture has been decoded; otherwise the
		// request stays set.
		if (!playerCore.GetIsSnapPicture() || snapBitmap == null)
			return;
		Log.d("GetIsSnapPicture", "GetIsSnapPicture");
		try {
			File album = new File(StreamData.ALBUM_PATH);
			if (!album.exists())
				album.mkdirs();
			// Millisecond timestamps keep two snapshots taken in the same second apart.
			String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			File file = new File(album, time + ".jpeg");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			snapBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// cleared after a failed save too, so it is not retried
		playerCore.SetSnapPicture(false);
	}

	private void AudioThreadDecode() {
		while (ThreadisTrue) {
			TSourceFrame frame = playerCore.mPacketaudio.deQueue();
			if (frame == null) {
				sleep(20);
				continue;
			}
			// Frames are still dequeued while paused, so muted audio is dropped instead of filling
			// the queue.
			if (playerCore.voicePause)
				continue;
			try {
				// An audiotype of 1 selects AMR; any other value is decoded as A-law.
				byte[] pcm = playerCore.audiotype == 1 ? DecodeAmr(frame) : DecodeG711a(frame);
				if (pcm.length > 0) {
					// The track is made on the first non-empty PCM, with a buffer at least the
					// platform minimum and at least as large as that first chunk.
					if (audioTrack == null) {
						int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
								AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
								Math.max(size, pcm.length), AudioTrack.MODE_STREAM);
						audioTrack.play();
					}
					audioTrack.write(pcm, 0, pcm.length);
				}
			} catch (Exception e) {
				Log.w("AudioDecode", "Audiodecode fail.........", e);
			}
		}
	}

	/**
	 * G.711 A-law to 16-bit little-endian PCM.
	 */
	private static byte[] DecodeG711a(TSourceFrame frame) {
		// Each A-law byte becomes one 16-bit sample, stored low byte first.
		byte[] pcm = new byte[frame.iLen * 2];
		for (int i = 0; i < frame.iLen; i++) {
			// Traced example: byte 0xD5 XOR 0x55 gives 0x80, so t = 0 and seg = 0, t becomes 8,
			// and the set top bit keeps it positive, giving +8; byte 0x55 gives a = 0 and so -8.
			int a = (frame.iData[i] ^ 0x55) & 0xFF;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) {
				t += 8;
			} else {
				// For seg 1 and above, 0x108 is added and the sum is shifted left by seg - 1: a =
				// 0x20 gives t = 0x108 << 1 = 528, and the sample is -528 because the top bit is
				// clear.
				t = (t + 0x108) << (seg - 1);
			}
			short s = (short) ((a & 0x80) != 0 ? t : -t);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private byte[] DecodeAmr(TSourceFrame frame) throws IOException {
		if (amrDecoder == null) {
			// The codec is made on the first AMR frame and kept until Release.
			amrDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
			amrDecoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, SAMPLE_RATE, 1),
					null, null, 0);
			amrDecoder.start();
		}
		// Timeouts are in microseconds: this waits up to 10 ms for an input slot, and if none
		// comes the frame is not queued.
		int in = amrDecoder.dequeueInputBuffer(10000);
		if (in >= 0) {
			ByteBuffer input = amrDecoder.getInputBuffer(in);
			input.clear();
			input.put(frame.iData, 0, frame.iLen);
			amrDecoder.queueInputBuffer(in, 0, frame.iLen, 0, 0);
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int out;
		// Drains each output buffer that is ready within 10 ms. Any negative result, including
		// format-change notices, ends the loop, so later output is collected on a following call.
		while ((out = amrDecoder.dequeueOutputBuffer(info, 10000)) >= 0) {
			ByteBuffer output = amrDecoder.getOutputBuffer(out);
			// Copies info.size bytes from info.offset so the codec buffer can be released right
			// away.
			byte[] chunk = new byte[info.size];
			output.position(info.offset);
			output.get(chunk);
			pcm.write(chunk);
			amrDecoder.releaseOutputBuffer(out, false);
		}
		return pcm.toByteArray();
	}

	/**
	 * Interruptions are only logged; the loops stop through ThreadisTrue instead.
	 */
	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
