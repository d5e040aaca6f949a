/*
 * An empty Activity that the welcome screen opens for returning users.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;

public class MuseClient extends Activity {
}
