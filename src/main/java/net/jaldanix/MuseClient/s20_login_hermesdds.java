/*
 * A login Activity that keeps its most recently created instance in a static field.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;
import android.os.Bundle;

public class s20_login_hermesdds extends Activity {
	static Activity g_ps20_login_hermesdds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_ps20_login_hermesdds = this;
	}
}
