// Stands in for org.jivesoftware.smack.SmackAndroid of Smack's smack-android module, which Maven
// Central does not serve for Smack 4.0.7. On a device it prepares Smack for Android; here, on the
// JVM host, Smack's own configuration does that work, so init loads it (startup classes and the
// extension providers: MUC, delayed delivery, disco) before the app's first XMPP connection.
// CMMPlayer calls init(Context) once from Application.onCreate.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid sSmackAndroid = null;

	private SmackAndroid() {
		// Reading the version runs SmackConfiguration's static set-up, which reads smack-config.xml
		// and runs the startup classes of smack-core and smack-extensions.
		SmackConfiguration.getVersion();
	}

	/**
	 * Initialises Smack for the given context. Later calls return the same instance.
	 */
	public static synchronized SmackAndroid init(Context ctx) {
		// ctx is never read in this stub, whereas Smack's own init keeps the context to set Smack
		// up on the device.
		if (sSmackAndroid == null) {
			sSmackAndroid = new SmackAndroid();
		}
		return sSmackAndroid;
	}
}
