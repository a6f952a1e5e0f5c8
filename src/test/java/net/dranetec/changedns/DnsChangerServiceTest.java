/*
 * Drives the DNS-changing VPN service from the activity's button and checks three things: the TUN
 * settings recorded by ShadowTunBuilder, the shared ConnectionState, and the button's label, toast
 * and background. connect() is the common path. It opens the screen, picks the OPEN DNS row in
 * preferences, grants VPN permission and clicks. It then builds and starts the service from the
 * intent the activity asked for, because Robolectric only records a startService call. Each test
 * that starts a service destroys it, so its worker thread does not outlive the test.
 */
package net.dranetec.changedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import net.dranetec.changedns.stubs.ShadowTunBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DnsChangerServiceTest {

	InvisibleDnsChanger activity;
	Button button;

	/**
	 * Runs the main looper until the button shows the given text, for at most five seconds.
	 */
	void awaitButton(String text) throws InterruptedException {
		// Sleeping lets other threads make progress, and idling runs the tasks queued on the main
		// looper. 500 rounds of 10 ms give the five-second cap.
		for (int i = 0; i < 500 && !text.equals(button.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the cap is reached, this fails with the last text seen instead of waiting forever.
		assertEquals(text, button.getText().toString());
	}

	/**
	 * Picks OPEN DNS, taps the button with VPN permission granted and starts the service that the
	 * activity asked for.
	 */
	ServiceController<DnsChangerService> connect() throws InterruptedException {
		activity = Robolectric.setupActivity(InvisibleDnsChanger.class);
		button = activity.findViewById(R.id.myButton);
		InvisibleDnsChangerTest.prefs().edit().putInt("DNSServer", 1).apply();
		// A null prepare result means permission is already granted, so the click starts the
		// service instead of a consent screen.
		ShadowVpnService.setPrepareResult(null);
		button.performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(DnsChangerService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1, the first start request.
		ServiceController<DnsChangerService> service = Robolectric.buildService(DnsChangerService.class, started).create()
				.startCommand(0, 1);
		awaitButton("Unblocked");
		return service;
	}

	@Test
	public void connectEstablishesTheTunWithThePickedServer() throws Exception {
		ServiceController<DnsChangerService> service = connect();

		assertEquals(ConnectionState.State.CONNECTED, ConnectionState.getState());
		// establish() in the shadow builder stores itself as established, so these lists hold what
		// the service configured.
		assertEquals(Arrays.asList("172.31.2.1/32"), ShadowTunBuilder.established.addresses);
		assertEquals(Arrays.asList("208.67.222.222", "208.67.220.220"), ShadowTunBuilder.established.dnsServers);
		assertEquals("127.0.0.1", ShadowTunBuilder.established.session);
		assertEquals("Unblocked", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_connected, shadowOf(button.getBackground()).getCreatedFromResId());

		service.destroy(); // ends the worker before the next test
	}

	@Test
	public void onlyAnAcceptedConsentStartsTheService() {
		activity = Robolectric.setupActivity(InvisibleDnsChanger.class);
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		activity.findViewById(R.id.myButton).performClick();
		Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("consent", consent.getAction());

		// A cancelled consent must start nothing; only RESULT_OK goes on to start the service.
		shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedService());
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		assertEquals(DnsChangerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aStickyRestartWithoutTheScreenStopsCleanly() throws Exception {
		// With no activity and an empty server list, the service runs as if the system restarted
		// it with no screen, and it must still reach DISCONNECTED.
		InvisibleDnsChanger.instance = null;
		InvisibleDnsChanger.dnsServers.clear();
		ServiceController<DnsChangerService> service = Robolectric.buildService(DnsChangerService.class).create()
				.startCommand(0, 1);
		// The worker is read by reflection so the test can join it after destroy().
		Thread worker = ReflectionHelpers.getField(service.get(), "thread");

		service.destroy();
		// The timed join makes a hung worker fail the next assertion instead of blocking the run.
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(ConnectionState.State.DISCONNECTED, ConnectionState.getState());
	}

	@Test
	public void disconnectStopsTheServiceAndClosesTheTun() throws Exception {
		ServiceController<DnsChangerService> service = connect();
		Thread worker = ReflectionHelpers.getField(service.get(), "thread");

		// A click while connected takes the disconnect branch and asks to stop the service.
		button.performClick();
		assertEquals(ConnectionState.State.DISCONNECTED, ConnectionState.getState());
		assertEquals(DnsChangerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
		// The TUN is one end of the pipe that the shadow establish() created; the service must
		// have closed it.
		assertFalse(ShadowTunBuilder.established.tun.getFileDescriptor().valid());
		awaitButton("Unblock");
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_not_connected, shadowOf(button.getBackground()).getCreatedFromResId());
	}
}
