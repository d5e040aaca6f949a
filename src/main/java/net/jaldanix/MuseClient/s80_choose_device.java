/*
 * An empty Activity reached from the welcome screen's bypass and revisit paths.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;

public class s80_choose_device extends Activity {
}
