/*
 * Runs a screen that controls a relay power socket over WiFi, showing mains voltage, the low and
 * high voltage limits and the relay mode, which is either manual on/off or auto. onCreate looks up
 * the views and loads the saved network name and password from "SprinklePref". It then starts a
 * polling thread, a one-off limit read and a 5-second WiFi watchdog. Each device exchange takes a
 * query id "Q"+counter, sends "id,command" through the shared transceiver, and accepts a reply
 * only if its header starts with "R" and, with that letter changed to "Q", equals the id. Results
 * reach the views through hh.post. The static fields Voltage, statusRELAY, MinValue and MaxValue
 * carry the latest readings between the worker threads and the click handlers.
 */
package ru.fenbenex.aquaskat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainPowerSocketActivity extends Activity {

	/**
	 * Source of query numbers; every query, on any thread, takes the next one so its reply can be
	 * matched by id.
	 */
	protected QueryCounter QC;
	private WiFi wifi;
	private Transceiver transceiver;
	/**
	 * Status and voltage polling thread; onDestroy and destroy end its loop by interrupting it.
	 */
	private Thread PingThread;
	/**
	 * Watchdog executor and its repeating task. Stopping them leaves isShutdown true, which
	 * onResume and the settings button test.
	 */
	private ScheduledExecutorService wifiWatchDog;
    private ScheduledFuture wifiWatchDogFuture;
	
	private TextView ssid;
	/**
	 * Message codes for RefreshHandler. Only SHOW_ERR_TOAST has a case there, so a NO_CONNECTION
	 * message is received with no visible effect.
	 */
	public static final int SHOW_ERR_TOAST = 9;
	public static final int NO_CONNECTION = 30;
	
	private Device PowerSocketDevice;
	private static final int TX_BUF_SIZE = 150;

	public static final String key = "key1";
	public static final String key2 = "key2";
	private Handler hh;
	private Thread PingThread0;
	private Thread PingThread2;
    private Thread PingThread3;
    private Thread autoOnThread;
    private Thread autoOffThread;
    private Thread PingThread6;
    private Thread getLimitsThread;
    private Thread setLimitsThread;
    private Thread PingThread12;
      
	/**
	 * Its relayVolt field receives the raw voltage reply after each valid poll.
	 */
	PowerSocket powerSocket = new PowerSocket();
    public TextView tvVoltage;
    public TextView tvMinVolue;
    public TextView tvMaxVolue;
    public CheckBox cbAUTO;
    public Button btnOFF;
    public Button btnON;       
    public ImageView Diod;
  
    private Thread onPingThreadListen;    
    /**
     * Limits held as text, "" until a limit reply arrives. onON parses them as ints and
     * onSetLimits sends them as they stand.
     */
    public static String MinValue="";
    public static String MaxValue="";
	   	    	
	static String s1;
    /**
     * Placeholder reading used until the first voltage reply replaces it.
     */
    public static String Voltage = "220"; 
    /**
     * Last relay status payload, such as "RELAY=AUTO,ON"; null until the first valid status reply.
     */
    static String statusRELAY=null;
    
    private Handler MainActivityHandler;
	public String id;
	
       
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testacbactivity);
		
        tvMaxVolue = (TextView) findViewById(R.id.tvVoltageMaxVolue);
        tvMinVolue = (TextView) findViewById(R.id.tvVoltageMinVolue);
        tvVoltage = (TextView) findViewById(R.id.tvVoltage);
        cbAUTO = (CheckBox) findViewById (R.id.cbAUTO);
	    btnOFF = (Button) findViewById (R.id.btnOFF);
	    btnON = (Button) findViewById (R.id.btnON);
	    Diod = (ImageView) findViewById(R.id.Diod);
	    // Created on the UI thread, so its handleMessage also runs there.
	    MainActivityHandler = new RefreshHandler();
	    
	  	    	// Obtained before the worker threads start, because every one of them calls
	  	    	// QC.get_next_number.
	  	    	QC = QueryCounter.getInstance(this);
	  
	        String LastDevice = loadLastDeviceSSID();		
		wifi = WiFi.getInstance(this);		
		wifi.setLastConnected(LastDevice);		
		// The saved password is set on WiFi before any thread starts, so the watchdog's first
		// enable/scan pass already has it; the value is "" if nothing was saved.
		WiFi.PASSWORD = loadLastDevicePASS();
		wifi.setDeviceFilter("RELAY_");		
		transceiver = Transceiver.getInstance();
		hh = new Handler();
		// The polling thread and the limit read start together and share the same transceiver, so
		// their queries can interleave.
		onPingThread();
	    onGetLimits();
			
		// Tapping a limit value opens the matching edit screen. When this activity comes back,
		// onResume sends the current MinValue/MaxValue to the device.
		tvMaxVolue.setOnClickListener(new View.OnClickListener() {

			@Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
            	Intent intent = new Intent(MainPowerSocketActivity.this, LimitMax.class);            	
            	MainPowerSocketActivity.this.startActivity(intent);
		} 
		});			
		
		tvMinVolue.setOnClickListener(new View.OnClickListener() {
            
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
            	Intent intent = new Intent(MainPowerSocketActivity.this, LimitMin.class);            	
            	MainPowerSocketActivity.this.startActivity(intent);	
		}
	});		 
		
		// Replaces the standard action bar with a custom view that holds the network-name label
		// and the settings button.
		ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater =LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ssid = (TextView)mCustomView.findViewById(R.id.title_text);
        ImageButton imageButton = (ImageButton)mCustomView.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Stopping the watchdog before opening settings lets onResume see isShutdown and
				 // start a fresh one on return.
				 if(!wifiWatchDog.isShutdown()){
		                wifiWatchDog_stop();
		            }	
		        Intent intent = new Intent(MainPowerSocketActivity.this, SetsActivity.class);
		        startActivity(intent);				
				}
		});        
      
 
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Started last because the first run happens at once (delay 0) and writes to ssid, which
        // is only assigned a few lines above.
        wifiWatchDog_start();
	        
    }
		
	/**
	 * Scales by 10^scale, rounds to the nearest long and divides back. For example,
	 * round2(231.456, 1) gives 2314.56, then 2315, then 231.5.
	 */
	public static double round2(double number, int scale) {
        return Math.round(Math.pow(10, scale) * number) / Math.pow(10, scale);
    }
	
		
	/**
	 * Every 5 seconds, starting immediately, this turns WiFi on if it is off and then scans. When
	 * disconnected it shows a no-WiFi message and clears the voltage and limit fields; otherwise
	 * it shows the last connected network name. Under ScheduledExecutorService rules, an exception
	 * that escapes run cancels all later runs.
	 */
	private void wifiWatchDog_start(){
        wifiWatchDog = Executors.newSingleThreadScheduledExecutor();
        wifiWatchDogFuture = wifiWatchDog.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                if(!wifi.isEnabled()){
                    wifi.enable();
                }
                if(!WiFi.isConnected()){ 
                    wifi.scan();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	ssid.setText("Нет подключения к wifi");
                        	tvVoltage.setText("");
                        	tvMaxVolue.setText("");
                        	tvMinVolue.setText("");
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifi.scan();
                        	ssid.setText(wifi.getLastConnected());
                        }
                    });
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Null checks cover a call before the first start. cancel(true) interrupts a run in progress,
     * and shutdownNow also drops any queued run.
     */
    private void wifiWatchDog_stop(){
        if(wifiWatchDogFuture!=null){
            wifiWatchDogFuture.cancel(true);
        }
        if(wifiWatchDog!=null){
            wifiWatchDog.shutdown();
            wifiWatchDog.shutdownNow();
        }
    }
	
	/**
	 * Writes the same "SprinklePref" key that loadLastDeviceSSID reads at startup.
	 */
	public void saveLastDeviceSSID(String ld_ssid){
        SharedPreferences sPref = getSharedPreferences("SprinklePref",MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LAST_DEVICE_SSID", ld_ssid);
        ed.commit();
    }

    /**
     * Returns "" when no network name has been saved, and that value is passed on to
     * wifi.setLastConnected.
     */
    private String loadLastDeviceSSID(){
        SharedPreferences sPref = getSharedPreferences("SprinklePref",MODE_PRIVATE);
        String ssid = sPref.getString("LAST_DEVICE_SSID", "");
        return ssid;
    }

    /**
     * Returns "" when no password for the device's network has been saved.
     */
    private String loadLastDevicePASS(){
        SharedPreferences sPref = getSharedPreferences("SprinklePref",MODE_PRIVATE);
        return sPref.getString("LAST_DEVICE_PASS", "");
    }
    
    /**
     * Drops the first 10 characters of the raw reply and appends "В". For example, "R0007,UIN=231"
     * becomes "231В", so the value is expected to start at index 10. An empty reply leaves the
     * field unchanged.
     */
    public void setResult(String str){
        if (!str.equals("")){
        	tvVoltage.setText (str.substring(10,str.length())+"В");
        }
    }
       
        
	@Override		
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
        // Stops the watchdog and the polling loop before the activity is torn down; the limit and
        // relay threads are left to finish on their own.
        wifiWatchDog_stop();
        PingThread.interrupt();
        super.onDestroy();
	}	

	@Override	
	protected void onResume() {
		super.onResume();
		       	
		   // After a return from settings the watchdog is shut down, so a new one is started here.
		   if(wifiWatchDog.isShutdown()){
	            wifiWatchDog_start();
	            }

	       // Runs on every resume, including the first one after onCreate. At that point MinValue
	       // is usually still "", so onSetLimits only re-reads the limits.
	       onSetLimits(); 
	 
    }	
	
	@Override	
	protected void onStart() {
		super.onStart();
		}

	/**
	 * Stores a string under key "LA" in the separate "PushPref" file; loadPushState returns ""
	 * when that key is absent.
	 */
	private void savePushState(String ld_ssid){
        SharedPreferences sPref = getSharedPreferences("PushPref",MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LA", ld_ssid);
        ed.commit();
    }

    private String loadPushState(){
        SharedPreferences sPref = getSharedPreferences("PushPref",MODE_PRIVATE);
        String ssid = sPref.getString("LA", "");
        return ssid;
    }    
    
    /**
     * Does nothing until onCreate has created MainActivityHandler. The message is always queued to
     * the UI thread.
     */
    private void sendMsgToHandler(int msg, int arg1, int arg2) {
        if (MainActivityHandler != null) {
            Message message = new Message();
            message.what = msg;
            message.arg1 = arg1;
            message.arg2 = arg2;
            MainActivityHandler.sendMessage(message);
        }
    }
    
   /**
    * Turns messages from worker threads into toasts on the UI thread; codes other than
    * SHOW_ERR_TOAST are ignored.
    */
   private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_ERR_TOAST:
                    showToast("неудачная передача");
                    break;
            }
        }
    }
    	
    /**
     * Loops until interrupted. Each pass that finds WiFi connected queries the relay status,
     * sleeps 2 s, then queries the voltage, so one full cycle takes about 2 s plus two round
     * trips.
     */
    public void onPingThread() {
        PingThread = new Thread(new Runnable() { 
        

            @Override
            public void run() {
            	while(!PingThread.isInterrupted()){
            	try {
            	if (WiFi.isConnected())
                   {
                String relayQueryId = "Q" + QC.get_next_number();                   
                String answrelay = transceiver.send_query(relayQueryId+","+Transceiver.Q_STATUS_RELAY);
                // The split is at the first comma, so for "R0012,RELAY=AUTO,ON" the header is
                // "R0012" and the payload keeps its inner comma as "RELAY=AUTO,ON".
                int a1 = answrelay.indexOf(",");
                if (a1 != -1){
                String relayPayload = answrelay.substring(a1 + 1, answrelay.length());
                    // the reply id ("R...") must echo the query id ("Q...")
                    if (answrelay.substring(0, a1).startsWith("R") && 
                            ("Q"+answrelay.substring(0, a1).substring(1)).equals(relayQueryId) ) {           
                    	statusRELAY=relayPayload;
                    	// Views may only be touched on the main thread. The posted code reads the
                    	// static statusRELAY when it runs, so it may see a newer value than the
                    	// one just stored.
                    	hh.post (new Runnable() { 
                    		
							@Override
                    		public void run() {
                    			
                    			// In either auto mode the checkbox is enabled and checked, and
                    			// both manual buttons are disabled and greyed. The indicator and
                    			// button backgrounds still show whether the relay is on or off.
                    			if (statusRELAY.equals("RELAY=AUTO,ON") || statusRELAY.equals("RELAY=AUTO,OFF")) { 
                    		    	cbAUTO.setEnabled(true);
                    		    	    btnOFF.setEnabled(false);
                            		    btnON.setEnabled(false);
                    	    			btnOFF.setTextColor(Color.GRAY);
                                		btnON.setTextColor(Color.GRAY);
                           		    if (statusRELAY.equals("RELAY=AUTO,ON")) {
                    	    			cbAUTO.setChecked(true);
                            		    Diod.setBackgroundResource(R.drawable.icon);
                            			btnON.setBackgroundResource(R.drawable.btn_bg_color_selector_green);	
                            			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector);                    		
                    	    			} else {
                    	    		cbAUTO.setChecked(true);
                            		Diod.setBackgroundResource(R.drawable.icon2);
                            		btnON.setBackgroundResource(R.drawable.btn_bg_color_selector);	
                            		btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector_gred);                    		
                    		}
                    		} else {
                    			// In the manual modes the buttons are enabled with white text and
                    			// the checkbox is cleared. A payload matching none of the four
                    			// strings leaves the views as they are.
                    			if (statusRELAY.equals("RELAY=ON") || statusRELAY.equals("RELAY=OFF")) {
                    			btnOFF.setEnabled(true);
                    		    btnON.setEnabled(true);
                    		    cbAUTO.setChecked(false);
                    	    			btnOFF.setTextColor(Color.WHITE);
                                		btnON.setTextColor(Color.WHITE);                  	    			
                    	    			if (statusRELAY.equals("RELAY=ON")) {                    		    	
                    	    		Diod.setBackgroundResource(R.drawable.icon);
                            			btnON.setBackgroundResource(R.drawable.btn_bg_color_selector_green);	
                            			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector);
                            		
                        			} else {                        		    	
                            		        Diod.setBackgroundResource(R.drawable.icon2);
                                			btnON.setBackgroundResource(R.drawable.btn_bg_color_selector);	
                                			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector_gred);
                                		}
                    	
                    		}	}   
                    		
                    		} 
                    		});	
                    }
                }
                // Interrupting the thread during this sleep throws InterruptedException, and the
                // catch below then ends the loop.
                Thread.sleep(2000);
                    
                String voltageQueryId = "Q" + QC.get_next_number();
                String answvolt = transceiver.send_query(voltageQueryId+","+Transceiver.Q_IN_VOLTAGE);
                int a = answvolt.indexOf(",");
                if (a != -1) {                 
                 // If the reply has no "=", b is -1 and the payload becomes the whole reply.
                 int b = answvolt.indexOf("=");
                 // Takes everything after the first "=". For example, a reply "R0007,UIN=231" to
                 // "Q0007" gives a = 5, b = 9 and Voltage "231". Voltage stays a string, which onON
                 // later parses as an int.
                 final String payload = answvolt.substring(b + 1, answvolt.length()); 
                     
                    if (answvolt.substring(0, a).startsWith("R") && 
                            ("Q"+answvolt.substring(0, a).substring(1)).equals(voltageQueryId) ) {
                    	Voltage = payload;
                    	// Shows the voltage from the raw reply and keeps a copy of it in
                    	// powerSocket.
                    	hh.post (new Runnable() { 
                    		
                    		@Override
                    		public void run() {
                    			setResult(answvolt);
                    			powerSocket.relayVolt = answvolt;
                }
                    		});	
                    }
                }
                   }
             
            } catch (InterruptedException e) {
            	// sleep clears the flag that onDestroy set, so it is set again to end the loop
            	PingThread.interrupt();
            }catch (Exception e) {
        	    // Any other failure, for example in send_query, is printed and the loop carries on
        	    // with the next pass.
        	    e.printStackTrace();  } 
            }
            }
        });
        PingThread.start();
    }
    
    
    
    /**
     * Runs on one thread: the low limit is sent first and then the high limit, each followed by a
     * limit re-read when the device answers "ACK". An empty MinValue skips the low send and
     * triggers onGetLimits and a NO_CONNECTION message instead. Interrupting itself only sets the
     * flag, so the high-limit step still runs.
     */
    public void onSetLimits() {
        setLimitsThread = new Thread(new Runnable() { 
        

            @Override
            public void run() {
                
                
                if (MinValue != null && !MinValue.isEmpty()) {  
                String queryId = "Q" + QC.get_next_number();
                                   
                
                // The limit text is appended directly after the command constant, with no
                // separator.
                String answerlow = transceiver.send_query(queryId+","+Transceiver.Q_LOW_LIMIT_SET+MinValue);
               
                int a = answerlow.indexOf(",");
                
                if (a != -1) {
                    final String payload = answerlow.substring(a + 1, answerlow.length()); 
                        
                        
                        if (answerlow.substring(0, a).startsWith("R") && 
                                ("Q"+answerlow.substring(0, a).substring(1)).equals(queryId) ) {
                        	hh.post (new Runnable() {
                        		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        		
                        		@Override
                        		public void run() {
                        		if (payload.equals("ACK")) {
                        			// Each acknowledged send starts its own onGetLimits, so
                        			// setting both limits starts two read threads.
                        			onGetLimits();
                        		}
                        		
                        		}
                        		});
                        }
                    }}
                	
                	else { onGetLimits();
                    	sendMsgToHandler(NO_CONNECTION, 0, 0);
                    	setLimitsThread.interrupt();}
                
                // An empty MaxValue sends NO_CONNECTION but, unlike the low-limit case, does not
                // re-read the limits.
                if (MaxValue != null && !MaxValue.isEmpty()) {
             String queryId = "Q" + QC.get_next_number();
                              
                
                String answerheight = transceiver.send_query(queryId+","+Transceiver.Q_HEIGHT_LIMIT_SET+MaxValue);
                              
                int a = answerheight.indexOf(",");
                
                if (a != -1) {
                    final String payload = answerheight.substring(a + 1, answerheight.length()); 
                        
                        
                        if (answerheight.substring(0, a).startsWith("R") && 
                                ("Q"+answerheight.substring(0, a).substring(1)).equals(queryId) ) {
                        	hh.post (new Runnable() {
                        		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        		
                        		@Override
                        		public void run() {
                        		if (payload.equals("ACK")) {
                        			onGetLimits();
                        			
                        		}
                        		
                        		}
                        		});
                        }
                    }}
                	else {
                    	sendMsgToHandler(NO_CONNECTION, 0, 0);
                    	setLimitsThread.interrupt();}
               }
        });
        setLimitsThread.start();
    } 
    
       
    /**
     * If connected, queries the high limit and then the low limit on one thread, taking the text
     * after "=" as each value. The static fields are updated inside the posted code, before the
     * views. When disconnected it only sends NO_CONNECTION.
     */
    public void onGetLimits() {
        getLimitsThread = new Thread(new Runnable() { 
        	
        	@Override
            public void run()  {
        		 if (WiFi.isConnected())
                 { 
        		
                    String highQueryId = "Q" + QC.get_next_number();
                    
                    String answerheight = transceiver.send_query(highQueryId+","+Transceiver.Q_HEIGHT_LIMIT);
                    int a = answerheight.indexOf(",");
                    // The high-limit reply is split at the first comma and the first "=", whereas
                    // the low-limit reply below uses the last ones; both give the same result when
                    // the reply holds one of each.
                    int b = answerheight.indexOf("=");
                    if (a != -1) {
                        final String payload = answerheight.substring(b + 1, answerheight.length()); 
                            
                            
                            if (answerheight.substring(0, a).startsWith("R") && 
                                    ("Q"+answerheight.substring(0, a).substring(1)).equals(highQueryId) ) {
                            	hh.post (new Runnable() {
                            		@Override
                            		public void run() {
                            			if (!answerheight.equals("")) {                        			                      			
                            				// The static field is written first, so onON's parse
                            				// sees the same value the view shows.
                            				MaxValue = payload;
                                			tvMaxVolue.setText(MaxValue);                               
                            			}
                            			
                            		}
                            		});
                            }
                        }
                                        
                    String lowQueryId = "Q" + QC.get_next_number(); 
                    
                    String answerlow = transceiver.send_query(lowQueryId + "," + Transceiver.Q_LOW_LIMIT);
                    // With lastIndexOf the header is everything before the last comma, so a reply
                    // containing extra commas fails the id check and is ignored.
                    int a1 = answerlow.lastIndexOf(",");
                    int b1 = answerlow.lastIndexOf("=");
                    if (a1 != -1) {
                        final String payload = answerlow.substring(b1 + 1, answerlow.length()); 
                           
                            if (answerlow.substring(0, a1).startsWith("R") && 
                                    ("Q"+answerlow.substring(0, a1).substring(1)).equals(lowQueryId) ) {
                            	hh.post (new Runnable() {
                            		@Override
                            		public void run() {
                            			if (!answerlow.equals("")) {
                        			MinValue = payload;
                        			tvMinVolue.setText(MinValue);
                        }}
                        		});
            }
        }	 
                // Only sets the interrupt flag; the thread ends anyway when run returns.
                getLimitsThread.interrupt(); 
        		 }
        		 else {
     	    		sendMsgToHandler(NO_CONNECTION, 0, 0);}
        		}                   
        });
        getLimitsThread.start();
    }
    
    
        
