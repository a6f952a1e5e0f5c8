/*
 * Checks the activity's server list, how a picked row is saved, and the rating prompt shown when
 * disconnecting. The default SharedPreferences from prefs() hold the state the activity reads and
 * writes. "DNSServer" is the checked row, "NumOfStarts" counts activity starts and "Rated" records
 * an accepted rating. row() and checked() scroll and idle before reading a row. disconnectAfter()
 * and tap() drive the dialog.
 */
package net.dranetec.changedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvisibleDnsChangerTest {

	static SharedPreferences prefs() {
		// The same preferences are read by the activity; writing DNSServer 15 here makes row 15
		// the checked one.
		return PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext);
	}

	/**
	 * The list lays out only the rows on screen: scrolls the row into view first.
	 */
	static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt indexes only laid-out children, so the first visible position is subtracted.
		// For example, position 16 with row 10 at the top is child 6.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static boolean checked(ListView list, int position) {
		return ((CheckedTextView) row(list, position).findViewById(R.id.item)).isChecked();
	}

	@Test
	public void startListsTheServersWithTheSavedOneChecked() {
		prefs().edit().putInt("DNSServer", 15).apply();
		InvisibleDnsChanger activity = Robolectric.setupActivity(InvisibleDnsChanger.class);

		ListView list = activity.findViewById(R.id.listView1);
		// 17 servers fill positions 0 to 16, so the check covers every row.
		assertEquals(17, list.getCount());
		for (int i = 0; i < 17; i++) {
			assertEquals(i == 15, checked(list, i));
		}
		View row = row(list, 1);
		assertEquals("OPEN DNS", ((TextView) row.findViewById(R.id.item)).getText().toString());
		assertEquals("208.67.222.222,208.67.220.220", ((TextView) row.findViewById(R.id.itemDetail)).getText().toString());
		assertEquals(R.drawable.opendns, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		row = row(list, 16);
		assertEquals("FreeDNS", ((TextView) row.findViewById(R.id.item)).getText().toString());
		assertEquals("37.235.1.174,37.235.1.177", ((TextView) row.findViewById(R.id.itemDetail)).getText().toString());

		Button button = activity.findViewById(R.id.myButton);
		assertEquals("Unblock", button.getText().toString());
		assertEquals(R.drawable.button_not_connected, shadowOf(button.getBackground()).getCreatedFromResId());
		// A single setupActivity counts as one start.
		assertEquals(1, prefs().getInt("NumOfStarts", 0));
	}

	@Test
	public void tappingARowChecksSavesAndToastsIt() {
		InvisibleDnsChanger activity = Robolectric.setupActivity(InvisibleDnsChanger.class);
		ListView list = activity.findViewById(R.id.listView1);

		for (int position : new int[] { 3, 12 }) {
			// The row position doubles as the item id.
			list.performItemClick(row(list, position), position, position);
			assertEquals(position, prefs().getInt("DNSServer", -1));
			assertEquals(InvisibleDnsChanger.dnsServers.get(position).name, ShadowToast.getTextOfLatestToast());
			assertTrue(checked(list, position));
		}
		// Checking row 12 cleared row 3, so at most one row stays checked.
		assertFalse(checked(list, 3));
	}

	/**
	 * Opens the screen the given number of times, then taps the button while connected.
	 */
	static AlertDialog disconnectAfter(int starts) {
		// starts must be at least 1, or the click below runs on a null activity.
		InvisibleDnsChanger activity = null;
		for (int i = 0; i < starts; i++) {
			activity = Robolectric.setupActivity(InvisibleDnsChanger.class);
		}
		// Setting CONNECTED directly sends the click into the disconnect branch without a running
		// service.
		ConnectionState.setState(ConnectionState.State.CONNECTED);
		activity.findViewById(R.id.myButton).performClick();
		assertEquals(ConnectionState.State.DISCONNECTED, ConnectionState.getState());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The dialog hands a button's click to its listener through the main looper.
	 */
	static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateOpensTheStorePageAndIsSaved() {
		AlertDialog dialog = disconnectAfter(2);
		// Two starts bring up the prompt, and showing it resets the counter to 0.
		assertEquals(0, prefs().getInt("NumOfStarts", -1));
		assertEquals("Rate the application", shadowOf(dialog).getTitle().toString());

		tap(dialog, AlertDialog.BUTTON_POSITIVE);
		// With no store package installed, Rate opens the web page through the activity held in
		// InvisibleDnsChanger.instance.
		assertEquals("https://play.google.com/store/apps/details?id=net.dranetec.changedns",
				shadowOf(InvisibleDnsChanger.instance).getNextStartedActivity().getDataString());
		assertTrue(prefs().getBoolean("Rated", false));
	}

	@Test
	public void ratingPromptBranches() {
		// One start: no prompt, and the count stays.
		assertNull(disconnectAfter(1));
		// One start is too few for the prompt, so the counter is left as it was.
		assertEquals(1, prefs().getInt("NumOfStarts", -1));

		// Already rated: no prompt, but the count is reset.
		prefs().edit().putBoolean("Rated", true).apply();
		assertNull(disconnectAfter(1));
		// With Rated set, the prompt is skipped, yet the counter is still reset.
		assertEquals(0, prefs().getInt("NumOfStarts", -1));

		// Cancel saves nothing.
		prefs().edit().putBoolean("Rated", false).apply();
		// Rated is false again, so two starts show the prompt; the negative button must not set
		// Rated.
		tap(disconnectAfter(2), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("Rated", false));

		// With the store app installed, Rate opens the market link.
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		// Once com.android.vending is installed, Rate switches to the market: link.
		shadowOf(DnsChangerApp.appContext.getPackageManager()).installPackage(vending);
		tap(disconnectAfter(2), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=net.dranetec.changedns",
				shadowOf(InvisibleDnsChanger.instance).getNextStartedActivity().getDataString());
	}
}
