/*
 * Stand-in for the Android system's VPN device, which Robolectric lacks: VpnService.Builder keeps
 * the configuration it is given, and establish() hands out one end of a pipe as the TUN.
 */
package net.dranetec.changedns.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

	/**
	 * The builder whose TUN was established last, for a test to read.
	 */
	public static ShadowTunBuilder established;

	public final List<String> addresses = new ArrayList<String>();
	public final List<String> dnsServers = new ArrayList<String>();
	public String session;
	public ParcelFileDescriptor tun;

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return builder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		this.session = session;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		try {
			tun = ParcelFileDescriptor.createPipe()[0];
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		established = this;
		return tun;
	}
}
