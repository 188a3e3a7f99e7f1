/*
 * Talks to one device over a single shared TCP connection to SERVER_IP on port 3333, using either
 * CRLF-ended text lines or raw byte buffers. Each send and read method opens the socket lazily
 * when none exists, and an IOException closes it through kill_socket so the next call reconnects.
 * Answers land in the shared 512-byte rx_buf, and get_rx_buf copies it out as unsigned values.
 * Every instance method is synchronized on the one instance, so calls from different threads do
 * not interleave on the stream.
 */
package ru.fenbenex.aquaskat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class Transceiver {	
	public static final String Q_GET_VERSION="VER=?";                                  	//запрос версии устройства
	public static final String Q_UPGRADE_FIRMWARE="FWUPD";                              //отправить устройству пакет обновления прошивки
	public static final String Q_SET_SSID_NUMBER = "SSID=";         					//добавить номер к ssid   
	public static final String Q_SSID_NUMBER = "SSID=?";                                //запросить номер к ssid   
	public static final String Q_KA = "KA";                                             //поддержка связи
    public static final byte HDR_WRITE_FIRMWARE=0x01;                                   //заголовок записи прошивки
    public static final byte HDR_ERASE_FIRMWARE=0x02;                                   //заголовок стирания прошивки
    public static final byte HDR_END=0x03;                                              //заголовок завершения обновления ПО
    public static final String Q_HEIGHT_LIMIT = "UHI=?";                                //запрос верхнего порога напряжения 
    public static final String Q_LOW_LIMIT = "ULO=?";                                   //запрос нижнего порога напряжения            
    public static final String Q_HEIGHT_LIMIT_SET = "UHI=";                             //задать верхний порог напряжения 
    public static final String Q_LOW_LIMIT_SET = "ULO=";                                //задать нижний порог напряжения        
    public static final String Q_GET_TIME_FREEZ = "TIME=?";                             //запрос состояния зарядки по времени
    public static final String Q_SET_TIME_FREEZ = "TIME=";                              //задать состояние зарядки по времени
    public static final String Q_RELAY_ON = "RELAY=ON"; 	                            //включить реле
    public static final String Q_RELAY_OFF = "RELAY=OFF";                               //выключить реле 
    public static final String Q_RELAY_AON = "RELAY=AON"; 	                            //включить авторежим
    public static final String Q_RELAY_AOFF = "RELAY=AOFF";                             //выключить авторежим  
    public static final String Q_STATUS_RELAY = "RELAY=?"; 	                            //запрос состояния реле
    public static final String Q_IN_VOLTAGE = "UIN=?"; 	                                //запрос входного напряжения
    public static final byte HDR_BOOTLOADER = 0x14;                                     //перегрузиться в режим работы с загрузчиком
    public static final byte ANSW_OK = 0x56;    
    
    public static final int RX_BUF_SIZE = 512;
    
	private static final int SERVER_PORT = 3333;                                        // The server port to connect to.
	/**
	 * Can be set through the aquaskat.server.ip system property. create_socket2 overwrites it, and
	 * because the field is static, later reconnects through create_socket use the new address.
	 */
	private static String SERVER_IP = System.getProperty("aquaskat.server.ip", "192.168.4.1"); // The server IP to connect to.
			
	private static Transceiver TransceiverInstance;
	private Socket socket;	
	
	private OutputStream out = null;
	private InputStream in = null;
	private DataOutputStream dout = null;
	private DataInputStream din = null;
	private byte[] rx_buf = new byte[RX_BUF_SIZE];

    static public Transceiver getInstance() {
    	
    	if (TransceiverInstance == null) {
    		TransceiverInstance = new Transceiver();	    	
    	}
    	
    	return TransceiverInstance;
    }
    
	private synchronized void create_socket() {
		try {
			InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
			socket = new Socket(serverAddr, SERVER_PORT);
			// Reads block for at most 10 seconds. A timeout surfaces as an IOException, which the
			// callers treat like a broken link.
			socket.setSoTimeout(10000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			dout = new DataOutputStream(out);
			din = new DataInputStream(in);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes the streams and the socket and sets them to null, so the next send or read opens a
	 * fresh connection.
	 */
	public synchronized void kill_socket() {
		if (socket != null) {
			try {
				if (dout != null) dout.close();
				dout = null;
				if (din != null) din.close();
				din = null;
				out.close();
				out = null;
				in.close();
				in = null;			
				socket.close();
				socket = null;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
	/**
	 * Writes the first length bytes of buf. With no connection the data is dropped without notice.
	 */
	public synchronized void  send_TCP_data(byte[] buf, int length) {
		if (socket == null) this.create_socket();	
		
		if (socket != null) {
			try {
				
				if (out != null) out.write(buf, 0 , length);
				
			} catch (IOException e) {
				e.printStackTrace();
				this.kill_socket();
			}
		}		
	}
	/**
	 * Reads up to length bytes into rx_buf, so length must not exceed 512. Returns the byte count,
	 * 0 when there was no connection or an error, and -1 at end of stream.
	 */
	public synchronized int read_TCP_data(int length) {
		int bytesreaded = 0;
		
		if (socket == null) this.create_socket();
		if (socket != null) {
			try {
				
				if (in != null) bytesreaded = in.read(rx_buf, 0, length);		
				
			} catch (IOException e) {
				e.printStackTrace();
				this.kill_socket();
			}
		}
		return 	bytesreaded;		
	}	
	public synchronized void  send_TCP_string(String str) {
		if (socket == null) this.create_socket();
		if (socket != null) {
			try {				
				// writeBytes keeps only the low byte of each char, so only single-byte characters
				// go out unchanged. CRLF ends each request line.
				dout.writeBytes(str + "\r\n");				
			} catch (IOException e) {
				e.printStackTrace();
				this.kill_socket();
			}
		}		
	}	

	/**
	 * Sends one request line and reads its answer under the one lock, so that no other thread's
	 * request comes between them and takes the answer.
	 */
	public synchronized String send_query(String str) {
		send_TCP_string(str);
		return read_TCP_string();
	}

	//---------------------------------------------------------------------------------------------
	private synchronized void create_socket2(String ip) {
		try {
	
			SERVER_IP = ip;
			
			InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
			socket = new Socket(serverAddr, SERVER_PORT);
			socket.setSoTimeout(10000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			dout = new DataOutputStream(out);
			din = new DataInputStream(in);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends query_length bytes and reads up to answer_length bytes into rx_buf in one locked step.
	 * serverip is used only when a new connection is opened, not when one already exists.
	 */
	public synchronized int send_query2(String serverip, byte[] buf, int query_length, int answer_length) {
		int bytesreaded = 0;
		
		if (socket == null) this.create_socket2(serverip);
		if (socket != null) {
			try {
				
				if (out != null) out.write(buf, 0 , query_length);
				
				try {
					// A failed read closes the socket here, and the method returns 0.
					if (in != null) bytesreaded = in.read(rx_buf, 0, answer_length);		
					
				} catch (IOException e) {
					e.printStackTrace();
					this.kill_socket();
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				this.kill_socket();
			}
		}
		return 	bytesreaded;		
	}	

	
	//---------------------------------------------------------------------------------------------
	
	
	public synchronized String read_TCP_string() {
		String str = "";		
		
		boolean end = false;
		int bytesRead = 0;
		
		if (socket == null) this.create_socket();
		if (socket != null) {
			try {
				
				if (din != null) {
					
					while(!end) {					
						// Reads whatever has arrived, up to 512 bytes, and appends it. The loop
						// ends only when the text so far ends with CRLF, so an answer split over
						// several packets is joined.
						bytesRead = din.read(rx_buf);
						
						// End of stream closes the socket and the method returns "tcp closed",
						// because the trailing CRLF is cut below.
						if (bytesRead == -1) {
					          this.kill_socket();
					          str = "tcp closed\r\n";
					          break; // connection was closed
					    }
						// Bytes are decoded with the platform default charset, so a multi-byte
						// character split across two reads would not decode as one character.
						str += new String(rx_buf, 0, bytesRead);						
						
						if ( (str.length() >= 2) &&
								(str.charAt( str.length() -2) == '\r') &&  
								(str.charAt(str.length() - 1) == '\n') )  
							end = true;											
					} 			
				}				
			} catch (IOException e) {
				// A timeout or error returns whatever was gathered so far, which may be empty.
				e.printStackTrace();
				this.kill_socket();
			}
		}		
		
		// Cuts the CRLF that ends a whole answer; a partial answer is returned as it came.
		if (str.endsWith("\r\n")) str = str.substring(0, str.length() - 2);
		
		return 	str;		
	}
	
	public synchronized void get_rx_buf(int[] dest_buf) {
		// dest_buf must hold at least 512 ints. The & 0xff turns byte 0x80, read as -128, into
		// 128.
		for (int n = 0; n < RX_BUF_SIZE; n++) dest_buf[n] = rx_buf[n] & 0xff;
	}
}
