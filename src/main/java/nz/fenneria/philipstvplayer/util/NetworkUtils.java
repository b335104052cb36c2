/*
 * Reports the device's network state: it checks connectivity, logs nearby Wi-Fi networks, fills a
 * DeviceData with IP, netmask, DNS, signal and addressing method for either the Wi-Fi or the wired
 * link, and sends XML POST requests with a SOAPAction header. The Wi-Fi paths share the static
 * wifiManager, so init must run before reportWifiNetworks or loadNetworkInfo. loadNetworkInfo
 * follows one branch. Wi-Fi details come from the connection info and the text form of the
 * matching WifiConfiguration. Wired details come from ifconfig output and system properties read
 * through Utils.runLinuxCommand.
 */
package nz.fenneria.philipstvplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.model.DeviceData;

public class NetworkUtils {

    /**
     * Set only by init and null before that, yet every Wi-Fi method here dereferences it.
     */
    private static WifiManager wifiManager;

    public static void init() {
        wifiManager = (WifiManager) Global.CONTEXT.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The device counts as online when an active network reports connected. Every failed check
     * also writes an "Error code 1" slide log, so a caller that polls this logs once per failure.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) Global.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (!isConnected) {
            DSLogger.updateMaxLogsSaved(false);
            DSLogger.addSlideLog(DSLogger.formatFriendlyLogMessage("Error code 1: Network error"));
        }

