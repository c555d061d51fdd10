/*
 * Drives DecodeDisplay through the packet queues of a real MEPlayerCore. Video frames are encoded
 * to H.264 with JCodec and audio frames are raw A-law bytes. Results are read from the ImageView's
 * drawable, the album folder and ShadowAudioTrack's write listener. setUp starts the decoder and
 * tearDown releases it, so each test begins with the decode loops running.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.player.Core.MEPlayerCore;
import com.player.Source.TSourceFrame;
import com.teldaRix.StreamData;
import com.teldaRix.TestSupport;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** The decoder fed through MEPlayerCore's queues, as DahuaSource fills them. */
@RunWith(RobolectricTestRunner.class)
public class DecodeDisplayTest {
	private final MEPlayerCore player = new MEPlayerCore(RuntimeEnvironment.getApplication());
	private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
	private final DecodeDisplay decoder = new DecodeDisplay();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Collects every byte written to any AudioTrack. It is registered through a static
	 * ShadowAudioTrack method, so tearDown removes it.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(listener);
		decoder.SetParam(player, view);
		decoder.Decode_Start();
	}

	@After
	public void tearDown() {
		decoder.Release();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/** Three 176x144 frames of one colour (Y, U, V as value-128), the first a key frame. */
	private void queueVideo(int y, int u, int v) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		Picture picture = Picture.create(176, 144, ColorSpace.YUV420J);
		java.util.Arrays.fill(picture.getData()[0], (byte) y);
		java.util.Arrays.fill(picture.getData()[1], (byte) u);
		java.util.Arrays.fill(picture.getData()[2], (byte) v);
		for (int i = 0; i < 3; i++) {
			// Framekind follows the encoder's own key flag: 0 for a key frame, 1 otherwise.
			EncodedFrame encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(64 * 1024));
			TSourceFrame frame = new TSourceFrame();
			// The encoded buffer can be larger than the frame, so only its remaining bytes are
			// copied.
			frame.iData = new byte[encoded.getData().remaining()];
			encoded.getData().get(frame.iData);
			frame.iLen = frame.iData.length;
			frame.Framekind = (byte) (encoded.isKeyFrame() ? 0 : 1);
			player.mPacket.enQueue(frame);
		}
	}

	private static void assertColour(int r, int g, int b, int pixel) {
		// Each colour channel may differ from the expected value by up to 8, which leaves room for
		// encoding and colour-conversion rounding.
		assertEquals(r, (pixel >> 16) & 0xFF, 8);
		assertEquals(g, (pixel >> 8) & 0xFF, 8);
		assertEquals(b, pixel & 0xFF, 8);
	}

	@Test
	public void framesEndAsPicturesAndSnapshots() throws Exception {
		File album = Files.createTempDirectory("album").toFile();
		StreamData.ALBUM_PATH = album.getPath() + "/snapshot/";
		// pure red in full-range BT.601: Y 76, U 85, V 255
		queueVideo(76 - 128, 85 - 128, 255 - 128);
		TestSupport.waitFor("a picture", 5000, () -> view.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(176, shown.getWidth());
		assertEquals(144, shown.getHeight());
		// The centre pixel of the 176x144 picture is checked.
		assertColour(255, 0, 0, shown.getPixel(88, 72));

		player.SetSnapPicture(true);
		// The flag set above is polled until it drops back to false. After that, exactly one file
		// is expected in ALBUM_PATH.
		TestSupport.waitFor("the snapshot", 5000, () -> !player.GetIsSnapPicture());
		File[] files = new File(StreamData.ALBUM_PATH).listFiles();
		assertEquals(1, files.length);
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(176, saved.getWidth());
		assertColour(255, 0, 0, saved.getPixel(88, 72));
	}

	private void queueAudio(byte... alaw) {
		TSourceFrame frame = new TSourceFrame();
		frame.iData = alaw;
		frame.iLen = alaw.length;
		player.mPacketaudio.enQueue(frame);
	}

	@Test
	public void alawPlaysAsPcmUnlessPaused() throws Exception {
		player.PauseVoice();
		queueAudio((byte) 0xD5, (byte) 0xD5);
		// Waits until the frame has left the queue, then another 100 ms, to show that a paused
		// frame is dropped rather than played.
		TestSupport.waitFor("the paused frame taken", 2000, () -> player.mPacketaudio.isEmpty());
		Thread.sleep(100);
		assertEquals(0, played.size());

		player.ResumeVoice();
		// 0xD5 is +8, 0x55 is -8, 0xAA is +32256, 0x2A is -32256
		queueAudio((byte) 0xD5, (byte) 0x55, (byte) 0xAA, (byte) 0x2A);
		// Four A-law bytes give four 16-bit samples, 8 bytes in little-endian order.
		TestSupport.waitFor("PCM", 2000, () -> played.size() >= 8);
		ByteBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		assertEquals(8, pcm.getShort());
		assertEquals(-8, pcm.getShort());
		assertEquals(32256, pcm.getShort());
		assertEquals(-32256, pcm.getShort());
	}

	@Test
	public void stopEndsTheLoopsAndStartWorksAgain() throws Exception {
		// After Decode_stop, the queued frame stays in the queue, showing the loops have ended.
		// The next Decode_Start picks it up.
		decoder.Decode_stop();
		queueAudio((byte) 0xD5);
		Thread.sleep(100);
		assertFalse(player.mPacketaudio.isEmpty());
		decoder.Decode_Start();
		TestSupport.waitFor("PCM after a new start", 2000, () -> played.size() >= 2);
		assertTrue(player.mPacketaudio.isEmpty());
	}
}
