/*
 * Reads the device's WiFi address from the system WifiManager and turns it into an InetAddress.
 * getLocalAddress unpacks the int into four bytes, lowest byte first. useReceiverMode treats an
 * address of 0 as having none. Both query the service on every call, so they reflect the
 * connection at that moment.
 */
package it.zab.bert.witransfer.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 
 * Informazioni sulla connessione WiFi del dispositivo
 * 
 */
public class NetworkBase {

	protected Context context;

	public NetworkBase (Context context) {
		this.context = context;
	}

	/**
	 * L'indirizzo che il WiFi ha assegnato al dispositivo (little endian, come lo da' WifiInfo)
	 */
	private int wifiIpAddress () {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getIpAddress();
	}

	/**
	 * 
	 * Restituisce l'indirizzo WiFi del dispositivo, mai null:
	 * senza indirizzo e' 0.0.0.0
	 * 
	 */
	public InetAddress getLocalAddress () {
		int ip = wifiIpAddress();
		byte[] quads = new byte[4];
		// Byte k comes from bits 8k to 8k+7, so the lowest byte becomes the first octet. For
		// example, the int 0x0101A8C0 gives C0, A8, 01, 01, which is 192.168.1.1.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((ip >> k * 8) & 0xFF);
		try {
			return InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			// quattro byte sono sempre un indirizzo valido
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 
	 * true se il WiFi non da' al dispositivo un indirizzo da client
	 * (ad esempio quando e' lui stesso l'hotspot): allora si risponde
	 * alle richieste invece di trasmettere in broadcast
	 * 
	 */
	public boolean useReceiverMode () {
		return wifiIpAddress() == 0;
	}
}
