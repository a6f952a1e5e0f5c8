/*
 * Stand-in for the Android system's VPN device, which Robolectric lacks: lets VpnService protect a
 * DatagramSocket, as Robolectric's own ShadowVpnService does for a Socket.
 */
package net.dranetec.changedns.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

	@Implementation
	protected boolean protect(DatagramSocket socket) {
		return true;
	}
}
