package net.dranetec.changedns;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Runs each session on its own thread. The TUN interface it establishes carries the DNS servers of
 * the list entry saved under "DNSServer".
 */
public class DnsChangerService extends VpnService implements Handler.Callback,
		Runnable {

	private String serverAddress;
	private String serverPort;

	private Handler handler;
	private Thread thread;

	private ParcelFileDescriptor vpnInterface;

	/**
	 * Shows the string resource id carried in msg.what as a toast and always reports the message
	 * as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null) {
			Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();

		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Interrupting wakes the worker's sleep with an exception, which ends both the wait loop
		// and the retry loop.
		if (thread != null) {
			thread.interrupt();
		}
		if (vpnInterface != null) {
			try {
				vpnInterface.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ConnectionState.setState(ConnectionState.State.DISCONNECTED);
		vpnInterface = null;

		new Handler(this).sendEmptyMessage(R.string.disconnected);

		// Unset when the system restarted the service before any activity was created.
		if (InvisibleDnsChanger.instance != null) {
			InvisibleDnsChanger.instance.updateButton();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created on the main thread, so toasts the worker posts through it are shown there.
		if (handler == null) {
			handler = new Handler(this);
		}

		// Stop the previous session by interrupting the thread.
		if (thread != null) {
			thread.interrupt();
		}

		// Start a new session by creating a new thread.
		serverAddress = "127.0.0.1";
		serverPort = "8088";

		thread = new Thread(this, "DnsChangerThread");
		thread.start();
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public synchronized void run() {
		try {
			InetSocketAddress server = new InetSocketAddress(serverAddress,
					Integer.parseInt(serverPort));

			// We try to create the tunnel several times. Here we just use a
			// counter to keep things simple.
			for (int attempt = 0; attempt < 10; ++attempt) {

				// A finished session resets the counter, so the loop only gives up after 10
				// failures in a row, 100 ms apart.
				if (connectTunnel(server)) {
					attempt = 0;
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Returns true if setup reached the wait loop, and only after that session ends. Interruption
	 * is rethrown so run() stops; other errors are logged and give false.
	 */
	private boolean connectTunnel(InetSocketAddress server) throws Exception {

		boolean connected = false;
		// Create a DatagramChannel as the VPN tunnel.
		DatagramChannel tunnel = null;
		try {
			tunnel = DatagramChannel.open();
			// Protect the tunnel before connecting to avoid loopback.
			if (!protect(tunnel.socket())) {
				throw new IllegalStateException(
						"Cannot protect the tunnel");
			}
			tunnel.connect(server);
			// Put the tunnel into non-blocking mode.
			tunnel.configureBlocking(false);

			// Configure the virtual network interface.

			if (this.vpnInterface == null) {
				Builder builder = new Builder();

				// Configure the TUN and get the interface.

				builder.addAddress("172.31.2.1", 32);

				
				int position = PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).getInt("DNSServer", 0);
				
				
				// Indexes the activity's list, so an empty list throws here and the error is
				// logged below.
				DnsServer dnsServer = InvisibleDnsChanger.dnsServers.get(position);
			
				builder.addDnsServer(dnsServer.primaryAddress);
				builder.addDnsServer(dnsServer.secondaryAddress);
				// Create a new interface using the builder and save the
				// parameters.
				
				try{
					this.vpnInterface.close();
				}catch(Exception e){}
				
				// establish() returns null if VPN permission has not been granted.
				this.vpnInterface = builder.setSession(serverAddress).establish();

			}
			// Now we are connected. Set the flag.
			connected = true;

			ConnectionState.setState(ConnectionState.State.CONNECTED);

			
			handler.sendEmptyMessage(R.string.unblocked);

			InvisibleDnsChanger.instance.updateButton();
			
			// Wait until the user disconnects.
			while (ConnectionState.getState() == ConnectionState.State.CONNECTED) {

				Thread.sleep(100);

			}

		} catch (InterruptedException e) {
            // Closes the channel, then lets an interrupt from onDestroy or a new start reach run()
            // so the thread exits.
            tunnel.close();
            throw e;
        }catch (Exception e) {

			Log.e("InvisibleDnsService", "Got " + e.toString());
		}

		if (tunnel != null) {
			try {
				tunnel.close();
			} catch (Exception e) {
				// ignore
			}
		}
		

		
		// Closing the interface ends the VPN session. Reached after a normal end or a logged
		// error, but not after an interrupt.
		if (this.vpnInterface != null) {
			this.vpnInterface.close();
		}
		
		this.vpnInterface = null;

		
		if (InvisibleDnsChanger.instance != null) {
			InvisibleDnsChanger.instance.updateButton();
		}

		return connected;
	}

}
