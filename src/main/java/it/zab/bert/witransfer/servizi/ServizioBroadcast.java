/*
 * Runs an Android service, both started and bound, that lets devices on the same Wi-Fi find each
 * other and accept incoming transfers. Each command arrives as the "servizio" extra of
 * onStartCommand and sets the sending and receiving flags, which updateMessage turns into a
 * one-letter mode followed by the display name. While sending, a one-second Timer counts down from
 * the configured minutes and keeps a UDP broadcaster or answering listener alive through
 * startSending, while a TcpServer hands each accepted socket to ServizioRicezione. While
 * receiving, UdpReceiver collects peers that announce themselves and fills the bound activity's
 * ListView on the UI thread. The activity hands over its ListView, ProgressDialog and file manager
 * through the setters, and these callbacks use them.
 */
package it.zab.bert.witransfer.servizi;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.zab.bert.witransfer.ActivityFileManagerInvio;
import it.zab.bert.witransfer.io.StreamReceiver;
import it.zab.bert.witransfer.network.WifiAddressFinder;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ServizioBroadcast extends Service {

	private ActivityFileManagerInvio fileManager;

	private WifiAddressFinder networkHelper;
	private SharedPreferences prefs;

	/**
	 * Mode character plus display name, built by updateMessage; UdpSender reads it before every
	 * packet and UdpReceiver sends it as its reply.
	 */
	private String message;
	private Timer timer;

	/**
	 * Seconds left in the current broadcast; the timer thread counts it down while onStartCommand
	 * may reset it through startTimer.
	 */
	private volatile int timeLeft;

	private int tcpPort;
	private int udpPort;
	private TcpServer tcpServer;
	private UdpSender udpSender;
	private UdpReceiver udpReceiver;
	private volatile ServizioRicezione receiverService;
	private ServiceConnection receiverConnection;

	private ProgressDialog progressDialog;

	private ListView listView;

	private SimpleAdapter adapter;

	private WifiManager.MulticastLock multicastLock;
	private volatile boolean timerRunning = false;
	private final IBinder binder = new LocalBinder();
	private volatile boolean receiving = false;
	/**
	 * Public and volatile because the flags are read by the timer, sender and receiver threads as
	 * well as the main thread.
	 */
	public volatile boolean sending = false;

	/**
	 * Posted to the activity's main handler because fileManager belongs to an activity whose views
	 * must be touched on the UI thread.
	 */
	private Runnable updateTimerTask = new Runnable() {

		@Override
		public void run() {
			fileManager.setReceivingState(timerRunning);
		}
	};

	private Runnable setAdapterTask = new Runnable() {

		@Override
		public void run() {
			listView.setAdapter(adapter);
		}
	};

	private Runnable dismissDialogTask = new Runnable() {

		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * A TcpServer whose port could not be bound reports not running, so calling this again builds
	 * a fresh one and retries the bind.
	 */
	private void startTcpServer() {
		if (tcpServer == null || !tcpServer.isRunning()) {
			tcpServer = new TcpServer(tcpPort);
			new Thread(tcpServer).start();
		}
	}

	private void stopTcpServer() {
		if (tcpServer != null && tcpServer.isRunning()) {
			tcpServer.stop();
		}
	}

	/**
	 * The timer != null guard makes repeated calls do nothing. udpSender.stop only clears its
	 * flag, so the stopIfIdle check that follows already sees the sender as stopped and can end
	 * the service when nothing is receiving.
	 */
	private void stopBroadcast() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timerRunning = false;
			if (ActivityFileManagerInvio.mainHandler != null) {
				ActivityFileManagerInvio.mainHandler.post(updateTimerTask);
			}
			sending = false;
			if (udpSender != null) {
				udpSender.stop();
			}
			stopIfIdle();
			stopTcpServer();
			timer = null;
		}
	}

	private void startTimer() {
		// trasformo in secondi
		timeLeft = Integer.parseInt(prefs.getString("TIMER", "3")) * 60;
		if (!timerRunning) {
			timer = new Timer();
			// First tick fires at once. Every tick until the last calls startSending, which returns
			// early while a sender or receiver is already running, so a thread that stopped gets
			// restarted.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (timeLeft > 0)
						timeLeft--;
					if (ActivityFileManagerInvio.mainHandler != null)
						ActivityFileManagerInvio.mainHandler
								.post(updateTimerTask);
					if (timeLeft == 0) {
						sending = false;
						stopBroadcast();
						return;
					}
					startSending();
				}
			}, 0, 1000);
			timerRunning = true;
		}
	}

	/**
	 * In normal mode this keeps a UdpSender broadcasting; in receiver mode it instead keeps a
	 * UdpReceiver listening so this device answers probes rather than announcing itself.
	 */
	private void startSending() {
		Thread sendingThread;
		updateMessage();
		if (!networkHelper.useReceiverMode()) {
			// attiviamo solo il sender
			if (udpSender != null) {
				if (udpSender.isRunning())
					return;
				else {
					udpSender = new UdpSender(udpPort);
					sendingThread = new Thread(udpSender);
				}
			} else {
				udpSender = new UdpSender(udpPort);
				sendingThread = new Thread(udpSender);
			}
		} else {
			// attiviamo l'UdpReceiver
			sending = true;
			if (udpReceiver != null) {
				if (udpReceiver.isRunning())
					return;
				else {
					// Stopping first closes the old socket, so the new receiver can bind the same
					// port.
					udpReceiver.stop();
					udpReceiver = new UdpReceiver(udpPort);
					sendingThread = new Thread(udpReceiver);
				}
			} else {
				udpReceiver = new UdpReceiver(udpPort);
				sendingThread = new Thread(udpReceiver);
			}
		}
		sendingThread.start();
	}

	/**
	 * Ends the service only when neither flag is set and no sender thread is still marked running.
	 */
	private void stopIfIdle() {
		if (!receiving && !sending) {
			if (udpSender == null || !udpSender.isRunning()) {
				stopSelf();
			}
		}
	}

	InetAddress getBroadcastAddress() throws UnknownHostException {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		if (dhcp != null) {
			int broadcast = (dhcp.ipAddress & dhcp.netmask)
					| ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			return InetAddress.getByAddress(quads);
		} else {
			// Without DHCP information the limited broadcast address is used instead.
			return InetAddress.getByName("255.255.255.255");
		}
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setFileManager(ActivityFileManagerInvio manager) {
		this.fileManager = manager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock("it.sic.zab.witransfer");
		// Not reference counted, so the single release in UdpReceiver's finally undoes that pass's
		// acquire and the lock does not pile up across loop passes.
		multicastLock.setReferenceCounted(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both threads watch their running flag, so this ends their loops; the receiver's socket
		// is also closed to unblock a pending receive.
		if (udpSender != null)
			udpSender.stop();
		if (udpReceiver != null)
			udpReceiver.stop();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		if (ActivityFileManagerInvio.mainHandler != null) {
			ActivityFileManagerInvio.mainHandler.post(updateTimerTask);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.tcpPort = Integer.parseInt(prefs.getString(
				"TCP_KEY_PORT", "2181"));
		this.udpPort = Integer.parseInt(prefs.getString(
				"UDP_KEY_PORT", "2182"));

		this.networkHelper = new WifiAddressFinder(this);

		int servizio = -1;
		if (intent != null) {
			servizio = intent.getIntExtra("servizio", servizio);
		}
		// Commands: 0 starts broadcasting and the TCP server, 1 stops both, 2 starts listening for
		// peers and announcing, 3 stops receiving, 4 leaves the foreground.
		switch (servizio) {
		case 0:
			sending = true;
			startTimer();
			startTcpServer();
			break;
		case 1:
			sending = false;
			stopBroadcast();
			stopTcpServer();
			break;
		case 2:
			receiving = true;
			if (udpReceiver != null)
				udpReceiver.stop();
			udpReceiver = new UdpReceiver(udpPort);
			new Thread(udpReceiver).start();
			startSending();
			break;
		case 3:
			receiving = false;
			if (!sending && udpSender != null)
				udpSender.stop();
			stopIfIdle();
			break;
		case 4:
			stopForeground(true);
			break;
		default:
			// No command, as in a sticky restart's null intent: nothing to change.
			return Service.START_STICKY;
		}
		// Rebuilds message from the flags just changed, so the next packet sent or reply given
		// carries the new mode.
		updateMessage();
		return Service.START_STICKY;
	}

	/**
	 * Sets the message that UdpSender sends and UdpReceiver answers with. startSending calls it
	 * too, so a sender that it starts never reads a message not yet set.
	 */
	private void updateMessage() {
		// The cast yields 'y' when only sending, 'x' when only receiving, 'z' for both and a space
		// for neither; the else branch leaves sending equal to receiving in those last two cases.
		int charServizio = 32;
		if (sending && !receiving)
			charServizio = 121;
		else if (!sending && receiving)
			charServizio = 120;
		else {
			sending = receiving;
			charServizio = receiving ? 122 : 32;
		}

		message = "" + (char) charServizio;
		message += PreferenceManager
				.getDefaultSharedPreferences(this)
				.getString("NOME_VISUALIZZATO",
						getString(R.string.app_name));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private interface NetworkTask extends Runnable {

	}

	public class LocalBinder extends Binder {
		public ServizioBroadcast getService() {
			return ServizioBroadcast.this;
		}
	}

	// faccio ascoltare per eventuali pacchetti d'interesse
	private class UdpReceiver implements NetworkTask {
		/**
		 * Volatile because stop() is called from another thread while run() loops.
		 */
		private volatile boolean running;
		private DatagramSocket socket;
		private int port;

		// contiene le istanze dei ricevitori
		private HashMap<String, Recipient> recipients;

		public UdpReceiver(int port) {
			this.port = port;
			recipients = new HashMap<String, Recipient>();
			running = true;
		}

		public boolean isRunning() {
			return running;
		}

		public void stop() {
			running = false;
			if (socket != null)
				socket.close();
			socket = null;
		}

		@Override
		public void run() {
			byte[] buf = null;
			String messaggioRicevuto;

			running = true;

			// Each pass binds a new socket on port, waits for one packet, handles it and closes
			// the socket in finally, so stop() takes effect at the next loop test.
			while (running) {
				try {
					socket = new DatagramSocket(port);
					socket.setBroadcast(true);
					buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					multicastLock.acquire();
					socket.receive(packet);
					InetAddress myAddress = networkHelper.getLocalAddress();
					InetAddress senderAddress = packet.getAddress();
					// Packets whose source is this device's own address are skipped, so its own
					// broadcasts never appear as peers.
					if (!myAddress.equals(senderAddress)) {
						// trim drops the zero padding of the 1024-byte buffer; the first character
						// is the sender's mode and the rest its display name.
						messaggioRicevuto = (new String(packet.getData()))
								.trim();
						String nomePc = messaggioRicevuto.substring(1,
								messaggioRicevuto.length());
						String ip = senderAddress.getHostAddress();
						// Peers are keyed by IP, so repeated announcements from one device replace
						// its entry; the adapter is rebuilt from the whole map and posted because
						// listView belongs to the UI thread.
						if (receiving && running
								&& (messaggioRicevuto.startsWith("y")
										|| messaggioRicevuto.startsWith("z"))) {
							// riempimento della lista
							listView.post(dismissDialogTask);
							recipients.put(ip, new Recipient(nomePc, ip));
							Iterator<Recipient> it = recipients.values()
									.iterator();
							ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> map = null;
							while (it.hasNext()) {
								Recipient r = it.next();
								map = new HashMap<String, String>();
								map.put("nome", r.name);
								map.put("ip", r.ip);
								list.add(map);
							}

							adapter = new SimpleAdapter(
									ServizioBroadcast.this, list,
									R.layout.item_destinatari, new String[] {
											"nome", "ip" }, new int[] {
											R.id.textViewNome2,
											R.id.textViewDescrizione });

							listView.post(setAdapterTask);
						}

						// The reply goes straight back to the probing address on the same port,
						// carrying this device's mode and name.
						if (sending
								&& (messaggioRicevuto.startsWith("x") || messaggioRicevuto
										.startsWith("z"))) {
							// Send a response.
							buf = message.getBytes();
							packet = new DatagramPacket(buf, buf.length,
									senderAddress, port);
							socket.send(packet);
						}
					}
				} catch (SocketException e) {
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Released here too when receiving fails or stop() closes the socket.
					multicastLock.release();
					if (socket != null)
						socket.close();
				}
			}
		}
	}

	private class UdpSender implements NetworkTask {
		private int port;
		private boolean running;
		private DatagramSocket server;

		public UdpSender(int port) {
			this.port = port;
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			running = true;
			byte[] buf;
			try {
				server = new DatagramSocket();
				server.setBroadcast(true);
				while (running) {
					// message is re-read on every pass, so a change made by updateMessage shows up
					// in the next packet one second later.
					buf = message.getBytes();
					DatagramPacket packet = new DatagramPacket(buf, buf.length,
							getBroadcastAddress(), port);
					server.send(packet);
					SystemClock.sleep(1000);
				}
				server.close();

			} catch (SocketException e) {
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	class Recipient {
		public String name;
		public String ip;

		public Recipient(String name, String ip) {
			this.name = name;
			this.ip = ip;
		}
	}

	// istanza del thread ascoltatore
	private class TcpServer implements Runnable {
		private ServerSocket serverSocket;
		private volatile boolean running = true;

		public TcpServer(final int port) {
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				// The port is taken: this server does not run, and the next start tries again.
				running = false;
				e.printStackTrace();
			}
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Closing the socket makes a blocked accept throw SocketException, which run ignores
		 * before exiting because running is now false.
		 */
		public void stop() {
			running = false;
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			while (running) {
				try {
					Socket s = serverSocket.accept();
					// 120000 ms gives each handler two minutes for any single read before it
					// fails.
					s.setSoTimeout(120000);

					// inizio thread di gestione della singola presa
					Thread t = new Thread(new ReceptionHandler(s));
					t.start();
				} catch (SocketException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class ReceptionHandler implements Runnable {
		private Socket endPoint;

		public ReceptionHandler(Socket endPoint) {
			this.endPoint = endPoint;
		}

		@Override
		public void run() {
			// The peer first sends a string name and then a long total size; a null name means
			// nothing was sent and the connection is ignored.
			int socketPosition = -1;

			try {
				StreamReceiver streamReceiver = new StreamReceiver(this.endPoint.getInputStream());
				String name = streamReceiver.readString();
				long dimensioneTotale = streamReceiver.readLong();
				// se mittente non ha inviato niente abbandoniamo il ricevitore
				if (name != null) {
					receiverConnection = new ReceiverConnection();

					Intent intent = new Intent(ServizioBroadcast.this,
							ServizioRicezione.class);
					intent.putExtra("dimTot", dimensioneTotale);
					startService(intent);
					bindService(intent, receiverConnection, BIND_AUTO_CREATE);

					// busy wait per l'ottenimento del service
					int spinCount = 0;
					// Waits up to 200 × 100 ms, that is 20 seconds, for ReceiverConnection to set
					// the shared receiverService field on the main thread.
					while (receiverService == null && spinCount < 200) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						spinCount++;
					}

					receiverService.addSocket(this.endPoint);

					// The socket's index is passed to ActivityMessaggioRicezione so it can find
					// the same socket again inside ServizioRicezione.
					socketPosition = receiverService
							.indexOfSocket(this.endPoint);
					Intent questionIntent = new Intent(ServizioBroadcast.this,
							ActivityMessaggioRicezione.class);
					questionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					questionIntent.putExtra("nome", name);
					questionIntent.putExtra("socketPos", socketPosition);
					questionIntent.putExtra("dimTot", dimensioneTotale);
					startActivity(questionIntent);
					// Unbinding here does not end ServizioRicezione, since it was also started
					// with startService and keeps running.
					unbindService(receiverConnection);
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connection callbacks run on the main thread; they publish the ServizioRicezione instance
	 * into the volatile field that ReceptionHandler polls.
	 */
	class ReceiverConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			receiverService = ((ServizioRicezione.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			receiverService = null;
		}
	}
}
