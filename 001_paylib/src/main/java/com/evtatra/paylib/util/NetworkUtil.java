/*
 * Stateless static helpers: the device's IPv4 address, a Wi-Fi check, an MD5 hex digest and
 * escaping text for a JSON string value, callable in any order.
 */
package com.evtatra.paylib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class NetworkUtil {
    /**
     * 本机第一个非回环的IPv4地址
     */
    public static String getLocalIp() {
        // Returns the first match in the order the interfaces and their addresses are listed; null
        // when only loopback or IPv6 addresses exist or the lookup throws.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.error("getLocalIp", "获取本地ip出错：" + e.toString());
        }
        return null;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not Wi-Fi.
        NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
        return null != info && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 签名：UTF-8字节的MD5，32位小写十六进制
     */
    public static String digest(String content) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Java formats a byte with %x as its unsigned value, so -1 gives ff and 10 gives
                // 0a; the 16 hash bytes always make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 转义字符串，以便拼入 JSON 字符串值中
     */
    public static String escapeJson(String value) {
        String quoted = JSONObject.quote(value);
        // quote wraps the escaped text in double quotes; dropping the first and last character
        // keeps only the escaped body, so a quote mark comes back as backslash-quote.
        return quoted.substring(1, quoted.length() - 1);
    }
}
