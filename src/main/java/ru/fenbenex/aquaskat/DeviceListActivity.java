/*
 * Shows nearby Wi-Fi networks in a list and remembers the one the user taps. onResume starts a
 * background thread that does the same steps once a second: it turns Wi-Fi on if needed, asks the
 * WiFi helper for a scan and posts updateDeviceList to the UI thread through the handler. That
 * runnable rebuilds the list adapter from the latest scan results and the last-connected SSID.
 * onPause interrupts the thread. A tap takes the SSID text from the tapped row and stores it in
 * the WiFi helper and in shared preferences.
 */
package ru.fenbenex.aquaskat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class DeviceListActivity extends FragmentActivity { 
	/**
	 * Runs on the UI thread via h. A null scan list leaves the current adapter in place. A fresh
	 * adapter is built each time so that it carries the current connected SSID for highlighting.
	 */
	Runnable updateDeviceList = new Runnable() {
        @Override
        public void run() {
            List<ScanResult> wifiScanList = wifi.getScanDevices();
            String connectedDevice = wifi.getLastConnected();
            
			if (wifiScanList != null)
				lv.setAdapter(new DeviceListAdapter(getApplicationContext(), wifiScanList, connectedDevice));
            
        }
    };
	
    private Handler h;
    private WiFi wifi;
    private Toast toast;
    public ListView lv;
    
    private Thread DeviceScanThread;
    private Runnable DeviceScan;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created on the UI thread, so runnables that the scan thread posts to it run there and
        // may touch lv.
        h = new Handler();
        

		setContentView(R.layout.activity_device_list);
	    wifi = WiFi.getInstance(DeviceListActivity.this);    
	    
    	lv = (ListView) findViewById(R.id.lvDevices);
    	    	        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
            public void onItemClick(AdapterView<?> parent, View view, 
                int position, long idd) {

        		Toast.makeText(DeviceListActivity.this, "Подключение установлено", Toast.LENGTH_LONG).show();
        		        			        		
            	// The SSID is read back from the row's text view, so it is exactly what getView
            	// wrote from ScanResult.SSID.
            	String LastConnected = 
            			((TextView) view.findViewById(R.id.tvDeviceSSID)).getText().toString();
        		wifi.setLastConnected(LastConnected);
        		saveLastDeviceSSID(LastConnected);
            }
        });  

        // Background scan: rescan every second and refresh the list on the UI thread
        DeviceScan = new Runnable() {
    		@Override
    		public void run() {    			
    			while (!Thread.currentThread().isInterrupted()) {
    				if  (!wifi.isEnabled())
    					wifi.enable();

    				wifi.scan();

    				try { 
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    					// Restoring the interrupt flag lets the while condition see it and end the
    					// loop. One more list update is still posted before the loop ends.
    					Thread.currentThread().interrupt();
    					e.printStackTrace();
    				}		  				
    				h.post(updateDeviceList);
    			}    			
    		}  		        	  	           
    	};    
			
		
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
	@Override
	protected void onPause() {
		// Ends the scan loop when the activity leaves the foreground. onResume starts it again on
		// a new thread.
		DeviceScanThread.interrupt();		
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new Thread is made each time, since a started Thread cannot be started again; the
		// DeviceScan runnable itself is reused.
		DeviceScanThread = new Thread(DeviceScan);
		DeviceScanThread.start();
	}
		/**
		 * Writes the SSID under LAST_DEVICE_SSID in the private SprinklePref file. commit writes
		 * synchronously on the calling thread, which here is the UI thread.
		 */
		private void saveLastDeviceSSID(String ld_ssid){
			SharedPreferences sPref;
		    sPref = getSharedPreferences("SprinklePref", MODE_PRIVATE);		    
		    SharedPreferences.Editor ed = sPref.edit();
		    ed.putString("LAST_DEVICE_SSID", ld_ssid);		    	   
		    ed.commit();
		}
		    
	/**
	 * Adapts one list of scan results to rows. The list is held as passed in, and row positions
	 * double as item IDs.
	 */
	private class DeviceListAdapter extends BaseAdapter{
		Context ctx;
		List<ScanResult> device_list;
		String connSSID;
		
		LayoutInflater lInflater;
		
		DeviceListAdapter(Context context, List<ScanResult> devices, String connectedSSID){
			ctx = context;
			device_list = devices;
			connSSID = connectedSSID;
			
			lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        
			Toast.makeText(DeviceListActivity.this, "Подключение установлено", Toast.LENGTH_LONG);
		}
		@Override
		public int getCount() {
			return device_list.size();
		}

		@Override
		public Object getItem(int position) {
			return device_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
	        if (view == null) {
	          view = lInflater.inflate(R.layout.device_list_item_layout, parent, false);
	        }
	        ScanResult device = getScanResult(position);
	        
	        ((TextView) view.findViewById(R.id.tvDeviceSSID)).setText(device.SSID);
	        ((TextView) view.findViewById(R.id.tvDeviceRSSI)).setText(device.level + "dbm");
	                		    
			// A row whose SSID equals connSSID is drawn green and every other row white. Both
			// branches set the colour because a recycled view keeps the colour from its last use.
			if (device.SSID.equals(connSSID)) {
			    ((TextView) view.findViewById(R.id.tvDeviceSSID)).setTextColor(Color.parseColor("#7FFF00"));
			    ((TextView) view.findViewById(R.id.tvDeviceRSSI)).setTextColor(Color.parseColor("#7FFF00"));
			} else {
				((TextView) view.findViewById(R.id.tvDeviceSSID)).setTextColor(Color.parseColor("#FFFFFFFF"));
				((TextView) view.findViewById(R.id.tvDeviceRSSI)).setTextColor(Color.parseColor("#FFFFFFFF"));
			}
	        
	        return view;
		}
	    ScanResult getScanResult(int position) {
		    return ((ScanResult) getItem(position));
		  }
	}
}
