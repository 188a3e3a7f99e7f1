/*
 * A lazily created singleton wraps the system WifiManager, keeps the latest filtered scan list,
 * and on each scan-results broadcast tries to join the access point named by the last-connected
 * SSID as a WPA-PSK network. getInstance must run first, since it sets the static manager,
 * context, configuration and receiver that every other method and the receiver read.
 * setDeviceFilter, setLastConnected and PASSWORD decide which results are kept and which network
 * and key the receiver joins. scan triggers the broadcast that drives the receiver, and unregister
 * detaches it.
 */
package ru.fenbenex.aquaskat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.List;
import java.util.ListIterator;

public class WiFi {
     private static WifiConfiguration wifiConfig;
     private static WifiInfo wifiInfo;
     private static WiFi WiFiInstance = null;
     private static WifiManager wifiManager;
     private static Context wifiContext;
     private static List<ScanResult> wifiScanList;
     private static WiFiReceiver wifiReceiver;
     private static String DEVICE_FILTER = "";
     static public String PASSWORD = "";
     private static String LastDevice = "";
     private static boolean registered = false;

    /**
     * Only the first call's context is stored and registered with; later calls ignore their
     * argument and return the existing instance.
     */
    public static WiFi getInstance(Context context) {
        if(WiFiInstance==null) {
            WiFiInstance = new WiFi();
            wifiConfig = new WifiConfiguration();
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiContext = context;
            wifiReceiver = new WiFiReceiver();
            context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registered = true;
        }
        return WiFiInstance;
    }

    /**
     * The flag stops a second unregisterReceiver call; getInstance will not register again
     * afterwards because the instance already exists.
     */
    public void unregister(){
        if(registered){
            wifiContext.unregisterReceiver(wifiReceiver);
            registered = false;
        }
    }

    /**
     * An empty filter keeps every scan result, because String.contains("") is always true.
     */
    public synchronized void setDeviceFilter(String device_filter){
        DEVICE_FILTER = device_filter;
    }

    public String getDeviceFilter(){
        return DEVICE_FILTER;
    }

    public void scan(){
        wifiManager.startScan();
    }

    public boolean isEnabled(){
        return wifiManager.isWifiEnabled();
    }

    /**
     * Spins on the calling thread without sleeping, returning only once isWifiEnabled reports
     * true.
     */
    public void enable(){
        wifiManager.setWifiEnabled(true);
        //noinspection StatementWithEmptyBody
        while (!wifiManager.isWifiEnabled()){}
    }

    public WifiInfo getConnectionInfo(){
        return wifiManager.getConnectionInfo();
    }

    /**
     * The reported SSID carries surrounding quotes for named networks, so LastDevice is quoted
     * before comparing; for LastDevice Aqua the test is against "Aqua" with quotes.
     */
    public static boolean isConnected() {
        wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID().equals("\"" + LastDevice + "\"");
    }

    /**
     * Uses the DHCP server address of the current link, formatted as dotted IPv4.
     */
    public String getDeviceIP(){
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return  Formatter.formatIpAddress(dhcp.serverAddress);
    }

    public String getDeviceMac(){
        wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getBSSID();
    }

    /**
     * Also pushes the SSID into the Device singleton so both hold the same name.
     */
    public synchronized void setLastConnected(String lastdev){
        LastDevice = lastdev;
        Device.getInstance().setDeviceSSID(lastdev);
    }

    public synchronized String getLastConnected(){
        return LastDevice;
    }

    /**
     * Stays null until the receiver has handled a first scan broadcast.
     */
    public List<ScanResult> getScanDevices(){
        return wifiScanList;
    }

    /**
     * Field values persist between broadcasts; found is reset on each connection attempt.
     */
    private static class WiFiReceiver extends BroadcastReceiver {
        boolean found = false;
        boolean connected = false;
        String DeviceSSID = "";
        String DeviceBSSID = "";
        SupplicantState supState;
        int ip;
        int count;

        boolean wrong = false;

        @Override
        public void onReceive(Context c, Intent intent) {
                List<ScanResult> scanresults = wifiManager.getScanResults();
                if(scanresults != null){
                    ListIterator<ScanResult> i = scanresults.listIterator();
                    while(i.hasNext()){
                        ScanResult ap = i.next();
                        // Drops, in place, each result whose trimmed SSID does not contain the
                        // filter, so the stored list holds only matching devices.
                        if(!ap.SSID.trim().contains(DEVICE_FILTER)) i.remove();
                    }

                    wifiScanList = scanresults;

                    wifiInfo = wifiManager.getConnectionInfo();
                    DeviceSSID = wifiInfo.getSSID();
                    if (DeviceSSID == null) DeviceSSID = "";
                    // Brings the SSID to the quoted form used in comparisons, e.g. Aqua becomes
                    // "Aqua"; an empty value stays empty.
                    if (!DeviceSSID.isEmpty() && DeviceSSID.charAt(0) != '"') DeviceSSID = "\"" + DeviceSSID + "\"";
                    // A connection attempt runs only when something survived the filter and the
                    // phone is not already on LastDevice.
                    if (!scanresults.isEmpty() && !DeviceSSID.equals("\"" + LastDevice + "\"")) {

                        found = false;
                        for(ScanResult ap: scanresults){
                            // Requires an exact trimmed match; if several access points share the
                            // name, the BSSID of the last one in the list is used.
                            if(ap.SSID.trim().equals(LastDevice)){
                                    found = true;
                                    DeviceBSSID = ap.BSSID;
                            }
                        }

                        if (found) {
                            // The single static configuration is reused for every attempt, so
                            // these fields are overwritten each time.
                            wifiConfig.SSID =  "\"" + LastDevice + "\"";
                            wifiConfig.BSSID = DeviceBSSID;
                            wifiConfig.priority = 1;
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            // Quoting marks the key as an ASCII passphrase rather than a hex key.
                            wifiConfig.preSharedKey = "\"" + PASSWORD + "\"";
                            wifiConfig.status = WifiConfiguration.Status.ENABLED;

                            // addNetwork returns the new network id, or -1 when the system rejects
                            // the configuration.
                            int netId = wifiManager.addNetwork(wifiConfig);

                            // The current link is dropped, the new network is enabled with all
                            // others disabled, then the supplicant is told to reconnect.
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(netId, true);
                            wifiManager.reconnect();

                            // Polls at most five times, 300 ms apart (about 1.5 s), stopping early
                            // once the SSID matches, the supplicant state is COMPLETED and a
                            // non-zero IP is assigned.
                            count = 5;
                            do {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    // An interrupt is only printed; polling continues with the
                                    // next check.
                                    e.printStackTrace();
                                }
                                wifiInfo = wifiManager.getConnectionInfo();
                                DeviceSSID = wifiInfo.getSSID();
                                if (DeviceSSID == null) DeviceSSID = "";
                                if (!DeviceSSID.isEmpty() && DeviceSSID.charAt(0) != '"')
                                    DeviceSSID = "\"" + DeviceSSID + "\"";
                                supState = wifiInfo.getSupplicantState();
                                ip = wifiInfo.getIpAddress();
                                count--;
                            } while (count != 0 && (!DeviceSSID.equals("\"" + LastDevice + "\"") || supState != SupplicantState.COMPLETED || ip == 0));
                        }
                    }
                }
            } // onReceive
    }
}
