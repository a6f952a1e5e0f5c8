/*
 * Binds the DNS server list to rows, each showing a checkable name, both addresses joined by a
 * comma, and an icon. Rows are recycled through a tag-held ViewHolder. The checked row is the one
 * whose index matches the "DNSServer" preference, so selection lives in preferences, not in the
 * views.
 */
package net.dranetec.changedns;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/*
 * custom adapter for the main ListView
 */
 public final class DnsServerAdapter extends ArrayAdapter<DnsServer> {

	 private final Activity activity;
	private final List<DnsServer> servers;

	 DnsServerAdapter(Activity activity,
			List<DnsServer> dnsServers) {
		super(activity, R.layout.dns_servers, dnsServers);
		this.activity = activity;
		this.servers = dnsServers;
	}
	 private static final class ViewHolder {
			CheckedTextView check;
			TextView detail;
			ImageView icon;
	    }
		

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			
			Log.i("CustomListAdapter", servers.get(position).name);
			View rowView = convertView;

			ViewHolder viewHolder;

			// A recycled row already carries its ViewHolder tag, so lookups by id happen only when
			// a row is first inflated.
			if (rowView == null) {
			    // create view
			    rowView = activity.getLayoutInflater().inflate(R.layout.dns_servers, null, true);

			    // static view holder
			    viewHolder = new ViewHolder();
			    viewHolder.check = rowView.findViewById(R.id.item);
			    viewHolder.icon = rowView.findViewById(R.id.icon);
			    viewHolder.detail = rowView.findViewById(R.id.itemDetail);
			    rowView.setTag(viewHolder);
			} else {
			    viewHolder = (ViewHolder) rowView.getTag();
			}
		
			 // Read on each bind, so once the click handler stores a new index and notifies the
			 // adapter, every visible row re-checks itself; the default 0 marks the first server.
			 int savedPosition = PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).getInt("DNSServer", 0);
			 
			
			 // Both branches are needed because a recycled view may still be checked from its
			 // former position.
			 if(position == savedPosition) {
				 viewHolder.check.setChecked(true);
			 }else {
				
				 viewHolder.check.setChecked(false);
			 }
				
			
			viewHolder.check.setText(servers.get(position).name);
			viewHolder.detail.setText(servers.get(position).primaryAddress + "," + servers.get(position).secondaryAddress);
			
			viewHolder.icon.setImageResource(servers.get(position).iconRes);
			
			Log.i("CustomListAdapter", servers.get(position).name);
			

			return rowView;
		}

}
