/*
 * Robolectric tests for the welcome screen s10_welcome. Each test launches the screen with an
 * intent, sometimes after writing preferences or device accounts, then clicks a button and checks
 * the next started intent, its extras and whether the screen is finishing. Two preference files
 * are involved: the app's MuseClient_Pref file and the default preferences behind
 * SharedPreferencesCredentialStore. Both are written before launch so the screen sees them while
 * it is created.
 */
package net.jaldanix.MuseClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class s10_welcomeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setClass lets callers pass intents that carry only an action or data. The network is removed
	 * before setup, which runs the whole start-up lifecycle, so in the offline case the screen
	 * never sees a network.
	 */
	private ActivityController<s10_welcome> launch(Intent intent, boolean network) {
		intent.setClass(app, s10_welcome.class);
		ActivityController<s10_welcome> controller = Robolectric.buildActivity(s10_welcome.class, intent);
		if (!network) {
			shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		return controller.setup();
	}

	/**
	 * An ordinary first launch from the home screen, with a network.
	 */
	private s10_welcome launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true).get();
	}

	/**
	 * Mode 0 is MODE_PRIVATE. This file holds HERMESID, HERMESPWD, UsageCount and LastActivity.
	 */
	private SharedPreferences musePrefs() {
		return app.getSharedPreferences("MuseClient_Pref", 0);
	}

	/**
	 * The Google e-mail lives in the default preferences, a different file from MuseClient_Pref.
	 */
	private SharedPreferencesCredentialStore store() {
		return SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(app));
	}

	/**
	 * The Action extra picks a launch mode; these tests send UniPCC and Reset this way.
	 */
	private static Intent withAction(String action) {
		return new Intent(Intent.ACTION_MAIN).putExtra("Action", action);
	}

	/**
	 * With no saved usage, the screen shows the three buttons and neither finishes nor starts
	 * another screen.
	 */
	@Test
	public void launchShowsTheMessageAndThreeButtons() {
		s10_welcome activity = launch();
		assertEquals(app.getString(R.string.lblWelcomeMessage), ((TextView) activity.findViewById(R.id.lblMsg)).getText().toString());
		for (int id : new int[] { R.id.butRegisterHermesDDS, R.id.butLoginHermesDDS, R.id.butBypass }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Of the three accounts, only the last is both of type com.google and shaped like an e-mail
	 * address. The expected HermesDDSID therefore shows that other account types, and Google names
	 * without an at sign, are skipped. The Action extra is an empty string.
	 */
	@Test
	public void loginStartsTheLoginScreenWithTheDevicesFirstGoogleEmailAccount() {
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(new Account("not-an-email", "com.google"));
		shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
		s10_welcome activity = launch();

		activity.findViewById(R.id.butLoginHermesDDS).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(s20_login_hermesdds.class.getName(), started.getComponent().getClassName());
		assertEquals("", started.getStringExtra("Action"));
		assertEquals("ann@example.com", started.getStringExtra("HermesDDSID"));
	}

	/**
	 * An e-mail saved in the credential store wins over a Google account on the device.
	 */
	@Test
	public void theCredentialStoresAccountComesBeforeTheDevices() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
		store().setGoogleEmail("stored@example.com");
		s10_welcome activity = launch();

		activity.findViewById(R.id.butLoginHermesDDS).performClick();

		assertEquals("stored@example.com", shadowOf(activity).getNextStartedActivity().getStringExtra("HermesDDSID"));
	}

	@Test
	public void loginAndRegisterWithoutANetworkShowTheAlertAndStartNothing() {
		s10_welcome activity = launch(new Intent(Intent.ACTION_MAIN), false).get();
		for (int id : new int[] { R.id.butLoginHermesDDS, R.id.butRegisterHermesDDS }) {
			// Reset so that the dialog read below is the one this click opened, not the previous
			// button's.
			ShadowAlertDialog.reset();
			activity.findViewById(id).performClick();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.lblNetworkIsNATitle), shadowOf(dialog).getTitle().toString());
			assertEquals(app.getString(R.string.lblNetworkIsNAMessage), shadowOf(dialog).getMessage().toString());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void registerStartsTheGoogleLogin() {
		s10_welcome activity = launch();
		activity.findViewById(R.id.butRegisterHermesDDS).performClick();
		assertEquals(s30_google_login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Bypass passes empty credentials with the JustInstalled action and closes the welcome screen.
	 */
	@Test
	public void bypassStartsChooseDeviceAsJustInstalledAndFinishes() {
		s10_welcome activity = launch();
		activity.findViewById(R.id.butBypass).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), started.getComponent().getClassName());
		assertEquals("JustInstalled", started.getStringExtra("Action"));
		assertEquals("", started.getStringExtra("HermesDDSID"));
		assertEquals("", started.getStringExtra("HermesDDSPWD"));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The login and register screens are created first, so their static instance fields point at
	 * live activities. A UniPCC launch is expected to finish both, pass DeviceName through and set
	 * UniPCC_Login.
	 */
	@Test
	public void uniPccHandsItsExtrasToChooseDeviceAndFinishesTheLoginScreens() {
		Activity login = Robolectric.buildActivity(s20_login_hermesdds.class).create().get();
		Activity register = Robolectric.buildActivity(s50_register_hermesdds.class).create().get();
		s10_welcome activity = launch(withAction("UniPCC").putExtra("DeviceName", "cam1"), true).get();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), started.getComponent().getClassName());
		assertEquals("cam1", started.getStringExtra("DeviceName"));
		assertTrue(started.getBooleanExtra("UniPCC_Login", false));
		// The mask checks only the CLEAR_TOP bit, so other flags on the intent don't affect the
		// result.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(activity.isFinishing());
		assertTrue(login.isFinishing());
		assertTrue(register.isFinishing());
	}

	@Test
	public void resetClearsTheAccountsAndStays() {
		store().setGoogleEmail("stored@example.com");
		musePrefs().edit().putString("HERMESID", "bob").putString("HERMESPWD", "pw").putInt("UsageCount", 3).commit();
		s10_welcome activity = launch(withAction("Reset"), true).get();

		assertEquals("", store().getGoogleEmail());
		// The null default separates a removed key from one written as an empty string. Reset is
		// expected to write empty strings and a count of zero.
		assertEquals("", musePrefs().getString("HERMESID", null));
		assertEquals("", musePrefs().getString("HERMESPWD", null));
		assertEquals(0, musePrefs().getInt("UsageCount", -1));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aReturningUserGoesBackToTheLastScreen() {
		// Each pair maps a saved LastActivity value to the class a returning user is sent to, with
		// the Revisit action.
		String[][] cases = { { "MainActivity", s80_choose_device.class.getName() }, { "MuseClientActivity", MuseClient.class.getName() } };
		for (String[] c : cases) {
			// A UsageCount of 2 makes this a returning user; the first-launch test leaves the
			// count unset.
			musePrefs().edit().putInt("UsageCount", 2).putString("LastActivity", c[0]).commit();
			s10_welcome activity = launch();

			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(c[1], started.getComponent().getClassName());
			assertEquals("Revisit", started.getStringExtra("Action"));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void aChineseVersionHidesRegisterAndShowsTheChineseMessage() {
		// The package's version name is changed in place before launch. A name with the CN suffix
		// is expected to hide registration and swap the welcome text.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0-CN";
		s10_welcome activity = launch();

		assertEquals(View.GONE, activity.findViewById(R.id.butRegisterHermesDDS).getVisibility());
		assertEquals(app.getText(R.string.lblWelcomeMessage_CN).toString(), ((TextView) activity.findViewById(R.id.lblMsg)).getText().toString());
	}

	@Test
	public void aLaunchLinkSetsTheTrackersCampaignOrReferrer() {
		// A link with a path and a utm_source parameter is expected to log the path as the
		// campaign. A link with a referrer parameter is expected to log that value as the
		// referrer. ShadowLog collects the log lines of both launches.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("museclient://welcome/spring?utm_source=mail")), true);
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("museclient://welcome/?referrer=friend")), true);

		String logs = ShadowLog.getLogsForTag("GAStandIn").toString();
		assertTrue(logs, logs.contains("campaign=/spring"));
		assertTrue(logs, logs.contains("referrer=friend"));
	}

	@Test
	public void aConfigurationChangeRequestsTheOtherOrientation() {
		ActivityController<s10_welcome> controller = launch(new Intent(Intent.ACTION_MAIN), true);
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Switching the configuration to landscape is expected to leave the screen requesting
		// portrait.
		controller.configurationChange(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
	}

	@Test
	public void genErrorAndConvertStreamToString() throws Exception {
		// genError puts the code, as a string, and the message under an error object, so 503 reads
		// back as the text 503.
		JSONObject error = s10_welcome.genError(503, "Exception:IOException").getJSONObject("error");
		assertEquals("503", error.getString("code"));
		assertEquals("Exception:IOException", error.getString("message"));
		// Each line read is written back followed by a newline. So CRLF-separated a and b come
		// back as a, newline, b, newline: the carriage return is dropped and the last line gains a
		// terminator.
		assertEquals("a\nb\n", s10_welcome.convertStreamToString(new ByteArrayInputStream("a\r\nb".getBytes("UTF-8"))));
	}
}
