/*
 * Gathers network details on Android: the Wi-Fi address and gateway from WifiManager, the first
 * non-loopback IPv4 address over all interfaces, system properties read through the getprop
 * command, and reachability through the ping command. getWifiIp, getGatewayIp, getSystemProp and
 * getLocalIpByMobile return early with an empty string or null when
 * WelcomeDialogHelper.isNetWarnEnabled() is false. Shell commands run through Runtime.exec; their
 * output is read line by line, and the process is destroyed in a finally block.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtil {

	/**
	 * Throwing here blocks instances even through reflection, since the class has only static
	 * members.
	 */
	private NetworkUtil() {
		throw new AssertionError();
	}

	@SuppressLint("DefaultLocale")
	public static String getWifiIp(Context context) {
		if(!WelcomeDialogHelper.isNetWarnEnabled()){
			return "";
		}
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = null;
            try {
                wifiInfo = wifiManager.getConnectionInfo();
            } catch (Exception e) {
            	LOG.e(e);
            }
            if (wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();
                String ipStr = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                return ipStr;
            }else {
            	// These text messages come back in place of an address, so callers can't assume a
            	// dotted address.
            	return "wifiInfo not found";
			}
        }else{
        	return "wifiManager not found";
        }
    }
	
	public static boolean isNoNetwork(){
		// A net type of -1 is what counts as having no network.
		return Device.getNetType() == -1;
	}
	
	public static boolean ping(String ip, int count, StringBuffer sb){
		boolean result = false;
		BufferedReader bufferedReader = null;
		// -c sets the number of echo requests, and -w 5 sets a five-second deadline for the whole
		// run.
		String command = "ping -c " + count + " -w 5 " + ip;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			String line = null;
            if (process != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        // All output is read before waitFor, so the child is not left stalled on a full
		        // output pipe; each line is copied into sb when sb is not null.
		        while ((line = bufferedReader.readLine()) != null) {
		            appendLine(sb, line);
		        }
            }else{
            	appendLine(sb, "ping fail:process is null.");
            	return result;
            }
	        // Only exit status zero counts as reachable.
	        int status = process.waitFor();
	        if (status == 0) {
	        	appendLine(sb, "exec cmd success:" + command);
	            result = true;
	        } else {
	        	appendLine(sb, "exec cmd fail.");
	            result = false;
	        }
	        appendLine(sb, "exec finished.");
		} catch (Throwable e) {
			// Any throwable returns the current result, which is still false unless exit status
			// zero was already seen.
			return result;
		} finally{
			if(process != null){
				process.destroy();
			}
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
    private static void appendLine(StringBuffer sb, String line){
    	if(sb != null){
    		sb.append(line + "\n");
    	}
    }
    
	/**
	 * Reads the system property "net." + ty through getprop.
	 */
	public static String getSystemProp(String ty){
		if(!WelcomeDialogHelper.isNetWarnEnabled()){
			return "";
		}
		BufferedReader reader = null;
		Process p = null;
		String item = "";
		try {
			// Output lines are joined with no separator and then trimmed; if reading fails,
			// whatever was read so far is returned.
			p = Runtime.getRuntime().exec("getprop net." + ty);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				item += line;
			}
			reader.close();
			p.waitFor();
		} catch (Throwable e) {
			LOG.e(e);
		}finally{
			if(p != null){
				p.destroy();
			}
			Util.close(reader);
		}
		return item.trim();
	}
	
    /**
     * 获取ip地址
     */
    public static String getLocalIpByMobile(){
    	if(!WelcomeDialogHelper.isNetWarnEnabled()){
    		return null;
    	}
    	try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
			        .getNetworkInterfaces(); en.hasMoreElements();) {
			    NetworkInterface intf = en.nextElement();
			    for (Enumeration<InetAddress> enumIpAddr = intf
			            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
			        InetAddress inetAddress = enumIpAddr.nextElement();
			        // The first non-loopback IPv4 address in enumeration order is returned, and
			        // IPv6 addresses are skipped; null means none was found or enumeration failed.
			        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
			            return inetAddress.getHostAddress().toString();
			        }
			    }
			}
    	} catch (Throwable e) {
    		LOG.e(e);
    	}
		return null;
    }
    
	@SuppressLint("DefaultLocale")
	public static String getGatewayIp(Context context) {
		if(!WelcomeDialogHelper.isNetWarnEnabled()){
			return "";
		}
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
            if (wifiInfo != null) {
                int ip = wifiInfo.gateway;
                // The gateway uses the same low-byte-first order as getWifiIp.
                String ipStr = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                return ipStr;
            }
        }else{
        	return "wifiManager not found";
        }
        // Reached when WifiManager gives no DhcpInfo.
        return "";
    }
}
