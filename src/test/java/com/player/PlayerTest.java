/*
 * Tests MEPlayerCore end to end over loopback. start creates a DvrStandIn with password "secret"
 * and four named channels, points a player at its port and starts one channel. waitState then
 * polls GetPlayerState until it reaches the expected code. The dvr and player fields carry each
 * session to tearDown, which stops both after every test. Other tests feed hand-built packets from
 * a plain ServerSocket, made by packet and frame, and check ArrayQueue and DhStreamParser
 * directly.
 */
package com.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.player.Core.MEPlayerCore;
import com.player.Source.ArrayQueue;
import com.player.Source.DahuaSource;
import com.player.Source.TSourceFrame;
import com.stream.dhparser.DhStreamParser;
import com.stream.dhparser.FrameInfor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import dvr.DvrStandIn;

/** DahuaSource against the DVR stand-in, through MEPlayerCore as the app uses it; the parser. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private DvrStandIn dvr;
	private MEPlayerCore player;

	private MEPlayerCore start(String password, int channel) throws Exception {
		dvr = new DvrStandIn(0, "admin", "secret", 4, "Gate&&Yard&&Hall&&Roof");
		dvr.start();
		player = new MEPlayerCore(RuntimeEnvironment.getApplication());
		player.Init("127.0.0.1", dvr.getPort(), "admin", password);
		player.Player_Start(channel, new ImageView(RuntimeEnvironment.getApplication()));
		return player;
	}

	/** Waits off the main looper, so the decoder never starts and mPacket keeps its frames. */
	private void waitState(int state) throws InterruptedException {
		// Polls up to 300 times at 20 ms, about 6 s, then asserts the final state.
		for (int i = 0; i < 300 && player.GetPlayerState() != state; i++)
			Thread.sleep(20);
		assertEquals(state, player.GetPlayerState());
	}

	@After
	public void tearDown() throws Exception {
		if (player != null)
			player.Player_Stop();
		if (dvr != null)
			dvr.stop();
	}

	@Test
	public void loginReachesPlayingWithTheDvrsChannels() throws Exception {
		start("secret", 1);
		waitState(1);
		// The channel count and names come from the DVR's "Gate&&Yard&&Hall&&Roof" list, split at
		// "&&".
		assertEquals(4, player.Get_ChanelNum());
		assertEquals(Arrays.asList("Gate", "Yard", "Hall", "Roof"), player.GetmyChanelName());
		// video frames reach mPacket, the first one marked as the key frame
		for (int i = 0; i < 100 && player.mPacket.size() == 0; i++)
			Thread.sleep(20);
		TSourceFrame frame = player.mPacket.deQueue();
		assertEquals(0, frame.Framekind);
		assertEquals(0, player.videotype);
		// The key frame begins with the 0, 0, 0, 1 start code, and videotype is 0, which
		// DecodeDisplay sends to H.264.
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, Arrays.copyOf(frame.iData, 4));
	}

	@Test
	public void loginErrors() throws Exception {
		start("wrong", 0);
		// A wrong password ends in state -1.
		waitState(-1);
		// Stops the first session before the next start replaces the fields.
		tearDown();
		start("secret", 4);
		// Channel 4 on a four-channel DVR, whose channels are 0 to 3, ends in state -13.
		waitState(-13);
		tearDown();
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the connection attempt below ends in state 3.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		player = new MEPlayerCore(RuntimeEnvironment.getApplication());
		player.Init("127.0.0.1", closedPort, "admin", "secret");
		player.Player_Start(0, new ImageView(RuntimeEnvironment.getApplication()));
		waitState(3);
	}

	@Test
	public void ptzPressAndStopReachTheDvr() throws Exception {
		start("secret", 2);
		waitState(1);
		// Step 7 must appear as the step argument in both expected commands, and channel 2 matches
		// the started channel.
		player.SetPtzStep(7);
		player.SetPtz(9, 9);
		player.SetPtz(0, 9);
		// Waits up to 2 s for both the press and the stop to arrive.
		for (int i = 0; i < 100 && dvr.ptzCommands.size() < 2; i++)
			Thread.sleep(20);
		DahuaSource source = new DahuaSource();
		assertArrayEquals(source.GetPtzControlCmd(2, 1, DahuaSource.PTZ_UP, 7, 0, 0, null), dvr.ptzCommands.get(0));
		assertArrayEquals(source.GetPtzControlStopCmd(2, 1, DahuaSource.PTZ_UP, 7, 0, 0, null), dvr.ptzCommands.get(1));
	}

	@Test
	public void stopEndsWhileTheFrameQueueIsFull() throws Exception {
		start("secret", 0);
		waitState(1);
		// nothing drains mPacket, so the source waits for room with its next frame (a key frame
		// clears the queue instead: then fill it once more)
		for (int round = 0; round < 2 && player.mPacket.size() < 100; round++) {
			while (player.mPacket.size() < 100)
				player.mPacket.enQueue(new TSourceFrame());
			Thread.sleep(200);
		}
		// Player_Stop runs on its own thread so that a hang shows up as a timeout instead of
		// blocking the test.
		Thread stop = new Thread(player::Player_Stop);
		stop.start();
		stop.join(3000);
		// Read before the queue is cleared; clearing then frees a stuck stop, so the join can
		// finish and tearDown still runs.
		boolean stuck = stop.isAlive();
		player.mPacket.clear();
		stop.join();
		assertFalse(stuck);
	}

	@Test
	public void videoGoesOnAfterAPacketThatNearlyFillsTheQueue() throws Exception {
		// A backlog of 2 lets both connections the player opens wait, and they are accepted in
		// order as cmd and video.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			player = new MEPlayerCore(RuntimeEnvironment.getApplication());
			player.Init("127.0.0.1", server.getLocalPort(), "admin", "secret");
			player.Player_Start(0, new ImageView(RuntimeEnvironment.getApplication()));
			try (Socket cmd = server.accept(); Socket video = server.accept()) {
				// reads of 8196 bytes take in the first packet whole on the 15th, which leaves less
				// than a read's room until the packet is parsed
				video.getOutputStream().write(packet(frame(4, 0, new byte[118032 - 44])));
				video.getOutputStream().write(packet(frame(4, 1, new byte[10000])));
				for (int i = 0; i < 150 && player.mPacket.size() < 2; i++)
					Thread.sleep(20);
				// Both frames must come out within 3 s, showing that the nearly full buffer did
				// not stall parsing.
				assertEquals(2, player.mPacket.size());
			}
		}
	}

	@Test
	public void queueKeepsOneSlotFree() {
		// A capacity of 8 holds at most 7 bytes.
		ArrayQueue queue = new ArrayQueue(8);
		assertTrue(queue.enqueue(new byte[] { 1, 2, 3 }));
		// five more would make the queue read as empty
		assertFalse(queue.enqueue(new byte[5]));
		assertFalse(queue.enqueue(new byte[5], 5));
		assertEquals(3, queue.length());
		// With 3 bytes stored, 4 more reach the 7-byte limit and are accepted.
		assertTrue(queue.enqueue(new byte[] { 4, 5, 6, 7 }, 4));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, queue.dequeue(7));
	}

	private static byte[] packet(byte[] body) {
		// The 32-byte little-endian header holds the command code in byte 0 and the body length at
		// offset 4, with the body starting at offset 32.
		ByteBuffer packet = ByteBuffer.allocate(32 + body.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		packet.put(0, (byte) DahuaSource.CMD_VideoDataRes).putInt(4, body.length).position(32);
		return packet.put(body).array();
	}

	private static byte[] frame(int type, int key, byte[] payload) {
		ByteBuffer frame = ByteBuffer.allocate(12 + payload.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Frame layout: "FRM1", a type byte, a key byte, 25, 0, then a 4-byte payload length at
		// offset 8, then the payload.
		frame.put(new byte[] { 'F', 'R', 'M', '1', (byte) type, (byte) key, 25, 0 }).putInt(payload.length).put(payload);
		return frame.array();
	}

	@Test
	public void parserGivesWholeFramesFromAnyPieces() {
		DhStreamParser parser = new DhStreamParser();
		byte[] first = frame(4, 0, new byte[] { 1, 2, 3, 4, 5 });
		byte[] second = frame(14, 1, new byte[] { 9, 8, 7 });
		byte[] stream = new byte[first.length + second.length];
		System.arraycopy(first, 0, stream, 0, first.length);
		System.arraycopy(second, 0, stream, first.length, second.length);
		ByteBuffer out = ByteBuffer.allocate(64);
		// part of the first frame: nothing whole yet
		parser.InputData(ByteBuffer.wrap(stream, 0, 7).slice());
		// A Framesize of 0 means no whole frame is ready.
		assertEquals(0, parser.GetOneFrame(out).Framesize);
		// the rest holds the end of the first and all of the second
		parser.InputData(ByteBuffer.wrap(stream, 7, stream.length - 7).slice());
		FrameInfor info = parser.GetOneFrame(out);
		assertEquals(5, info.Framesize);
		assertEquals(4, info.VideoTpye);
		assertEquals(0, info.Iframe);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(out.array(), 5));
		info = parser.GetOneFrame(out);
		assertEquals(3, info.Framesize);
		assertEquals(14, info.VideoTpye);
		assertEquals(1, info.Iframe);
		assertArrayEquals(new byte[] { 9, 8, 7 }, Arrays.copyOf(out.array(), 3));
		// With both frames taken, the parser is empty again.
		assertEquals(0, parser.GetOneFrame(out).Framesize);
		parser.Cleanup();
	}
}
