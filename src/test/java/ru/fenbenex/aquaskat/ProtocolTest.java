/*
 * Tests QueryCounter and Transceiver directly, without Robolectric. Each socket test binds port
 * 3333 itself and plays the device on a thread, while the test thread calls the transceiver and
 * compares what it returns.
 */
package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The request numbering and the answer reading that every exchange with the device rests on. */
public class ProtocolTest {

	@Test
	public void numbersRequestsWithFourHexDigitsWrappingAfterFFFF() {
		QueryCounter counter = QueryCounter.getInstance(null);
		assertEquals("0001", counter.get_next_number());
		// n runs from 2 through 0xFFFE, drawing 0002..FFFE, so the next call yields FFFF and the
		// one after wraps to 0001, never 0000.
		for (int n = 2; n < 0xFFFF; n++) counter.get_next_number();
		assertEquals("FFFF", counter.get_next_number());
		assertEquals("0001", counter.get_next_number());
	}

	@Test
	public void joinsAnAnswerSplitOverTwoWritesAndReconnectsAfterTheDeviceHangsUp() throws Exception {
		try (ServerSocket device = new ServerSocket()) {
			device.setReuseAddress(true);
			device.bind(new InetSocketAddress("127.0.0.1", 3333));
			Thread peer = new Thread(() -> {
				try (Socket first = device.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
					OutputStream out = first.getOutputStream();
					in.readLine();
					// The answer arrives in two writes 200 ms apart; send_query must keep reading
					// up to the line end to return R0001,UIN=231.
					out.write("R0001,UIN=2".getBytes());
					out.flush();
					Thread.sleep(200);
					out.write("31\r\n".getBytes());
					in.readLine(); // then hangs up without an answer
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				try (Socket second = device.accept()) {
					new BufferedReader(new InputStreamReader(second.getInputStream())).readLine();
					second.getOutputStream().write("R0003,UIN=231\r\n".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			Transceiver transceiver = Transceiver.getInstance();
			assertEquals("R0001,UIN=231", transceiver.send_query("Q0001,UIN=?"));
			// The peer reads this query and closes the socket, so send_query reports tcp closed.
			// The third query succeeds only if the transceiver opens a second connection.
			assertEquals("tcp closed", transceiver.send_query("Q0002,UIN=?"));
			assertEquals("R0003,UIN=231", transceiver.send_query("Q0003,UIN=?"));
			peer.join();
		}
	}

	@Test(timeout = 20000)
	public void aFirmwareExchangeTimesOutAndTheTextRequestsAfterItStillGetAnswers() throws Exception {
		try (ServerSocket device = new ServerSocket()) {
			device.setReuseAddress(true);
			device.bind(new InetSocketAddress("127.0.0.1", 3333));
			Thread peer = new Thread(() -> {
				try (Socket silent = device.accept()) {
					silent.getInputStream().read(); // no answer: the app hangs up after its wait
					silent.getInputStream().read();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				try (Socket second = device.accept()) {
					second.getInputStream().read();
					second.getOutputStream().write(0x56);
					new BufferedReader(new InputStreamReader(second.getInputStream())).readLine();
					second.getOutputStream().write("R0001,VER=2\r\n".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			Transceiver transceiver = Transceiver.getInstance();
			// Any connection left over from another test is dropped, so the first send_query2
			// opens a new one to the silent peer.
			transceiver.kill_socket();
			byte[] erase = { Transceiver.HDR_ERASE_FIRMWARE };
			// With no reply before the wait ends, the result is 0. On the second connection the
			// peer writes back one byte and the result is 1.
			assertEquals(0, transceiver.send_query2("127.0.0.1", erase, 1, 1));
			assertEquals(1, transceiver.send_query2("127.0.0.1", erase, 1, 1));
			// The text request then goes over the same second connection, so the binary exchange
			// must leave it usable.
			assertEquals("R0001,VER=2", transceiver.send_query("Q0001,VER=?"));
			peer.join();
		}
	}
}
