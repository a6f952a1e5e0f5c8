/*
 * Main screen that lists the DNS servers, stores the chosen index in preferences, and toggles the
 * VPN service with one button. A tap while disconnected asks for VPN consent, and an approved
 * result starts DnsChangerService. A tap while connected sets the shared state to DISCONNECTED and
 * stops the service. The static instance lets the service call updateButton, which redraws the
 * button from ConnectionState. A start counter, bumped in onCreate, gates the rating dialog shown
 * after a disconnect.
 */
package net.dranetec.changedns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class InvisibleDnsChanger extends Activity {

	

	Button toggleButton;
	/**
	 * Set in onCreate. The service and the rating dialog reach the UI through it; the service
	 * skips it while it is unset.
	 */
	public static InvisibleDnsChanger instance;
	/**
	 * Shows the dialog only when the start count exceeds one and "Rated" is unset. Either way it
	 * resets the counter to 0, so the dialog can return only after at least two more onCreate
	 * calls (0 becomes 1, then 2, which is more than 1).
	 */
	public static void maybeShowRatingDialog() {
		if(RatingHelper.hasStartedMoreThanOnce()) {
			if(!PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).getBoolean("Rated", false)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(instance);
				alert.setTitle(R.string.rate_application).setIcon(R.drawable.dns).setMessage(R.string.rate_application_message)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = "market://details?id=";
						// The package lookup throws when the store app is absent, which switches
						// the link to the web form.
						try {
							// check if market is installed
							DnsChangerApp.appContext.getPackageManager().getPackageInfo("com.android.vending", 0);
						} catch (PackageManager.NameNotFoundException e){
							e.printStackTrace();
							// doesn't exist, use https url
							url = "https://play.google.com/store/apps/details?id=";
						}
						instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + DnsChangerApp.appContext.getPackageName())));
						// Set only on the positive button; cancelling leaves Rated false, so the
						// dialog can appear again.
						PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).edit().putBoolean("Rated", true).apply();
					}
				})
				.setNegativeButton(R.string.cancel_rate, null)
				.show();
			}
		}
		PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).edit().putInt("NumOfStarts", 0).apply();

	}
	/**
	 * Filled once in onCreate; its indices are the values stored under "DNSServer" and read by the
	 * adapter and the service.
	 */
	public static List<DnsServer> dnsServers = new ArrayList<DnsServer>();

	final void startVpn() {
		// prepare returns a consent intent when the user has not yet approved the app. Null means
		// approval exists, so the result handler is called directly as if consent was granted.
		Intent i = VpnService.prepare(this);
		if (i != null) {
			startActivityForResult(i, 0);
		} else {
			onActivityResult(0, RESULT_OK, null);
		}
	}

	public final void updateButton() {

		// The service calls this from its own thread, so the view changes are posted to the UI
		// thread through the static instance.
		instance.runOnUiThread(new Runnable() {

			@Override
			public final void run() {

				if (ConnectionState.getState() == ConnectionState.State.DISCONNECTED) {

					toggleButton.setBackgroundResource(R.drawable.button_not_connected);
					toggleButton.setText(getString(R.string.unblock));

				} else if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {

					toggleButton.setBackgroundResource(R.drawable.button_connected);
					toggleButton.setText(getString(R.string.unblocked));

				}

			}
		});

	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {

		// The request code is ignored; only granted consent starts the service, and a denial
		// leaves the state unchanged.
		if (result == RESULT_OK) {

			startService(new Intent(this, DnsChangerService.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_invisible_dns_changer);

		toggleButton = findViewById(R.id.myButton);

		// The list is static and outlives the activity, so this guard keeps a recreated activity
		// from adding duplicates.
		if (dnsServers.isEmpty()) {

			dnsServers.add(new DnsServer("Google DNS", "8.8.8.8", "8.8.4.4", R.drawable.google));
			dnsServers.add(new DnsServer("OPEN DNS", "208.67.222.222", "208.67.220.220", R.drawable.opendns));
			dnsServers.add(new DnsServer("Level3 DNS", "209.244.0.3", "209.244.0.3", R.drawable.level3));
			dnsServers.add(new DnsServer("VeriSign DNS", "64.6.64.6", "64.6.65.6", R.drawable.verisign));
			dnsServers.add(new DnsServer("Comodo Secure DNS", "8.26.56.26", "8.20.247.20", R.drawable.comodo));
			dnsServers.add(new DnsServer("DNS Advantage", "156.154.70.1", "156.154.71.1", R.drawable.dnsadvantage));
			dnsServers.add(new DnsServer("Norton ConnectSafe", "199.85.126.10", "199.85.127.10", R.drawable.norton));
			dnsServers.add(new DnsServer("GreenTeamDNS", "81.218.119.11", "209.88.198.133", R.drawable.greenteamdns));
			dnsServers.add(new DnsServer("SafeDNS", "195.46.39.39", "195.46.39.40", R.drawable.safedns));
			dnsServers.add(new DnsServer("OpenNIC DNS", "96.90.175.167", "193.183.98.154", R.drawable.opennic));
			dnsServers.add(new DnsServer("SmartViper DNS","208.76.50.50","208.76.51.51",R.drawable.smartviper));
			dnsServers.add(new DnsServer("Dyn DNS","216.146.35.35","216.146.36.36",R.drawable.dyndns));
			dnsServers.add(new DnsServer("Alternate DNS","198.101.242.72","23.253.163.53",R.drawable.alternatedns));
			dnsServers.add(new DnsServer("Yandex DNS","77.88.8.8","77.88.8.1",R.drawable.yandex));
			dnsServers.add(new DnsServer("censurfridns.dk","91.239.100.100","89.233.43.71",R.drawable.defaultdns));
			dnsServers.add(new DnsServer("Hurricane Electric DNS","74.82.42.42","74.82.42.42",R.drawable.hurricanedns));
			dnsServers.add(new DnsServer("FreeDNS","37.235.1.174","37.235.1.177",R.drawable.freedns));
		}

		final DnsServerAdapter adapter = new DnsServerAdapter(this, dnsServers);

		ListView listView = findViewById(R.id.listView1);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

				 // Checks the tapped row at once; notifyDataSetChanged then rebinds rows, which
				 // take their check state from the preference saved below.
				 CheckedTextView cb = view.findViewById(R.id.item);				
					 cb.setChecked(true);
				 
				 adapter.notifyDataSetChanged();
				 // This method is called when you click any item inside your
				 // ListView
				 
				 Toast.makeText(getApplicationContext(), dnsServers.get(position).name, Toast.LENGTH_SHORT).show();


				 // The service reads this index only when it builds a new interface, so a change
				 // takes effect on the next tunnel setup.
				 PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).edit().putInt("DNSServer", position).apply();

				
			}

		});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext);

		SharedPreferences.Editor ed = prefs.edit();
		// Counts each activity creation; maybeShowRatingDialog resets it to zero.
		ed.putInt("NumOfStarts", prefs.getInt("NumOfStarts", 0)+1);
		ed.apply();
	}
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes on each resume, because the service may have changed the state while the
		// screen was hidden.
		updateButton();
		


		// Handle the toggle button
		toggleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (ConnectionState.getState() == ConnectionState.State.DISCONNECTED) {

					/*
					 * Call the startVpn() method defined above, which asks
					 * the user's permission to start the VPN if needed
					 */
					startVpn();
					


				} else {
					// Tell the service to disconnect
					
					ConnectionState.setState(ConnectionState.State.DISCONNECTED);
					
					
					// Setting DISCONNECTED first ends the service's wait loop. Stopping the
					// service then runs its onDestroy cleanup and button update.
					stopService(new Intent(InvisibleDnsChanger.this,DnsChangerService.class));
					
					if(RatingHelper.hasStartedMoreThanOnce()) {
						maybeShowRatingDialog();
					}
				}
			}
		});
	}
	
		


	
	


}
