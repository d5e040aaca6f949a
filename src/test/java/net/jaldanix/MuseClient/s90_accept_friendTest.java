/*
 * Robolectric tests for the accept-friend screen s90_accept_friend, run against a local
 * ServiceProcessServer filled from the invitations.txt resource. The http.proxyHost and
 * http.proxyPort properties route the screen's HTTP calls to that server. The signed-in member is
 * the HERMESID preference, the value that WebServicesApi.setProperty sends as hermesId. Each test
 * opens the screen, waits for its background calls with answered, and then reads rows through the
 * InviteHolder kept in each row's tag. The fixture holds two unanswered invitations for the
 * member, with oids 1 and 2.
 */
package net.jaldanix.MuseClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.ServiceProcessServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class s90_accept_friendTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceProcessServer service;

	/**
	 * Signing in comes last, so every test starts as a member with invitations. A test that calls
	 * this again gets a new server and a fresh sign-in.
	 */
	@Before
	public void startTheService() throws Exception {
		service = new ServiceProcessServer(getClass().getResourceAsStream("/invitations.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		signIn("bob@example.com");
	}

	/**
	 * Clearing the properties keeps later tests in the same JVM from routing HTTP to a closed
	 * port.
	 */
	@After
	public void stopTheService() {
		service.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void signIn(String hermesId) {
		app.getSharedPreferences("MuseClient_Pref", 0).edit().putString("HERMESID", hermesId).commit();
	}

	/** Waits for the screen's web service calls, then runs what they hand back on the UI thread. */
	private static void answered() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in queue order, so this no-op finishes only
		// after every AsyncTask queued before it. The timeout turns a hung call into a
		// TimeoutException instead of a stuck test.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		// Results that finished tasks post back, such as onPostExecute, run only when the paused
		// main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The network is cut before setup so the first list request already sees it missing. answered
	 * then waits for that first load.
	 */
	private ActivityController<s90_accept_friend> open(boolean network) throws Exception {
		ActivityController<s90_accept_friend> controller = Robolectric.buildActivity(s90_accept_friend.class);
		if (!network) {
			shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		controller.setup();
		answered();
		return controller;
	}

	private static ListView list(s90_accept_friend activity) {
		ListView list = (ListView) activity.findViewById(R.id.listHermesDDS);
		// A ListView has no children until it is laid out; populateItems builds them from the
		// adapter.
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Returns null when no row shows that e-mail, so a caller that uses the result fails with a
	 * NullPointerException.
	 */
	private static InviteList_Adapter.InviteHolder row(s90_accept_friend activity, String email) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder) list.getChildAt(i).getTag();
			if (holder.email.getText().toString().equals(email)) {
				return holder;
			}
		}
		return null;
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void assertAnswered(InviteList_Adapter.InviteHolder holder, boolean answered) {
		// An answered row has both texts in darker_gray and both buttons disabled; an open row is
		// expected to have neither.
		int grey = RuntimeEnvironment.getApplication().getResources().getColor(android.R.color.darker_gray);
		assertEquals(answered, holder.name.getCurrentTextColor() == grey);
		assertEquals(answered, holder.email.getCurrentTextColor() == grey);
		assertEquals(!answered, holder.accept.isEnabled());
		assertEquals(!answered, holder.refuse.isEnabled());
	}

	@Test
	public void openingListsTheMembersUnansweredInvitations() throws Exception {
		s90_accept_friend activity = open(true).get();

		ListView list = list(activity);
		assertEquals(2, list.getChildCount());
		assertEquals("Ann", row(activity, "ann@example.com").name.getText().toString());
		assertEquals("Carl", row(activity, "carl@example.com").name.getText().toString());
	}

	@Test
	public void acceptAndRefuseAreRecordedAndTheRowIsGreyedOut() throws Exception {
		s90_accept_friend activity = open(true).get();

		InviteList_Adapter.InviteHolder ann = row(activity, "ann@example.com");
		ann.accept.performClick();
		answered();
		assertEquals("accepted", service.getAnswer("1"));
		assertAnswered(ann, true);
		assertEquals(app.getString(R.string.lblMsg_Accepted), ShadowToast.getTextOfLatestToast());

		InviteList_Adapter.InviteHolder carl = row(activity, "carl@example.com");
		carl.refuse.performClick();
		answered();
		assertEquals("refused", service.getAnswer("2"));
		assertAnswered(carl, true);
		assertEquals(app.getString(R.string.lblMsg_Refused), ShadowToast.getTextOfLatestToast());

		// With both invitations answered, a refresh lists nothing, which shows that only
		// unanswered invitations appear.
		activity.findViewById(R.id.butRefresh).performClick();
		answered();
		assertEquals(0, list(activity).getChildCount());
	}

	@Test
	public void anAnswerTheServiceRefusesShowsItsMessageAndLeavesTheRow() throws Exception {
		s90_accept_friend activity = open(true).get();
		InviteList_Adapter.InviteHolder ann = row(activity, "ann@example.com");
		// meanwhile, the invitation is refused on another screen
		row(open(true).get(), "ann@example.com").refuse.performClick();

		// The second screen's refuse was queued first on the serial executor, so by the time this
		// accept runs, the service rejects it with E00003. That code's mapped text becomes the
		// alert, and the row stays active.
		ann.accept.performClick();
		answered();

		assertEquals(ErrorMapping.getErrorCodeString(app, "E00003"), latestAlertMessage());
		assertEquals("refused", service.getAnswer("1"));
		assertAnswered(ann, false);
	}

	@Test
	public void anUnreachableServiceGivesAnEmptyListAndTheE00004Message() throws Exception {
		// The server is stopped before the screen opens, so the first load fails and leaves the
		// list empty.
		service.stop();
		assertEquals(0, list(open(true).get()).getChildCount());

		// Restarting creates a new server, which the After method then stops.
		startTheService();
		s90_accept_friend activity = open(true).get();
		InviteList_Adapter.InviteHolder ann = row(activity, "ann@example.com");
		// The server is stopped only after the list has loaded, so just the accept fails and is
		// reported as E00004.
		service.stop();
		ann.accept.performClick();
		answered();

		assertEquals(ErrorMapping.getErrorCodeString(app, "E00004"), latestAlertMessage());
		assertTrue(latestAlertMessage().contains("can't be reached"));
		assertAnswered(ann, false);
	}

	@Test
	public void theServiceIsCalledAwayFromTheUiThread() throws Exception {
		List<Thread> callers = new ArrayList<Thread>();
		ProxySelector system = ProxySelector.getDefault();
		// HTTP connections ask the default ProxySelector about each URI. Wrapping it records the
		// thread behind every call while keeping the system's choice of proxy.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				callers.add(Thread.currentThread());
				return system.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			row(open(true).get(), "ann@example.com").accept.performClick();
			answered();
		} finally {
			// The system selector is restored even when a call fails, so later tests use the
			// ordinary one.
			ProxySelector.setDefault(system);
		}
		// Two calls are expected: the list load when the screen opens, and the accept.
		assertEquals(2, callers.size());
		assertFalse(callers.contains(Looper.getMainLooper().getThread()));
	}

	@Test
	public void errorMappingPicksTheArrayByLetterAndTheEntryByNumber() {
		// The digits after the letter are parsed as the index, so E00003 picks entry 3 of the
		// error array. W picks the warning array, and any other letter picks the info array.
		assertEquals(app.getResources().getStringArray(R.array.WebServicesError)[3], ErrorMapping.getErrorCodeString(app, "E00003"));
		assertEquals(app.getResources().getStringArray(R.array.WebServicesWarning)[0], ErrorMapping.getErrorCodeString(app, "W00000"));
		assertEquals(app.getResources().getStringArray(R.array.WebServicesInfo)[0], ErrorMapping.getErrorCodeString(app, "I00000"));
	}

	@Test
	public void refreshNeedsANetworkAndASignedInMember() throws Exception {
		// An empty HERMESID counts as nobody signed in, so refresh only alerts that there is
		// nothing to accept.
		signIn("");
		open(true).get().findViewById(R.id.butRefresh).performClick();
		assertEquals(app.getString(R.string.lblTitleNothingToAccept), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		signIn("bob@example.com");
		// While offline, refresh shows the network alert and the list stays empty.
		s90_accept_friend offline = open(false).get();
		offline.findViewById(R.id.butRefresh).performClick();
		assertEquals(app.getString(R.string.lblNetworkIsNATitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, list(offline).getChildCount());
	}

	@Test
	public void eitherBackButtonClosesTheScreen() throws Exception {
		for (int id : new int[] { R.id.butBack1, R.id.butBack2 }) {
			s90_accept_friend activity = open(true).get();
			activity.findViewById(id).performClick();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void aConfigurationChangeRequestsTheOtherOrientation() throws Exception {
		ActivityController<s90_accept_friend> controller = open(true);
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
		assertFalse(controller.get().isFinishing());
	}
}
