/*
 * A register Activity that keeps its most recently created instance in a static field.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;
import android.os.Bundle;

public class s50_register_hermesdds extends Activity {
	static Activity g_ps50_register_hermesdds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_ps50_register_hermesdds = this;
	}
}
