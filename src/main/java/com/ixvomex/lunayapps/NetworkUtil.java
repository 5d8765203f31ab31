package com.ixvomex.lunayapps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether this machine has a network interface that is up.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/** True when any network interface, the loopback one included, is up. */
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}
}
