/*
 * Settings screen for one networked device: it picks the device, sets its network password and
 * SSID number, chooses a delay value, shows version details and flashes new firmware from an Intel
 * HEX file. Each device query gets a "Q<n>," prefix from QueryCounter and goes through the shared
 * Transceiver on a worker thread, and the result is posted back to the UI thread through Handler
 * h. A watchdog runs every 5 seconds to keep Wi-Fi on and refresh the SSID and IP labels; it stops
 * on pause and restarts on resume. Flashing runs in this order: parse the file into a 0x6000-byte
 * image, erase, write 192 pages, then send the end command, trying each step up to 5 times.
 */
package ru.fenbenex.aquaskat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SetsActivity extends FragmentActivity {

	private final CharSequence[] mColors = { "Red", "Green", "Blue" };
    AlertDialog levelDialog;
	private WiFi wifi;
	private Transceiver transceiver;
	/**
	 * 192 pages of PAGE_SIZE 128 bytes make 24576 bytes, which is exactly FIRMWARE_SIZE 0x6000, so
	 * the write loop sends the whole image and nothing beyond it.
	 */
	public static final int FIRMWARE_PACKET_AMOUNT = 192;	
	public static final int FIRMWARE_SIZE = 0x6000;
	/**
	 * The buffer must hold the largest packet, a page write: one header byte, one page-index byte
	 * and 128 data bytes, which is 130 bytes.
	 */
	private static final int TX_BUF_SIZE = 512;
    /**
     * One buffer is shared by the erase, page-write and end commands of the flashing thread, each
     * of which overwrites its first bytes before sending.
     */
    private byte[] tx_buf = new byte[TX_BUF_SIZE];

	private static final String DEVICE_FILTER = "";
	private static final Pattern PARTIAL_IP_ADDRESS = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

	private Device device;

	private TextView ssid;
	private TextView ip;

	/**
	 * A RefreshHandler created on the UI thread, so any message sent through sendMsgToHandler is
	 * handled there.
	 */
	private Handler SetsActivityHandler;
	public static final int PAGE_SIZE = 128;
	private String deviceVERSION;
	private ScheduledExecutorService wifiWatchDog;
	private ScheduledFuture wifiWatchDogFuture;
	/**
	 * Holds the latest worker started by the delay or About button; each click replaces the
	 * reference with a new thread.
	 */
	public Thread AboutThread;
	public Thread AboutThread1;
	private Handler h;
	private Thread PingThread;
	private int mResult;
	
	/**
	 * The delay value as text, taken from the device's reply. Worker threads write it and the
	 * UI-thread dialog reads it.
	 */
	private String timeFreez;
	QueryCounter QC;

	/**
	 * Builds a new list of the same five strings on each call.
	 */
	private ArrayList<String> getItems() {
		ArrayList<String> ret_val = new ArrayList<String>();
		ret_val.add("Mikasa");
		ret_val.add("Crysta");
		ret_val.add("Ani");
		ret_val.add("Sasha");
		ret_val.add("Yumiru");
		return ret_val;
	}

	/**
	 * Views and singletons are looked up before the buttons are wired. The watchdog starts last
	 * because its first tick runs at once and writes to the ssid and ip labels, which must already
	 * be assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device = Device.getInstance();
		setContentView(R.layout.activity_sets);
		wifi = WiFi.getInstance(this);
		transceiver = Transceiver.getInstance();
		
		ssid = (TextView) findViewById(R.id.tvSSID_schedule_list);
		ip = (TextView)	findViewById(R.id.tvIP);
		h = new Handler();
		
		// Supplies the increasing number used in the "Q<n>," prefix of every query this screen
		// sends.
		QC = QueryCounter.getInstance(this);
		
		Button btnChoiceDevice = (Button) findViewById(R.id.btnChoiceDevice);
		Button btnSetPass = (Button) findViewById(R.id.btnSetPass);
		Button btnNameEdit = (Button) findViewById(R.id.btnNameEdit);
		Button btnFirmware = (Button) findViewById(R.id.btnFirmware);
		
		Button btnAbout = (Button) findViewById(R.id.btnAbout);
		Button btnSetPreset = (Button) findViewById(R.id.btnSetPreset);
	
		// Created here on the main thread, so its handleMessage runs on the UI thread.
		SetsActivityHandler = new RefreshHandler();

		btnChoiceDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this, DeviceListActivity.class);
				startActivity(intent);
			}
		});

		btnSetPreset.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		

    			// send_query returns the device's reply string, so it runs on this worker thread
    			// rather than in the click handler.
    			AboutThread = new Thread(new Runnable() {
    				      
    				   @Override
    				   public void run() {
    					String queryId = "Q" + QC.get_next_number();
   	  				    String response = transceiver.send_query(queryId + "," + Transceiver.Q_GET_TIME_FREEZ);
   	  				    // The reply has the form key=value, and only the part after the first '='
   	  				    // is kept. For example, a reply of "X=3" gives "3". With no '=' at all,
   	  				    // indexOf returns -1 and the whole reply is kept.
   	  				    int index=response.indexOf("=");
   	  				    timeFreez = response.substring(index+1, response.length());
   	  				    // An empty or non-numeric value becomes "0", so the parseInt call that builds
   	  				    // the dialog still gets a number.
   	  				    if (!timeFreez.matches("[0-9]+"))
   	  				    {
   	  				    	timeFreez = String.valueOf(0);
   	  				    }
    				         // h belongs to the main thread, so the dialog below is built and
    				         // shown on the UI thread.
    				         h.post(new Runnable() {
   	  	                     @Override
   	  	                     public void run() {
    				// The dialog is built here, once the device has answered, so the click never
    				// waits for it; a screen left meanwhile gets none.
    				if (isFinishing()) return;
    				new AlertDialog.Builder(SetsActivity.this)
		        	.setTitle("Установите время задержки")
    				.setSingleChoiceItems(R.array.choices, Integer.parseInt(timeFreez)-1, new DialogInterface.OnClickListener() {
		        		 
		        		  @Override
		        		  public void onClick(DialogInterface dialogInterface, int position) {
		        			  // Tapping a choice sends the new value at once as position+1, so the
		        			  // second item sends 2. The value after '=' in the reply is stored
		        			  // back into timeFreez.
		        			  AboutThread1 = new Thread(new Runnable() {
		     				      
		     				   @Override
		     				   public void run() {
		     					String queryId = "Q" + QC.get_next_number();
		    	  				    String response = transceiver.send_query(queryId + "," + Transceiver.Q_SET_TIME_FREEZ + (position+1));
		       	  				    int index=response.indexOf("=");
		       	  				    timeFreez = response.substring(index+1, response.length());
		     				         h.post(new Runnable() {
		    	  	                     @Override
		    	  	                     public void run() {
		    	  	                     }
		    	  	                 }); 
		     				   }
		     				});
		     				AboutThread1.start();
		        		  }
		        		})   			  
		        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			// Reads the checked position from the dialog's own list and shows it
		        			// in a toast. The position is zero-based, and it is -1 if nothing is
		        			// checked.
		        			ListView lw = ((AlertDialog)dialog).getListView();
		        			int checkedItem = lw.getCheckedItemPosition();
		        			showToast("Установите время задержки" + ": " + checkedItem);
		        		}
		        			
		        	})
		    		.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {	        						        		
		        		}
		        	}).show();
   	  	                     }
   	  	                 }); 
    				   }
    				});
    				AboutThread.start();
		    
	}	
});
		
		btnSetPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the rename dialog's layout and its edtSSIDinput field as the password
				// entry.
				View pass_view = LayoutInflater.from(SetsActivity.this).inflate(R.layout.change_name_dialog, null);
				final EditText inputpass = (EditText) pass_view.findViewById(R.id.edtSSIDinput);

				AlertDialog.Builder builder = new AlertDialog.Builder(SetsActivity.this);
				builder.setView(pass_view);
				builder.setTitle("Пароль сети устройства");
				builder.setCancelable(false);
				// The password is the WPA key that WiFi's receiver joins the device's network with.
				builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Stores the password in the static WiFi field for the current session and
						// saves it under LAST_DEVICE_PASS so it persists.
						WiFi.PASSWORD = inputpass.getText().toString();
						saveLastDevicePASS(WiFi.PASSWORD);
						dialog.cancel();
					}
				});
				builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			}
		});

		btnNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LayoutInflater li = LayoutInflater.from(SetsActivity.this);
				View change_name_view = li.inflate(R.layout.change_name_dialog, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(SetsActivity.this);
				builder.setView(change_name_view);
				final EditText inputssid = (EditText) change_name_view.findViewById(R.id.edtSSIDinput);

				builder.setTitle("Изменение SSID устройства!");
				builder.setCancelable(false);

				builder.setPositiveButton("ОК",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								// The watchdog is stopped here and started again as a new executor
								// at the end of this handler. The query thread below runs on its
								// own and may still be waiting for its reply when the watchdog
								// resumes.
								wifiWatchDog_stop();

				            final String getnumber = String.valueOf(inputssid.getText());

							 new Thread(new Runnable() {
								public void run() {
					  				String queryId = "Q" + QC.get_next_number();
									 // The typed text is appended directly to the SSID-number
									 // command, and the reply is ignored.
									 transceiver.send_query(queryId + "," + Transceiver.Q_SET_SSID_NUMBER + getnumber);					                        				
								}
							}).start();	

								// The new last-connected SSID is the WiFi device-filter prefix
								// followed by the typed text. It is set on WiFi and saved under
								// LAST_DEVICE_SSID.
								String LastConnected = wifi.getDeviceFilter() + inputssid.getText().toString();
								wifi.setLastConnected(LastConnected);									
								saveLastDeviceSSID(LastConnected);

							  wifiWatchDog_start();
							  dialog.cancel();

							}
						});

				builder.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		btnFirmware.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the file picker in /download, showing only .hex files and allowing no
				// directory choice. The chosen path comes back to onActivityResult under
				// REQUEST_FILE.
				Intent intent = new Intent(getBaseContext(), FileDialogActivity.class);
				intent.putExtra(FileDialogActivity.START_PATH, "/download");
				//can user select directories or not
				intent.putExtra("CAN_SELECT_DIR", false);	
				intent.putExtra(FileDialogActivity.FORMAT_FILTER, new String[] { "hex" });	        
		        startActivityForResult(intent, REQUEST_FILE);
			}
		});
		
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				 AboutThread = new Thread(new Runnable() {
				      private int[] rx_buf = new int[TX_BUF_SIZE];

				   @Override
				   public void run() {
			  				String queryId = "Q" + QC.get_next_number();
			  				 String response = transceiver.send_query(queryId + "," + Transceiver.Q_GET_VERSION);
			  				 int index=response.indexOf("=");
			  				 // The version is the text after the first '=' in the reply. It is
			  				 // kept in a field so the posted runnable can read it.
			  				 deviceVERSION = response.substring(index+1,response.length());
				         h.post(new Runnable() {
   	       @Override
   	       public void run() {
				// The message is built here, once the device has answered, so the click never waits
				// for it; a screen left meanwhile gets none.
				if (isFinishing()) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(SetsActivity.this);
				builder.setCancelable(true);
				
				builder.setMessage("" +
						"Устройство " + device.getDeviceSSID() +
						"\n\tВерсия прошивки: " + deviceVERSION + 
						"\n\tIP: " + wifi.getDeviceIP() +
						"\n\tMAC: " + wifi.getDeviceMac() +
						"\n\n" +
						"Версия приложения: " + device.getApplicationVersion() +
						"\n\n");

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
   	       }
   	   });      

				   }
				});
				AboutThread.start();
			}
		});
		// Started only once here; onResume starts it again only after onPause has shut it down.
		wifiWatchDog_start();
	}
	
	/**
	 * Acts only on a successful REQUEST_FILE result. The path goes through a chain of dialogs:
	 * confirm, then parse the file, then a START prompt or an error, and finally the flashing
	 * thread with its progress dialog.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FILE && resultCode == RESULT_OK) {
			final String filePath = data.getStringExtra(FileDialogActivity.RESULT_PATH);	        
			final File Firmware = new File(filePath);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SetsActivity.this);
			builder.setCancelable(false);
			builder.setMessage("ВНИМАНИЕ!!! Вы хотите обновить прошивку устройства на " + Firmware.getName() + "? Продолжать?");
			builder.setTitle("Перепрошивка устройства");
			builder.setPositiveButton("Да",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
							final String fwupd = "Q" + QC.get_next_number() + "," + Transceiver.Q_UPGRADE_FIRMWARE;
							// FWUPD is sent, off the UI thread, before the file is opened or parsed,
							// so it goes out even when the file later proves unusable.
							new Thread(new Runnable() {
								public void run() {
									transceiver.send_TCP_string(fwupd);
								}
							}).start();
							} catch (Exception e) { }
							BufferedReader input = null;
							try {
								// The whole file is read into a list of lines before parsing. If
								// the file cannot be opened, input stays null, so only the toast
								// appears and the confirm dialog closes.
								input = new BufferedReader(new FileReader(filePath));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								showToast("Не удалось открыть файл " + Firmware.getName());
							}
							if (input != null) { // файл успешно открыт
								List<String> list = new ArrayList<String>();
								String tmp;
								try {
									while ((tmp = input.readLine()) != null) {
										list.add(tmp);
									}
									input.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The image is filled with 0xFF first, so any address no record
								// covers is sent as 0xFF.
								final byte[] FirmwareBuffer = new byte[FIRMWARE_SIZE];
								boolean buffer_ok = true;
								for (int i = 0; i < FIRMWARE_SIZE; i++) FirmwareBuffer[i] = (byte)0xFF;
								// разбор записей формата Intel HEX
								for (String line : list) {
									// Every line must be ':' followed only by hex digits, so a
									// blank line or any other text makes the whole file fail.
									if (!line.matches(":[0-9A-Fa-f]*")) {
										buffer_ok = false;
										break;
									}
									// The end-of-file record stops parsing, and any lines after it
									// are ignored.
									if (line.equals(":00000001FF")) break;
									// Seven characters are the minimum needed to read the length
									// field (characters 1–2) and the address field (characters
									// 3–6).
									if (line.length() < 7) {
										buffer_ok = false;
										break;
									}
									// For example, a record starting ":10010000" gives datalen 16
									// and dataaddr 0x0100, with record type "00" at characters 7–8
									// and data starting at character 9.
									int datalen = Integer.parseInt(line.substring(1,3), 16);
									int dataaddr = Integer.parseInt(line.substring(3,7), 16);
									// Rejects a record that would write past the image, such as
									// address 0x5FF8 with 16 bytes, which ends at 0x6008 > 0x6000.
									// It also rejects a line shorter than its 9 header characters
									// plus 2 characters per declared byte.
									if (dataaddr + datalen > FIRMWARE_SIZE || line.length() < datalen*2 + 9) {
										buffer_ok = false;
										break;
									}
									// Only data records (type 00) put bytes into the image.
									if (line.substring(7, 9).equals("00"))
									for (int i = 0; i < datalen; i++) {
										FirmwareBuffer[dataaddr + i] = (byte)Integer.parseInt(line.substring(i*2 + 9, i*2 + 11), 16);
									}
								}
								// On a parse error, this dialog offers only OK. Otherwise it
								// offers START, which begins flashing, and CANCEL.
								AlertDialog.Builder builder_boot = new AlertDialog.Builder(SetsActivity.this);
								builder_boot.setTitle("Перепрошивка устройства");
								builder_boot.setCancelable(false);
								if (!buffer_ok) { /* ошибка в файле прошивки */
									builder_boot.setMessage("Файл " + Firmware.getName() + " содержит ошибки или не является файлом формата Intel HEX. Прошивка устройства невозможна!");
									builder_boot.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {}
									});
								}
								else
								{
									builder_boot.setMessage("Прежде чем нажать кнопку СТАРТ и начать процесс перепрошивки устройства, убедитесь, что горит синий светодиод и быстро мигает!");
									builder_boot.setPositiveButton("СТАРТ", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											LayoutInflater li = LayoutInflater.from(SetsActivity.this);
											View prog_view = li.inflate(R.layout.programming_dialog, null);
											AlertDialog.Builder builder_boot_process = new AlertDialog.Builder(SetsActivity.this);
											builder_boot_process.setView(prog_view);
											builder_boot_process.setCancelable(false);
											final ProgressBar progressBar = (ProgressBar)prog_view.findViewById(R.id.progressBar);
											final TextView tvStatus = (TextView)prog_view.findViewById(R.id.tvStatus);
											final TextView tvMsg = (TextView)prog_view.findViewById(R.id.tvMsg);
											builder_boot_process.setTitle("Перепрошивка устройства");
											// Closing the progress dialog opens the main screen
											// and then ends this app's process.
											builder_boot_process.setNegativeButton("ЗАКРЫТЬ",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int which) {
															dialog.cancel();
															Intent intent = new Intent(SetsActivity.this, MainPowerSocketActivity.class);
															startActivity(intent);										
															int pid = android.os.Process.myPid();
															android.os.Process.killProcess(pid);
															finish();	
														}
													});
											AlertDialog alert_boot_process = builder_boot_process.create();
											alert_boot_process.show();
											tvMsg.setText("ВНИМАНИЕ!!! Начался процесс перепрошивки устройства! Не отключайте питание устройства до окончания процесса!!!");
											// Each command goes to the device IP through
											// send_query2, which returns the byte count received.
											// A step counts as done only when that count is above
											// zero and the first reply byte equals ANSW_OK. Status
											// lines are added to tvStatus through h.
											new Thread(new Runnable() {
												private boolean BootWriteOk;
												private boolean BootEraseDone;
												private boolean BootPacketWriteDone;
												private boolean BootEndDone;
												private int rx_buf[] = new int[TX_BUF_SIZE];

												public void run() {
													h.post(new Runnable() {
														public void run() {
											tvStatus.setText("Стирается старая прошивка...");
														}
													});
						int bytesreaded;
												BootEraseDone = false;
												// Up to 5 erase attempts are made. Each failed
												// attempt adds its own failure line, so two failures
												// followed by a success show two failure lines and
												// then the success line.
												for (int n = 0; (n < 5) && !BootEraseDone; n++) {
													tx_buf[0] = Transceiver.HDR_ERASE_FIRMWARE;
													bytesreaded = transceiver.send_query2(wifi.getDeviceIP(), tx_buf, 1, 1);
													if (bytesreaded > 0) { transceiver.get_rx_buf(rx_buf);
														if (rx_buf[0] == Transceiver.ANSW_OK) {
															h.post(new Runnable() {
																public void run() {
											tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Старая прошивка стерта!");
																}
															});
															BootEraseDone = true;
														}
														else
														{
															h.post(new Runnable() {
																public void run() {
				tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Не удалось завершить процесс стирания прошивки!!!");
																}
															});
														}
													}
													else
													{
														h.post(new Runnable() {
															public void run() {
			tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Не удалось завершить процесс стирания прошивки!!!");
															}
														});
													}
												}													
												if (BootEraseDone)
												{
													h.post(new Runnable() {
														public void run() {
								tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Запись новой прошивки...");
														}
													});
						// The page loop sets progress 1..192, so the bar is full once the last
						// page is written.
						progressBar.setMax(FIRMWARE_PACKET_AMOUNT);
						progressBar.setProgress(0);
												BootWriteOk = true;
												// Page i is sent as the header byte, then i as a
												// byte, then 128 image bytes from offset i*128. For
												// example, page 3 carries bytes 384..511. Indexes
												// above 127 wrap to negative bytes but keep the same
												// bit pattern.
												for (int i = 0; (i < FIRMWARE_PACKET_AMOUNT) && BootWriteOk; i++ ){
													tx_buf[0] = Transceiver.HDR_WRITE_FIRMWARE;
													tx_buf[1] = (byte)i;
													for (int j = 0; j < PAGE_SIZE; j++) tx_buf[j+2] = FirmwareBuffer[i*PAGE_SIZE + j];
													BootPacketWriteDone = false;
													// Each page gets up to 5 tries. A success moves the
													// bar to i+1 through the final copy j, which the
													// posted runnable needs.
													for (int n = 0; (n < 5) && !BootPacketWriteDone; n++) {
							bytesreaded = transceiver.send_query2(wifi.getDeviceIP(), tx_buf, PAGE_SIZE + 2, 1);
														if (bytesreaded > 0) { transceiver.get_rx_buf(rx_buf);
														if (rx_buf[0] == Transceiver.ANSW_OK) {
															BootPacketWriteDone = true;
														final int j = i;
															h.post(new Runnable() {
																public void run() {
							progressBar.setProgress(j+1);
																}
															});
															}
														}
													}
												// The outer loop stops at the first page that fails
												// all 5 tries. If the erase failed, this loop never
												// runs, BootWriteOk keeps its default false, and the
												// write-failure line is shown.
												BootWriteOk = BootPacketWriteDone;
						}
													}
												if (BootWriteOk)
												{
													h.post(new Runnable() {
														public void run() {
								tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Новая прошивка записана!!!");
														}
													});
												}
												else
												{
													h.post(new Runnable() {
														public void run() {
				tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Процесс записи новой прошивки завершился неудачно!!!");
														}
													});
												}
														// The one-byte end command is sent only after the
														// erase and all 192 pages have succeeded, again with
														// up to 5 tries.
														if (BootEraseDone && BootWriteOk)
														{
															BootEndDone = false;
															h.post(new Runnable() {
																public void run() {
								tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Перезагрузка устройства...");
																}
															});
														tx_buf[0] = Transceiver.HDR_END;
														for (int n = 0; (n < 5) && !BootEndDone; n++) {
															bytesreaded = transceiver.send_query2(wifi.getDeviceIP(), tx_buf, 1, 1);
															if (bytesreaded > 0) { 
																transceiver.get_rx_buf(rx_buf);
																if (rx_buf[0] == Transceiver.ANSW_OK) {
								h.post(new Runnable() {
									public void run() {
									tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Устройство перезагружено!");
									}
								});
								BootEndDone = true;
								}
								else
								{
								h.post(new Runnable() {
									public void run() {
									tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Не удалось перезагрузить устройство!");
									}
								});
								}
							}
							else
							{
							h.post(new Runnable() {
								public void run() {
								tvStatus.setText(tvStatus.getText().toString() + "\r\n" + "Не удалось перезагрузить устройство!");
								}
							});
							}
							}
														}
														}
											}).start();
										}
									});				
												
								builder_boot.setNegativeButton("ОТМЕНА",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});

								}
							AlertDialog alert_boot = builder_boot.create();
							alert_boot.show();
							}
							
							dialog.cancel();
						}
					});

			builder.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
	    }
	}

	/**
	 * Writes to the same SprinklePref file that loadLastDeviceSSID reads; commit writes
	 * synchronously.
	 */
	private void saveLastDeviceSSID(String ld_ssid){
		SharedPreferences sPref = getSharedPreferences("SprinklePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("LAST_DEVICE_SSID", ld_ssid);
		ed.commit();
	}
	private void saveLastDevicePASS(String ld_pass){
		SharedPreferences sPref = getSharedPreferences("SprinklePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("LAST_DEVICE_PASS", ld_pass);
		ed.commit();
	}

	/**
	 * Creates a new single-thread executor on each call. Each tick, at 0 seconds and then every 5,
	 * turns Wi-Fi on if it is off. When not connected it starts a scan and clears both labels;
	 * otherwise it shows the last connected SSID and the device IP, with label updates made
	 * through runOnUiThread.
	 */
	private void wifiWatchDog_start() {
		wifiWatchDog = Executors.newSingleThreadScheduledExecutor();
		wifiWatchDogFuture = wifiWatchDog.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (!wifi.isEnabled()) {
					wifi.enable();
				}
				if (!WiFi.isConnected()) {
					wifi.scan();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ssid.setText("");
							ip.setText("");
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ssid.setText(wifi.getLastConnected());
							ip.setText(wifi.getDeviceIP());
						}
					});
				}
			}
		}, 0, 5, TimeUnit.SECONDS);
	}
	/**
	 * cancel(true) interrupts a tick that is running. The fields keep the stopped executor, so
	 * onPause and onResume can test isShutdown on it afterwards.
	 */
	private void wifiWatchDog_stop() {
		if (wifiWatchDogFuture != null) wifiWatchDogFuture.cancel(true);
		if (wifiWatchDog != null) {
			wifiWatchDog.shutdown();
			wifiWatchDog.shutdownNow();
		}
	}

	/**
	 * Only IDD_LIST_CATS builds a dialog, a non-cancelable list whose chosen name is shown in a
	 * toast. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case IDD_LIST_CATS:
			// массив имен
			final String[] mCatsName = new String[] { "Васька", "Рыжик",
					"Мурзик" };
			// заголовок
			AlertDialog.Builder catDialog = new AlertDialog.Builder(this);
			catDialog.setTitle("Выбираем кота");
			catDialog.setItems(mCatsName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(getApplicationContext(),
							"Выбранный кот: " + mCatsName[item],
							Toast.LENGTH_SHORT).show();
				}
			});
			catDialog.setCancelable(false);
			dialog = catDialog.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sets, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is reported as handled without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops the watchdog so no ticks run while the screen is paused.
	 */
	@Override
	protected void onPause() {
		if (!wifiWatchDog.isShutdown()) wifiWatchDog_stop();
		super.onPause();
	}

	/**
	 * Starts a fresh watchdog only if the old one was shut down, so resuming never runs two of
	 * them at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (wifiWatchDog.isShutdown()) wifiWatchDog_start();
	}

	private static final int IDD_COLOR = 0;
	private static final int IDD_LIST_CATS = 1;
	/**
	 * This has the same value as IDD_LIST_CATS, but request codes and dialog ids are matched in
	 * separate callbacks, so the two do not clash.
	 */
	public static final int REQUEST_FILE = 1;

	/**
	 * Builds a message carrying the code and two arguments for RefreshHandler; nothing is sent
	 * while the handler is null.
	 */
	private void sendMsgToHandler(int msg, int arg1, int arg2) {
		if (SetsActivityHandler != null) {
			Message m = new Message();
			m.what = msg;
			m.arg1 = arg1;
			m.arg2 = arg2;
			SetsActivityHandler.sendMessage(m);
		}
	}

public static final int SHOW_ERR_TOAST = 1;

	/**
	 * Back opens the main screen and finishes this one, instead of returning to whatever screen
	 * came before.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainPowerSocketActivity.class);
		startActivity(intent);
		super.finish();		
	}

	/**
	 * Handles only SHOW_ERR_TOAST, which shows a transfer-failure toast; every other code is
	 * ignored.
	 */
	private class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SHOW_ERR_TOAST:
				showToast("неудачная передача");
				break;

			default:
				break;
			}
		}
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Returns the SSID saved by saveLastDeviceSSID, or an empty string if none has been saved.
	 */
	private String loadLastDeviceSSID() {
		SharedPreferences sPref = getSharedPreferences("SprinklePref", Context.MODE_PRIVATE);
		String savedText = sPref.getString("LAST_DEVICE_SSID", "");
		return savedText;
	}
	


}
