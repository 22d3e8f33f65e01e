package com.lorrolia.djmakebundemremixviral;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether it may reach a network.
 */
public final class ConnectivityChecker
{
	private ConnectivityChecker()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline()
	{
		// An interface being up says nothing about reaching any host. A SocketException counts as
		// offline.
		try
		{
			// This can be null when the device has no interfaces, hence the null check.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();

				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}

		return false;
	}
}
