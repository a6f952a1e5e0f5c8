package net.dranetec.changedns;

/*
 * object to hold all the information regarding the DNS server
*/
 public final class DnsServer {

	 String name;
	 /**
	  * Both addresses go to the VPN builder. Some entries repeat one address for both.
	  */
	 String primaryAddress;
	 String secondaryAddress;
	 
	 int iconRes;

	 
	 public DnsServer(final String name, final String primaryAddress, final String secondaryAddress , 
			final int icon) {
		this.name = name;
		this.primaryAddress = primaryAddress;
		this.iconRes = icon;
		this.secondaryAddress = secondaryAddress;
	 }

	
}
