/*
 * Holds the app's device settings in one shared object: SSID, MAC, numeric ID, watering mode and
 * state, each read and written through synchronized getters and setters. Every field is static, so
 * every caller of getInstance sees the same values. The first call sets SSID and MAC to empty
 * strings and ID to -1, while watering mode and state start at 0.
 */
package ru.fenbenex.aquaskat;

public class Device {
	private static Device DeviceInstance;	
	public static final String mAppVer = "1.00";		
	private static String mDeviceSSID;
	private static String mDeviceMAC;
	private static long mDeviceID;
	private static int mWateringMode;
	private static int mState;


	static public Device getInstance() {

		if (DeviceInstance == null) {    		
			DeviceInstance = new Device();	    	
			mDeviceSSID = "";
			mDeviceMAC = "";	    	
			mDeviceID = -1;
		}

		return DeviceInstance;
	}
	
	synchronized public String getDeviceSSID(){
		return mDeviceSSID;
	}
	synchronized public void setDeviceSSID(String SSID){
		mDeviceSSID = SSID;
	}
	synchronized public String getDeviceMAC(){
		return mDeviceMAC;
	}	
	synchronized public void  setDeviceMAC(String MAC){
		mDeviceMAC = MAC;
	}

    synchronized public int getState() {
    	return mState;
    }
    
    synchronized public void setState(int value){
    	mState = value;
    }
	
	synchronized public int getWateringMode(){
		return mWateringMode;
	}
	synchronized public void setWateringMode(int mode){
		mWateringMode = mode;
	}
	
	synchronized public String getApplicationVersion(){
		return mAppVer;
	}
	synchronized public void setDeviceID(long deviceid){
		mDeviceID = deviceid;
	}
	synchronized public long getDeviceID(){
		return mDeviceID;
	}	
}
