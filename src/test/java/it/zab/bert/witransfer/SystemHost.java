/*
 * Stands in for Android's service handling in the Robolectric tests and the start command.
 * Services live in one map by class, so service, bindable and deliver all reach the same instance,
 * and deliver drains Robolectric's list of started intents into onStartCommand. wifi fakes a
 * loopback network with free ports. visiblePhone adds separate ServizioBroadcast instances as
 * other devices, and stopBroadcasts turns them and this device's instance off at the end. waitFor
 * combines these by idling the main looper and delivering intents in a loop until the test's
 * condition holds.
 */
package it.zab.bert.witransfer;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.zab.bert.witransfer.servizi.ServizioBroadcast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system that Robolectric leaves out: each service has one instance, made on
 * first use; a bind gets the binder of that instance's onBind; the intents that the app starts are
 * handed to onStartCommand of the same instance. Robolectric lists binds among the started intents,
 * so a bind reaches onStartCommand too, with the extras of the bind intent.
 */
public class SystemHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, which keeps one instance per service.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The other phones are kept only so that stopBroadcasts can reach them.
	 */
	private final List<ServizioBroadcast> phones = new ArrayList<>();

	/**
	 * The phone's external storage is the given folder, the user has granted the storage permission
	 * that the screens ask for, and the screens' binds of ServizioBroadcast reach its instance.
	 */
	public SystemHost(File storage) {
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registered at once, so a bind that a screen makes while it is created already finds the
		// binder.
		bindable(ServizioBroadcast.class);
	}

	/** The running instance of a service, created on first use. */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create runs onCreate once; later calls return the same instance.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Binds of this service get the binder that its onBind returns for the given intent. */
	public <T extends Service> T bindable(Class<T> type, Intent intent) {
		T service = service(type);
		// onBind runs only here, so every later matching bind gets this same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	public <T extends Service> T bindable(Class<T> type) {
		return bindable(type, new Intent(app, type));
	}

	/** Hands every intent started so far to its service. */
	public void deliver() {
		Intent intent;
		// Each intent is taken off the list as it is returned, so the loop ends on an empty list,
		// and intents started inside onStartCommand are delivered in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Flags and start id are both 0 for every delivery.
				service(type).onStartCommand(intent, 0, 0);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * WiFi gives the device the given address with netmask 255.0.0.0 and DHCP address 127.0.0.1, so the
	 * broadcast address is 127.255.255.255; the app's port settings get free ports. A client address
	 * other than 127.0.0.1 keeps UdpReceiver from taking the packets of this machine as its own.
	 */
	public void wifi(String clientAddress) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(clientAddress));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// The address is stored with its low byte first: 0x7f, which is 127, is the first octet.
		dhcp.ipAddress = 0x0100007f;
		// Only the first octet is masked, so the mask reads as 255.0.0.0.
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		int tcp, udp;
		// Port 0 lets the system pick a free port; both sockets are closed at the end of the try,
		// so the app can take those ports.
		try (ServerSocket socket = new ServerSocket(0); DatagramSocket datagrams = new DatagramSocket(0)) {
			tcp = socket.getLocalPort();
			udp = datagrams.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("TCP_KEY_PORT", "" + tcp).putString("UDP_KEY_PORT", "" + udp).commit();
	}

	/**
	 * Another phone with this app on the same WiFi, made visible from its own file screen: it
	 * announces itself every second and takes transfers on the TCP port.
	 */
	public ServizioBroadcast visiblePhone(ActivityFileManagerInvio itsScreen) {
		// A separate instance kept outside the services map, so it shares no state with this
		// device's ServizioBroadcast.
		ServizioBroadcast phone = Robolectric.buildService(ServizioBroadcast.class).create().get();
		phone.setFileManager(itsScreen);
		// Command 0 makes the phone visible.
		phone.onStartCommand(new Intent(app, ServizioBroadcast.class).putExtra("servizio", 0), 0, 0);
		phones.add(phone);
		return phone;
	}

	/** Turns off the other phones and this one's visibility and search (commands 1 and 3). */
	public void stopBroadcasts() {
		Intent stop = new Intent(app, ServizioBroadcast.class).putExtra("servizio", 1);
		for (ServizioBroadcast phone : phones) phone.onStartCommand(stop, 0, 0);
		service(ServizioBroadcast.class).onStartCommand(stop, 0, 0);
		// putExtra changes the same intent, so this call sends command 3, which hides the phone,
		// only after the command-1 stops above have gone out.
		service(ServizioBroadcast.class).onStartCommand(stop.putExtra("servizio", 3), 0, 0);
	}

	/** Runs the main looper and delivers started intents until the condition holds (20 s at most). */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			deliver();
			// The condition is checked before the deadline, so a round that meets it passes even
			// when it runs past the 20 s.
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
