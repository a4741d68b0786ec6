package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network addresses of this machine.
 */
public class NetworkInfo {

	private NetworkInfo() {
	}

	/**
	 * @return the addresses of the machine's network interfaces that are up, loopback ones last
	 */
	public static List<InetAddress> localAddresses() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		List<InetAddress> loopback = new ArrayList<InetAddress>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					(a.isLoopbackAddress() ? loopback : addresses).add(a);
				}
			}
		} catch (SocketException e) {
			Log.debug(NetworkInfo.class, "Unable to read the network interfaces: " + e.getMessage());
		}
		addresses.addAll(loopback);
		return addresses;
	}

	/**
	 * @return the hardware address of the first interface that is up and not a loopback one, as
	 *         "00-1A-2B-3C-4D-5E"; "" when there is none
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
			Log.debug(NetworkInfo.class, "Unable to read the network interfaces: " + e.getMessage());
		}
		return "";
	}
}