/**
 * Reads the checkbox state after the click: checked sends Q_RELAY_AON and unchecked sends
 * Q_RELAY_AOFF, each on its own thread. An acknowledged reply changes no view here; the next
 * status poll redraws the controls.
 */
public void onAUTO(View v) {
		
		boolean auto = cbAUTO.isChecked();
		
	    if (auto) {
	   
	    	autoOnThread = new Thread(new Runnable() { 
	        	
	        	@Override
	            public void run()  {
	        		try {
	                String queryId = "Q" + QC.get_next_number();
	                String answerSetOn = transceiver.send_query(queryId+","+Transceiver.Q_RELAY_AON); 
	                int a = answerSetOn.lastIndexOf(",");
	                if (a != -1) {
	                    // The payload is the text after the last comma, and it is expected to be
	                    // "ACK".
	                    final String payload = answerSetOn.substring(a + 1, answerSetOn.length());
	                
	                    if (answerSetOn.substring(0, a).startsWith("R") && 
	                            ("Q"+answerSetOn.substring(0, a).substring(1)).equals(queryId) ) {
	                    	if (payload.equals("ACK")) {
	                    	hh.post (new Runnable() {
	                    		@Override
	                    		public void run() {
	                    	    }
	                    	
	                    		});
	                            }
	                          }
	                } 
	        		}catch (Exception e) {
	            	    e.printStackTrace(); 
	        }  
	        		autoOnThread.interrupt();}
	               
	    	});
	    	autoOnThread.start();	   	   
	    	         }
	    else {
	    
	    	autoOffThread = new Thread(new Runnable() { 
	        	
	        	@Override
	            public void run() {
	    	          
	    	    // A disconnect only sends the message; the query below is still attempted.
	    	    if (!WiFi.isConnected()) {

	    			sendMsgToHandler(NO_CONNECTION, 0, 0);
	    			}

	    		try {
	    		String queryId = "Q" + QC.get_next_number();
	    		String answerSetOff = transceiver.send_query(queryId+","+Transceiver.Q_RELAY_AOFF);
	    		int a = answerSetOff.lastIndexOf(",");
	    		if (a != -1) {
	    		final String payload = answerSetOff.substring(a + 1, answerSetOff.length());
	    	                  
	    			if (answerSetOff.substring(0, a).startsWith("R") && 
	    				("Q"+answerSetOff.substring(0, a).substring(1)).equals(queryId) ) {
                if (payload.equals("ACK")) {
	    	}
	       }
	     }}catch (Exception e) {
	 	    e.printStackTrace();
	}   	        		   
	        	autoOffThread.interrupt();}
	               
	    	});
	    	autoOffThread.start();
	    }   	    
	}
    
            
    /**
     * Sends Q_RELAY_OFF on a new thread. On a matching "ACK" it switches the indicator to icon2
     * and the red-style off button without waiting for the next poll. The try covers only creating
     * and starting the thread.
     */
    public void onOFF(View v)
	{
		try {
       	new Thread(new Runnable() {
		    
			
			public void run() {
				
                String queryId = "Q" + QC.get_next_number();
                String answerSetOff = transceiver.send_query(queryId+","+Transceiver.Q_RELAY_OFF);
                int a = answerSetOff.lastIndexOf(",");
                if (a != -1) {
                	   
                    final String payload = answerSetOff.substring(a + 1, answerSetOff.length());
        
                    if (answerSetOff.substring(0, a).startsWith("R") && 
                            ("Q"+answerSetOff.substring(0, a).substring(1)).equals(queryId) ) {
                    	hh.post (new Runnable() { 
                    		@Override
                    		public void run() {
                    	if (payload.equals("ACK")) {
                    		
                    		Diod.setBackgroundResource(R.drawable.icon2);
                    		btnON.setBackgroundResource(R.drawable.btn_bg_color_selector);	
                			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector_gred);
                    		
                    	} } 
                    		});	
                          }}
        }
		
	}).start();
		} catch (Exception e) {
        	Toast.makeText(MainPowerSocketActivity.this, "Установите связь с утройством", Toast.LENGTH_SHORT).show();
        } 
}

    /**
     * Parses both limits and the voltage first. A non-numeric value, such as "" before the limits
     * arrive, throws NumberFormatException and ends in the toast below.
     */
    public void onON(View v)
    { try {
    	int min= Integer.parseInt(MinValue);
    	int max= Integer.parseInt(MaxValue);
    	int volt= Integer.parseInt(Voltage);
    
    		// Switches on directly when volt >= min and either volt <= max or the relay is not
    		// reported "RELAY=OFF". For example, with min 180 and max 250: 231 switches on; 260
    		// while "RELAY=OFF" asks first; 170 always asks.
    		if ((volt>=min) && (volt<=max || !statusRELAY.equals("RELAY=OFF"))) { 
    			
    new Thread(new Runnable() {
     
    	public void run() {
	
    		String queryId = "Q" + QC.get_next_number();
    		String answerSetON = transceiver.send_query(queryId+","+Transceiver.Q_RELAY_ON);
    		int a = answerSetON.lastIndexOf(",");
                
    		if (a != -1) {
                    final String payload = answerSetON.substring(a + 1, answerSetON.length());
               
                    if (answerSetON.substring(0, a).startsWith("R") && 
                            ("Q"+answerSetON.substring(0, a).substring(1)).equals(queryId) ) {
                    	hh.post (new Runnable() { 
                    		@Override
                    		public void run() {
                    			if (payload.equals("ACK")) {
                    				Diod.setBackgroundResource(R.drawable.icon);
    	                    		btnON.setBackgroundResource(R.drawable.btn_bg_color_selector_green);	
    	                			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector);
                    	
                    			}
                    			
                    	} });	
                      }}
                    
        
		}
		
	}).start();
			}
    		else {
    			// A non-cancellable confirmation dialog. "Да" sends Q_RELAY_ON only when the last
    			// status is exactly "RELAY=OFF", and does nothing in the auto modes or any other
    			// status. Both buttons close the dialog.
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setCancelable(false);
        		builder.setMessage("Напряжение находится вне рабочего диапазона? Продолжать?");
        		builder.setTitle("ВНИМАНИЕ!!!");
        		builder.setPositiveButton("Да",
        		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
           		
        			// Putting the literal first keeps these comparisons working while statusRELAY
        			// is still null.
        			if ("RELAY=AUTO,ON".equals(statusRELAY) || "RELAY=AUTO,OFF".equals(statusRELAY) ) {
        				
        			} else {
        				if ("RELAY=OFF".equals(statusRELAY)) { 
        		
        		new Thread(new Runnable() {
         
        	public void run() {
    	
        		String queryId = "Q" + QC.get_next_number();
        		String answerSetON = transceiver.send_query(queryId+","+Transceiver.Q_RELAY_ON);
        		int a = answerSetON.lastIndexOf(",");
                    
        		if (a != -1) {
                        final String payload = answerSetON.substring(a + 1, answerSetON.length());
                   
                        if (answerSetON.substring(0, a).startsWith("R") && 
                                ("Q"+answerSetON.substring(0, a).substring(1)).equals(queryId) ) {
                        	hh.post (new Runnable() { 
                        		@Override
                        		public void run() {
                        			if (payload.equals("ACK")) {
                        				Diod.setBackgroundResource(R.drawable.icon);
        	                    		btnON.setBackgroundResource(R.drawable.btn_bg_color_selector_green);	
        	                			btnOFF.setBackgroundResource(R.drawable.btn_bg_color_selector);
                        	
                        			}
                        			
                        	} });	
                          }}
                        
            
    		}
    		
    	}).start();
    	    } 
        			}
        			dialog.cancel();
        		}});
        		builder.setNegativeButton("Отмена",
        		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
               
        			dialog.cancel();
        		}
        		});
        		AlertDialog alert = builder.create();
        		alert.show(); } 
    	
		}
    catch (Exception e) {
    	Toast.makeText(MainPowerSocketActivity.this, "Установите связь с утройством", Toast.LENGTH_SHORT).show();
    } }
    
 
        
	/**
	 * Stops the watchdog and polling, closes the transceiver socket, unregisters WiFi and drops
	 * both references; none of this activity's lifecycle methods call it.
	 */
	public void destroy(){
        wifiWatchDog_stop();
        PingThread.interrupt();
        transceiver.kill_socket();
        transceiver = null;
        wifi.unregister();
        wifi = null;
    }
    
	/**
	 * Must run on a thread with a Looper; within this class it is reached only through
	 * RefreshHandler on the UI thread.
	 */
	private void showToast(String message) {
		
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();		
	}
	
	public String getId() {
		return id;
	}
	
    @Override
	public void onBackPressed() {
    	// Kills this app's own process, which ends the polling and watchdog threads along with
    	// everything else.
    	int pid = android.os.Process.myPid();
    	android.os.Process.killProcess(pid);
      super.finish();
    }
	
	
}
