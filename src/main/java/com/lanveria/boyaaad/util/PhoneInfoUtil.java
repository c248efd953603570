package com.lanveria.boyaaad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息, sent as "device" with every request
 */
public class PhoneInfoUtil {

	/**
	 * JSON text: imei (the IMEI, else the ANDROID_ID), android_id, model, manufacturer,
	 * os_version, language, network_type ("WIFI", "MOBILE"...), ip, screen_width and
	 * screen_height (pixels). A value the device will not give is left out.
	 */
	public static String getInfoAboutDevice(Context context) {
		JSONObject device = new JSONObject();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String imei = getImei(context);
		if (imei == null || imei.equals("")) {
			imei = androidId;
		}
		String ip = getWifiIpAdress(context);
		if (ip.equals("")) {
			ip = get3GIpAddress();
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		try {
			// putOpt skips null values
			device.putOpt("imei", imei);
			device.putOpt("android_id", androidId);
			device.putOpt("model", Build.MODEL);
			device.putOpt("manufacturer", Build.MANUFACTURER);
			device.putOpt("os_version", Build.VERSION.RELEASE);
			device.putOpt("language", getLanguagePhone(context));
			device.putOpt("network_type", getNetworkType(context));
			device.put("ip", ip);
			device.put("screen_width", dm.widthPixels);
			device.put("screen_height", dm.heightPixels);
		} catch (JSONException e) {
			// only thrown for a null key or a non-finite number, neither of which is put here
		}
		return device.toString();
	}

	// null without the READ_PHONE_STATE permission or a phone
	private static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	// the active network's type name, null when offline or without ACCESS_NETWORK_STATE
	private static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info == null ? null : info.getTypeName();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The Wi-Fi IPv4 address, e.g. "192.168.1.5", or "" when Wi-Fi has none.
	 */
	public static String getWifiIpAdress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return "";
		}
		WifiInfo info;
		try {
			info = wm.getConnectionInfo();
		} catch (SecurityException e) {
			return "";
		}
		if (info == null || info.getIpAddress() == 0) {
			return "";
		}
		// the int holds the address lowest byte first
		int ip = info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	/**
	 * The first non-loopback IPv4 address of the network interfaces, or "".
	 */
	public static String get3GIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to read
		}
		return "";
	}

	/**
	 * The language of the current locale, e.g. "en".
	 */
	public static String getLanguagePhone(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}
}
