/*
 * True when the stored start count exceeds one; a missing count reads as zero.
 */
package net.dranetec.changedns;

import android.preference.PreferenceManager;

public final class RatingHelper {
	public static boolean hasStartedMoreThanOnce() {
		return PreferenceManager.getDefaultSharedPreferences(DnsChangerApp.appContext).getInt("NumOfStarts", 0) > 1;
	}
}