        return isConnected;
    }

    /**
     * Receives one batch of scan results and logs each network as "n of total - SSID (level/5)".
     * calculateSignalLevel with 5 levels returns 0 to 4, so the strongest signal prints as 4/5.
     */
    private static final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = wifiManager.getScanResults();

                DSLogger.addSlideLog("Outputting wifi networks...");
                for (int i = 0; i < results.size(); i++) {
                    DSLogger.addSlideLog((i + 1) + " of " + results.size() + " - " + results.get(i).SSID + " (" + WifiManager.calculateSignalLevel(results.get(i).level, 5) + "/5)");
                }
                // Unregistering after the first results means each reportWifiNetworks call logs
                // one scan, and a later call can register the same receiver again.
                Global.CONTEXT.unregisterReceiver(this);
            }
        }
    };

    /**
     * The receiver is registered before the scan starts so that results arriving quickly are not
     * missed. The logging happens later, when the broadcast arrives, not within this call.
     */
    public static void reportWifiNetworks() {
        Global.CONTEXT.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            DSLogger.addSlideLog("Failed to start scan wifi networks");
        }
    }

    /**
     * Fills deviceData for whichever link is active. When Wi-Fi reports connected, only the Wi-Fi
     * fields are set, from the configured network whose id matches the current connection.
     * Otherwise, if isNetworkAvailable finds any connected network, that network is taken to be
     * the wired link and the Ethernet fields are loaded. The wired state starts as DISCONNECTED
     * and changes only on that second path.
     */
    public static void loadNetworkInfo(DeviceData deviceData) throws Throwable {
        ConnectivityManager cm = (ConnectivityManager) Global.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        deviceData.deviceInfo_wiredState = "DISCONNECTED";
        if (wifiInfo != null)
            deviceData.deviceInfo_wifiState = wifiInfo.getState().name();
        if (wifiInfo != null && wifiInfo.isConnected()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                    if (conf.networkId == info.getNetworkId()) {
                        deviceData.deviceInfo_wifiIpAddress = intToIp(info.getIpAddress());
                        deviceData.deviceInfo_wifiSignalStrength = WifiManager.calculateSignalLevel(info.getRssi(), 5) + "/5";
                        // Appends to the state name set above, giving for example "CONNECTED -
                        // <ssid> strength is 3/5".
                        deviceData.deviceInfo_wifiState += " - " + info.getSSID() + " strength is " + deviceData.deviceInfo_wifiSignalStrength;
                        loadWifiNetworkInfo(conf.toString(), deviceData);
                        break;
                    }
                }
            }
        } else {
            if (NetworkUtils.isNetworkAvailable()) {
                deviceData.deviceInfo_wiredState = "CONNECTED";
                loadEthernetInfo(deviceData);
            }
        }

    }

    /**
     * Derives the wired settings from the text of "ifconfig eth0": the first "ip a.b.c.d" and
     * "mask a.b.c.d" tokens give the address and netmask, and net.dns1/net.dns2 give the DNS
     * servers. The method is reported as dhcp only when the address, DNS 1 and DNS 2 all equal the
     * dhcp.eth0 properties. Any mismatch, or a missing address, gives static.
     */
    private static void loadEthernetInfo(DeviceData deviceData) throws Throwable {
        String ipconfig = Utils.runLinuxCommand("ifconfig eth0");
        Pattern pattern = Pattern.compile("ip ([0-9\\.]+)");
        Matcher matcher = pattern.matcher(ipconfig);
        if (matcher.find()) {
            deviceData.deviceInfo_wiredIpAddress = matcher.group(1);
        }

        pattern = Pattern.compile("mask ([0-9\\.]+)");
        matcher = pattern.matcher(ipconfig);
        if (matcher.find()) {
            deviceData.deviceInfo_wiredNetmask = matcher.group(1);
        }

        // runLinuxCommand returns an empty string rather than null when getprop prints nothing, so
        // both DNS fields are non-null after these calls.
        deviceData.deviceInfo_wiredDns1 = Utils.runLinuxCommand("getprop net.dns1");
        deviceData.deviceInfo_wiredDns2 = Utils.runLinuxCommand("getprop net.dns2");

        String dhcpIpAddress = Utils.runLinuxCommand("getprop dhcp.eth0.ipaddress");
        String dhcpDns1 = Utils.runLinuxCommand("getprop dhcp.eth0.dns1");
        String dhcpDns2 = Utils.runLinuxCommand("getprop dhcp.eth0.dns2");

        if (deviceData.deviceInfo_wiredIpAddress != null && Utils.areStringsEqual(deviceData.deviceInfo_wiredIpAddress, dhcpIpAddress) &&
                deviceData.deviceInfo_wiredDns1 != null && Utils.areStringsEqual(deviceData.deviceInfo_wiredDns1, dhcpDns1) &&
                deviceData.deviceInfo_wiredDns2 != null && Utils.areStringsEqual(deviceData.deviceInfo_wiredDns2, dhcpDns2)) {
            deviceData.deviceInfo_wiredMethod = "dhcp";
        } else {
            deviceData.deviceInfo_wiredMethod = "static";
        }
    }

    /**
     * Reads the int as a little-endian address, low byte first; for example 0x0100A8C0 gives
     * 192.168.0.1. Each & 0xFF keeps the byte in 0 to 255 even when >> spreads the sign bit of a
     * negative value.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ((i >> 24) & 0xFF);
    }

    /**
     * Builds a mask with the top networkPrefixLength bits set; for example 24 gives 0xFFFFFF00.
     */
    private static int prefixLengthToNetmaskInt(int networkPrefixLength) {
        return 0xffffffff << (32 - networkPrefixLength);
    }

    /**
     * Parses the text form of a WifiConfiguration. The "IP assignment:" entry gives static, dhcp
     * or none. The prefix after the first LinkAddresses address becomes a dotted netmask. The
     * first two DnsAddresses entries become DNS 1 and DNS 2. A field whose pattern is absent keeps
     * its previous value.
     */
    private static void loadWifiNetworkInfo(String conf, DeviceData deviceData) {
        if (conf.contains("IP assignment: STATIC")) {
            deviceData.deviceInfo_wifiMethod = "static";
        } else if (conf.contains("IP assignment: DHCP")) {
            deviceData.deviceInfo_wifiMethod = "dhcp";
        } else {
            deviceData.deviceInfo_wifiMethod = "none";
        }

        Pattern pattern = Pattern.compile("LinkAddresses\\: \\[[0-9\\.]+\\/([0-9]{1,2})");
        Matcher matcher = pattern.matcher(conf);
        if (matcher.find()) {
            int netmask = prefixLengthToNetmaskInt(Integer.valueOf(matcher.group(1)));
            // intToIp prints the low byte first, so the mask's high byte is moved there.
            deviceData.deviceInfo_wifiNetmask = intToIp(Integer.reverseBytes(netmask));
        }

        pattern = Pattern.compile("DnsAddresses\\: \\[([0-9\\.,]+)\\]");
        matcher = pattern.matcher(conf);
        if (matcher.find()) {
            String dns = matcher.group(1);
            String[] dnss = dns.split(",");
            if (dnss.length > 0) {
                deviceData.deviceInfo_wifiDns1 = dnss[0];
            }
            if (dnss.length > 1) {
                deviceData.deviceInfo_wifiDns2 = dnss[1];
            }
        }
    }

    /**
     * Sends postData as a UTF-8 XML body with the given SOAPAction header and returns the response
     * body. Any 2xx or 3xx status counts as success. Other statuses raise an exception that
     * carries the error body and the posted data. Connecting waits up to 10 s and reading up to 15
     * s.
     */
    public static String postDataAndReturnXml(String strUrl, String postData, String actionHeader) throws Throwable {
        String response;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000); //Timeout in milliseconds
            connection.setReadTimeout(15000); //Timeout in milliseconds

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", actionHeader);
            // The length is counted in UTF-8 bytes rather than characters, so non-ASCII text still
            // matches the body the writer sends.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes(StandardCharsets.UTF_8).length));

            // write request
            writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(postData);
            writer.flush();

            // read response
            int responseCode = connection.getResponseCode();
            // For failing statuses the body is on the error stream. That stream can be null, hence
            // the empty replacement below, which lets reading continue.
            InputStream content = (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getInputStream() : connection.getErrorStream();
            if (content == null)
                content = new ByteArrayInputStream(new byte[0]);
            reader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));

            StringBuilder sbResponse = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply comes back joined into one line.
            while ((line = reader.readLine()) != null) {
                sbResponse.append(line);
            }

            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                response = sbResponse.toString();
            } else {
                throw new Exception("Failed to make post request to URL '" + strUrl + "': " + sbResponse.toString() + ". Post data: " + postData);
            }
        } finally {
            // Each close has its own try, so a failure in one still lets the others run and never
            // replaces an exception thrown by the request.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Throwable ignore) {
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignore) {
            }

            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable ignore) {
            }
        }
        // Reached only on success, since every other path throws.
        return response;
    }
}
