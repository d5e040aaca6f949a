/*
 * An empty Activity that the welcome screen's register button starts.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;

public class s30_google_login extends Activity {
}
