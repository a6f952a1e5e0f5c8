/*
 * Holds one process-wide flag, CONNECTED or DISCONNECTED, initially disconnected, which the
 * service and activity read and set.
 */
package net.dranetec.changedns;

final class ConnectionState {

 	static final class State {
 		public static final int CONNECTED = 1;
 		public static final int DISCONNECTED = 2;
 	}
 	private static int state = State.DISCONNECTED;


	static int getState() {
		return ConnectionState.state;
	}

	static void setState(final int state) {
		ConnectionState.state = state;
	}

	

}
