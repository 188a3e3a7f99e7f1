/*
 * Stand-in for the Wi-Fi mains relay device, which is not here. It speaks the device's protocol
 * as the app's code uses it, on 127.0.0.1:3333, and keeps the device's state (relay, auto mode,
 * voltage limits, delay time, network name, firmware image) shared by all its connections.
 *
 *   java stubs/RelayDevice.java [volts]     (the measured line voltage, 230 when not given)
 *
 * Text requests are "Q<4 hex digits>,<command>\r\n", answered "R<the same digits>,<payload>\r\n"
 * in one write. After FWUPD the device is in its bootloader, which reads bytes: 0x02 erases,
 * 0x01 <page> <128 bytes> writes a page, 0x03 ends; each is answered with the byte 0x56.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class RelayDevice {
	public static final int PORT = 3333;
	public static final String VERSION = "1.0-stub";
	public static final int PAGE_SIZE = 128;
	public static final int PAGES = 192;
	private static final int ANSWER_OK = 0x56;

	private final int volts;
	private int uhi = 250;
	private int ulo = 180;
	private boolean relayOn;
	private boolean auto;
	private int time = 1;
	private String name = "RELAY_1";
	private boolean bootloader;
	private final byte[] image = new byte[PAGES * PAGE_SIZE];
	private int pagesWritten;
	private final List<String> requests = new ArrayList<String>();
	private final ServerSocket server;
	private final List<Socket> connections = new ArrayList<Socket>();
	private Thread acceptor;

	private RelayDevice(int volts) throws IOException {
		this.volts = volts;
		Arrays.fill(image, (byte) 0xFF);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
	}

	/** Starts listening on 127.0.0.1:3333 and serves every connection on its own thread. */
	public static RelayDevice start(int volts) throws IOException {
		final RelayDevice device = new RelayDevice(volts);
		Thread acceptor = device.acceptor = new Thread(new Runnable() {
			public void run() {
				while (!device.server.isClosed()) {
					try {
						final Socket s = device.server.accept();
						synchronized (device) { device.connections.add(s); }
						new Thread(new Runnable() {
							public void run() { device.serve(s); }
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		acceptor.start();
		return device;
	}

	/** Stops listening and drops every connection, as the device does when switched off. */
	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Socket s : connections) s.close();
		}
		try {
			acceptor.join(); // the port is free only once the blocked accept has returned
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int volts = args.length > 0 ? Integer.parseInt(args[0]) : 230;
		start(volts);
		System.out.println("relay device stand-in on 127.0.0.1:" + PORT + ", line voltage " + volts + " V");
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				int b = in.read();
				if (b == -1) break;
				if (inBootloader() && b >= 0x01 && b <= 0x03) {
					bootCommand(b, in, out);
					continue;
				}
				StringBuilder line = new StringBuilder();
				while (b != -1 && b != '\n') {
					if (b != '\r') line.append((char) b);
					b = in.read();
				}
				System.out.println("<- " + line);
				if (inBootloader()) continue; // text gets no answer in the bootloader
				String answer = answer(line.toString());
				if (answer != null) {
					System.out.println("-> " + answer);
					out.write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	private synchronized boolean inBootloader() {
		return bootloader;
	}

	/** "Q<id>,<command>" gives "R<id>,<payload>", or null where the device does not answer. */
	public synchronized String answer(String line) {
		int comma = line.indexOf(',');
		if (!line.startsWith("Q") || comma < 0) return null;
		String command = line.substring(comma + 1);
		requests.add(command);
		String payload;
		try {
			payload = payload(command);
		} catch (NumberFormatException e) {
			payload = null;
		}
		return payload == null ? null : "R" + line.substring(1, comma) + "," + payload;
	}

	private String payload(String command) {
		if (command.equals("RELAY=?")) {
			boolean on = relay();
			return auto ? "RELAY=AUTO," + (on ? "ON" : "OFF") : "RELAY=" + (on ? "ON" : "OFF");
		}
		if (command.equals("RELAY=ON") || command.equals("RELAY=OFF")) {
			relayOn = command.equals("RELAY=ON");
			auto = false;
			return "ACK";
		}
		if (command.equals("RELAY=AON")) {
			auto = true;
			return "ACK";
		}
		if (command.equals("RELAY=AOFF")) {
			relayOn = relay();
			auto = false;
			return "ACK";
		}
		if (command.equals("UIN=?")) return "UIN=" + volts;
		if (command.equals("UHI=?")) return "UHI=" + uhi;
		if (command.equals("ULO=?")) return "ULO=" + ulo;
		if (command.startsWith("UHI=")) {
			uhi = Integer.parseInt(command.substring(4));
			return "ACK";
		}
		if (command.startsWith("ULO=")) {
			ulo = Integer.parseInt(command.substring(4));
			return "ACK";
		}
		if (command.startsWith("TIME=")) {
			if (!command.equals("TIME=?")) time = Integer.parseInt(command.substring(5));
			return "TIME=" + time;
		}
		if (command.equals("VER=?")) return "VER=" + VERSION;
		if (command.startsWith("SSID=")) {
			name = "RELAY_" + command.substring(5);
			System.out.println("network name now " + name);
			return "ACK";
		}
		if (command.equals("FWUPD")) bootloader = true;
		return null;
	}

	private void bootCommand(int command, DataInputStream in, OutputStream out) throws IOException {
		int page = 0;
		byte[] data = new byte[PAGE_SIZE];
		if (command == 0x01) {
			page = in.readUnsignedByte();
			in.readFully(data);
		}
		synchronized (this) {
			requests.add("boot " + command);
			if (command == 0x01) {
				System.out.println("<- write page " + page);
				if (page >= PAGES) return;
				System.arraycopy(data, 0, image, page * PAGE_SIZE, PAGE_SIZE);
				pagesWritten++;
			} else if (command == 0x02) {
				System.out.println("<- erase");
				Arrays.fill(image, (byte) 0xFF);
				pagesWritten = 0;
			} else {
				CRC32 crc = new CRC32();
				crc.update(image);
				System.out.println("<- end: " + pagesWritten + " pages written, image CRC32 "
						+ String.format("%08X", crc.getValue()));
				bootloader = false;
			}
		}
		System.out.println("-> 0x56");
		out.write(ANSWER_OK);
		out.flush();
	}

	/** In auto mode the relay is on while the voltage is within the limits. */
	public synchronized boolean relay() {
		return auto ? ulo <= volts && volts <= uhi : relayOn;
	}

	public synchronized boolean auto() { return auto; }
	public synchronized int uhi() { return uhi; }
	public synchronized int ulo() { return ulo; }
	public synchronized int time() { return time; }
	public synchronized String name() { return name; }
	public synchronized byte[] image() { return image.clone(); }
	public synchronized List<String> requests() { return new ArrayList<String>(requests); }
}
