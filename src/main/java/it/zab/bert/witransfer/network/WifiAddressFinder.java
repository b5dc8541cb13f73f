/*
 * Picks the device's WiFi IPv4 address. It scans every network interface whose name contains
 * "wlan" and keeps its non-loopback IPv4 addresses, then drops all-zero ones. The first survivor,
 * in the order the platform lists interfaces and addresses, is returned, or null when none is
 * left. hasAddress runs the same full scan on every call.
 */
package it.zab.bert.witransfer.network;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * 
 * Trova l'indirizzo assegnato al client WiFi (su Android i nomi delle interfacce
 * assegnate alle connessioni WiFi sono del tipo wlan0, wlan1, wlan2,  ...)
 * 
 */
public class WifiAddressFinder extends NetworkBase {
	
	public WifiAddressFinder (Context context) {
		super(context);
	}
	
	/**
	 * Returns true for an empty array as well, since no byte can differ from 0.
	 */
	private boolean isAllZeros (byte[] data) {
		for (byte b : data)
			if (b != 0)
				return false;
		return true;
	}
	
	public boolean hasAddress () {
		return findWlanAddress () != null;
	}
	
	
	/**
	 * 
	 * Trova l'indirizzo assegnato all'interfaccia WiFi
	 * Gli indirizzi tutti a 0 sono da scartare.
	 * Lascia quindi nell'elenco candidati quelli assegnati
	 *  (tipicamente è uno solo)
	 * 
	 */
	public InetAddress findWlanAddress () {
		
		InetAddress address = null;
		
		// Iteriamo sulle interfacce di rete
		Enumeration<NetworkInterface> enumNetworkInterfaces;
		LinkedList<InetAddress> candidates = new LinkedList<InetAddress> ();
		try {
				enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
				// Matching is by substring, so any interface name containing "wlan" qualifies, not
				// only names that start with it.
				while(enumNetworkInterfaces.hasMoreElements())
				{
					// estraiamo l'interfaccia
					NetworkInterface ni = enumNetworkInterfaces.nextElement();
					
					// Contiene il nome wlan?
					if (ni.getName().contains("wlan"))
					{
						// estraiamo l'indirizzo
						Enumeration<InetAddress> enumAddresses =
								ni.getInetAddresses();
						// ogni indirizzo dell'interfaccia: quello IPv4 può seguire uno IPv6
						while (enumAddresses.hasMoreElements()) {
							address = enumAddresses.nextElement();
							
							// aggiungiamo il candidato se è IPv4 e non è un loopback
							if (address instanceof Inet4Address && !address.isLoopbackAddress() )
								candidates.add(address);
							
						}
						
					}
	
				}
		} catch (SocketException e) {
			// Anche se fallisce l'iterazione sulle interfacce
			// l'indirizzo trovato (eventuale) lo restituiamo lo stesso
			e.printStackTrace();
		}
		
		// Eliminiamo gli indirizzi falsi
		for (int i = 0; i < candidates.size(); i++)
		{
			// Removing at i and stepping i back re-examines the element that slid into that slot,
			// so two zero addresses in a row are both dropped.
			if (isAllZeros(candidates.get(i).getAddress()))
				candidates.remove(i--);
		}
		
		// element() returns the head without removing it; the isEmpty check first avoids its
		// NoSuchElementException.
		return candidates.isEmpty() ? null : candidates.element();
	}
}
