/*
 * DVR stand-in: a plain device on 127.0.0.1 that answers what com.player.Source.DahuaSource sends,
 * at the byte offsets it reads, so that live preview can run without a real DVR. It is not a
 * rebuild of any device: it logs in one user, names its channels, streams H.264 pictures made by
 * JCodec (a colour per channel and a moving bar) with G.711 A-law audio of a tone, answers
 * heartbeats and prints one line for each PTZ command. Frames go out in the layout of the parser
 * stand-in, stubs/DhStreamParser.c.
 *
 * Usage: DvrStandIn PORT USER PASSWORD CHANNELS [NAME&&NAME&&...]
 */
package dvr;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStandIn {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private static final int KEY_INTERVAL = 25;
	private static final int HEADER_SIZE = 32;
	private static final int ENCODE_H264 = 4;	// DahuaSource.DH_ENCODE_VIDEO_H264
	private static final int ENCODE_G711A = 14;	// DahuaSource.DH_ENCODE_AUDIO_G711A
	private static final int TICK_MS = 40;

	private final String user;
	private final String password;
	private final int channels;
	private final String names;
	private final ServerSocket server;
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private int nextRegisterId = 1;
	private volatile boolean running = true;
	/** Every PTZ command received, as its 32 bytes. */
	public final List<byte[]> ptzCommands = new ArrayList<byte[]>();

	/** One login: its video connection and the channel asked for. */
	private class Session {
		Socket video;
		int channel = -1;
		boolean streaming;
	}

	public DvrStandIn(int port, String user, String password, int channels, String names) throws IOException {
		this.user = user;
		this.password = password;
		this.channels = channels;
		this.names = names;
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "DvrConnection").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "DvrAccept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		running = false;
		server.close();
	}

	private void serve(Socket socket) {
		int registerId = 0;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[HEADER_SIZE];
			while (running) {
				in.readFully(header);
				byte[] ext = new byte[le32(header, 4)];
				in.readFully(ext);
				switch (header[0] & 0xFF) {
				case 0xA0:
					registerId = login(header, ext, out);
					break;
				case 0xA8:
					byte[] body = names.getBytes(StandardCharsets.UTF_8);
					send(out, 0xB8, body);
					break;
				case 0xA1:
					send(out, 0xB1, new byte[0]);
					break;
				case 0xF1:
					register(le32(header, 8), (header[13] & 0xFF) - 1, socket);
					return;	// from here on the connection only carries video
				case 17:
					requestVideo(registerId, header, ext);
					break;
				case 18:
					ptz(header);
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			close(socket);
		}
	}

	private int login(byte[] header, byte[] ext, OutputStream out) throws IOException {
		String name;
		String pass;
		if (ext.length > 0) {
			String both = new String(ext, StandardCharsets.UTF_8);
			int split = both.indexOf("&&");
			name = both.substring(0, split);
			pass = both.substring(split + 2);
		} else {
			name = text(header, 8);
			pass = text(header, 16);
		}
		byte[] reply = new byte[HEADER_SIZE];
		int registerId = 0;
		// the second login form shifts the user name's first byte (long form) or every byte by 3
		boolean known = user.equals(name) || user.equals(shift(name, ext.length > 0 ? 1 : name.length()));
		if (!known) {
			reply[8] = 1;
			reply[9] = 1;
		} else if (!password.equals(pass)) {
			reply[8] = 1;
			reply[9] = 0;
		} else {
			synchronized (sessions) {
				registerId = nextRegisterId++;
				sessions.put(registerId, new Session());
			}
			reply[10] = (byte) channels;
			reply[11] = 8;
			putLe32(reply, 16, registerId);
		}
		reply[0] = (byte) 0xB0;
		out.write(reply);
		out.flush();
		return registerId;
	}

	private void register(int registerId, int channel, Socket video) {
		Session session;
		synchronized (sessions) {
			session = sessions.get(registerId);
			if (session == null) {
				close(video);
				return;
			}
			session.video = video;
		}
		startStream(session);
	}

	private void requestVideo(int registerId, byte[] header, byte[] ext) {
		int channel = -1;
		if (ext.length > HEADER_SIZE / 2 || header[26] == 8) {
			String text = new String(ext, StandardCharsets.US_ASCII);
			int at = text.indexOf("ChannelName:");
			if (at >= 0)
				channel = Integer.parseInt(text.substring(at + 12, text.indexOf('\r', at)).trim());
		} else {
			for (int i = 0; i < 16; i++) {
				if (header[8 + i] == 1) {
					channel = i;
					break;
				}
			}
		}
		Session session;
		synchronized (sessions) {
			session = sessions.get(registerId);
			if (session == null || channel < 0 || channel >= channels)
				return;
			session.channel = channel;
		}
		startStream(session);
	}

	private void startStream(final Session session) {
		synchronized (sessions) {
			if (session.video == null || session.channel < 0 || session.streaming)
				return;
			session.streaming = true;
		}
		Thread stream = new Thread(new Runnable() {
			public void run() {
				stream(session.video, session.channel);
			}
		}, "DvrStream");
		stream.setDaemon(true);
		stream.start();
	}

	private void ptz(byte[] header) {
		synchronized (ptzCommands) {
			ptzCommands.add(header.clone());
		}
		System.out.println("PTZ channel " + header[9] + " action " + header[10] + " step " + header[12]
				+ (header[8] == 1 ? " stop" : " start"));
	}

	/** Sends frames of the channel's picture and a 440 Hz tone until the connection closes. */
	private void stream(Socket video, int channel) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(KEY_INTERVAL);
		ByteBuffer encoded = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
		int[] rgb = channelColour(channel);
		byte[] audio = new byte[8 * TICK_MS];
		long sample = 0;
		try {
			OutputStream out = video.getOutputStream();
			for (int frame = 0; running; frame++) {
				Picture picture = picture(rgb, frame);
				encoded.clear();
				EncodedFrame ef = encoder.encodeFrame(picture, encoded);
				ByteBuffer data = ef.getData();
				byte[] h264 = new byte[data.remaining()];
				data.get(h264);
				sendFrame(out, ENCODE_H264, ef.isKeyFrame() ? 0 : 1, h264);
				for (int i = 0; i < audio.length; i++, sample++)
					audio[i] = linearToAlaw((int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0)));
				sendFrame(out, ENCODE_G711A, 0, audio);
				Thread.sleep(TICK_MS);
			}
		} catch (Exception e) {
			close(video);
		}
	}

	/** The channel's colour: one of six, by channel number. */
	private static int[] channelColour(int channel) {
		int[][] colours = { { 200, 40, 40 }, { 40, 160, 40 }, { 40, 40, 200 }, { 200, 200, 40 },
				{ 40, 200, 200 }, { 200, 40, 200 } };
		return colours[channel % colours.length];
	}

	/** The colour over the whole picture but for a white bar 8 pixels wide that moves right. */
	private static Picture picture(int[] rgb, int frame) {
		Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		int r = rgb[0], g = rgb[1], b = rgb[2];
		int y = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
		int u = (int) Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b);
		int v = (int) Math.round(0.5 * r - 0.418688 * g - 0.081312 * b);
		int bar = (frame * 4) % WIDTH;
		byte[][] planes = picture.getData();
		for (int row = 0; row < HEIGHT; row++) {
			for (int col = 0; col < WIDTH; col++) {
				boolean inBar = col >= bar && col < bar + 8;
				planes[0][row * WIDTH + col] = (byte) ((inBar ? 255 : y) - 128);
			}
		}
		for (int row = 0; row < HEIGHT / 2; row++) {
			for (int col = 0; col < WIDTH / 2; col++) {
				boolean inBar = col * 2 >= bar && col * 2 < bar + 8;
				planes[1][row * WIDTH / 2 + col] = (byte) clip(inBar ? 0 : u);
				planes[2][row * WIDTH / 2 + col] = (byte) clip(inBar ? 0 : v);
			}
		}
		return picture;
	}

	private static int clip(int value) {
		return Math.max(-128, Math.min(127, value));
	}

	/** G.711 A-law of one 16-bit sample. */
	static byte linearToAlaw(int pcm) {
		int value = pcm >> 3;
		int mask = 0xD5;
		if (value < 0) {
			mask = 0x55;
			value = -value - 1;
		}
		int seg = 0;
		while (seg < 8 && value > (0x20 << seg) - 1)
			seg++;
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int aval = (seg << 4) | ((seg < 2 ? value >> 1 : value >> seg) & 0x0F);
		return (byte) (aval ^ mask);
	}

	private void sendFrame(OutputStream out, int encodeType, int keyFlag, byte[] payload) throws IOException {
		byte[] frame = new byte[12 + payload.length];
		frame[0] = 'F';
		frame[1] = 'R';
		frame[2] = 'M';
		frame[3] = '1';
		frame[4] = (byte) encodeType;
		frame[5] = (byte) keyFlag;
		frame[6] = (byte) (1000 / TICK_MS);
		putLe32(frame, 8, payload.length);
		System.arraycopy(payload, 0, frame, 12, payload.length);
		send(out, 0xBC, frame);
	}

	private static void send(OutputStream out, int type, byte[] body) throws IOException {
		byte[] packet = new byte[HEADER_SIZE + body.length];
		packet[0] = (byte) type;
		putLe32(packet, 4, body.length);
		System.arraycopy(body, 0, packet, HEADER_SIZE, body.length);
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private static String text(byte[] data, int offset) {
		int end = offset;
		while (end < offset + 8 && (data[end] & 0xFF) >= 0x20)
			end++;
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static String shift(String name, int count) {
		char[] chars = name.toCharArray();
		for (int i = 0; i < count && i < chars.length; i++)
			chars[i] -= 3;
		return new String(chars);
	}

	private static int le32(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	private static void putLe32(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		data[offset + 2] = (byte) (value >> 16);
		data[offset + 3] = (byte) (value >> 24);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: DvrStandIn PORT USER PASSWORD CHANNELS [NAME&&NAME&&...]");
			System.exit(2);
		}
		int channels = Integer.parseInt(args[3]);
		String names = args.length > 4 ? args[4] : "";
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], channels, names);
		dvr.start();
		System.out.println("DVR stand-in on 127.0.0.1:" + dvr.getPort() + ", " + channels + " channels");
		Thread.currentThread().join();
	}
}
