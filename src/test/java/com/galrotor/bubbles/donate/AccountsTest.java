package com.galrotor.bubbles.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accounts.AccountsServer;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galrotor.facebook.FacebookLogin;
import com.galrotor.facebook.FacebookProvider;
import com.galrotor.facebook.JsonStreamReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("bubblesettings", 0);
	private AccountsServer server;

	@Before
	public void startServer() throws Exception {
		server = new AccountsServer(0);
		server.start();
		prefs.edit().putString("accounts_server", "http://localhost:" + server.port()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void click(BubbleSettings settings, CheckBoxPreference box) {
		box.performClick(settings.getPreferenceScreen());
	}

	/** Ticks the box and opens the sign-in page that BubbleSettings started. */
	private static ForumWeb tick(BubbleSettings settings, CheckBoxPreference box) {
		click(settings, box);
		Intent started = shadowOf(settings).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ForumWeb.class, started).setup().get();
	}

	/** Where the page that ForumWeb loaded redirects to. */
	private static String redirect(ForumWeb web) throws Exception {
		WebView view = web.findViewById(R.id.webview);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	/** ForumWeb is sent to url; its result goes back to BubbleSettings. */
	private static void follow(BubbleSettings settings, ForumWeb web, String url) {
		WebView view = web.findViewById(R.id.webview);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		assertTrue(web.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void addItem(String service, String kind) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/" + service
				+ "/items?kind=" + kind).openConnection();
		post.setRequestMethod("POST");
		assertEquals(200, post.getResponseCode());
	}

	private static Set<Integer> types(Bubble bubble) {
		Set<Integer> types = new HashSet<Integer>();
		if (bubble.bubbles != null) {
			for (BubbleItem item : bubble.bubbles) {
				types.add(item.type);
			}
		}
		return types;
	}

	@Test
	public void facebookSignInStoresTheSessionAndSignOutClearsIt() {
		BubbleSettings settings = Robolectric.setupActivity(BubbleSettings.class);
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("facebook");
		SharedPreferences session = app.getSharedPreferences("facebook-session", 0);

		click(settings, box);
		String token = session.getString("access_token", null);
		assertNotNull(token);
		assertTrue(session.getLong("expires_in", 0) > System.currentTimeMillis());
		assertEquals(token, FacebookLogin.getAccessToken(app));
		assertEquals("Facebook login successful!", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("facebook", false));
		assertTrue(box.isChecked());

		click(settings, box);
		assertTrue(session.getAll().isEmpty());
		assertNull(FacebookLogin.getAccessToken(app));
		assertFalse(prefs.getBoolean("facebook", true));
		assertFalse(box.isChecked());

		int toasts = ShadowToast.shownToastCount();
		click(settings, box);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/** Ticking signs in through the server's page in ForumWeb; unticking forgets the token. */
	private void signsInThroughItsPageAndSignsOut(String key, String account) throws Exception {
		BubbleSettings settings = Robolectric.setupActivity(BubbleSettings.class);
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
		ForumWeb web = tick(settings, box);
		String location = redirect(web);
		follow(settings, web, location);
		assertEquals(Uri.parse(location).getQueryParameter("token"), prefs.getString(account + "_token", null));
		assertEquals(box.getTitle() + " login successful!", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean(account, false));
		assertTrue(box.isChecked());

		click(settings, box);
		assertFalse(prefs.contains(account + "_token"));
		assertFalse(prefs.getBoolean(account, true));
		assertFalse(box.isChecked());
	}

	@Test
	public void twitterSignsInThroughItsPageAndSignsOut() throws Exception {
		signsInThroughItsPageAndSignsOut("twitter", "twitter");
	}

	@Test
	public void gmailSignsInThroughItsPageAndSignsOut() throws Exception {
		signsInThroughItsPageAndSignsOut("email", "gmail");
	}

	@Test
	public void signInWithoutATokenFailsAndStoresNothing() {
		BubbleSettings settings = Robolectric.setupActivity(BubbleSettings.class);
		for (String key : new String[] { "twitter", "email" }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			follow(settings, tick(settings, box), "bubbles://signed-in");
			assertEquals(box.getTitle() + " login failed.", ShadowToast.getTextOfLatestToast());
			assertFalse(box.isChecked());
		}
		assertEquals(Set.of("accounts_server"), prefs.getAll().keySet());
	}

	@Test
	public void pollerBringsEachAccountsCountsToTheRunningWallpaper() throws Exception {
		Bubble bubble = Robolectric.setupService(Bubble.class);
		addItem("facebook", "notification_counts");
		addItem("facebook", "notification_counts");
		addItem("facebook", "friend_requests_counts");
		addItem("facebook", "messages");
		addItem("gmail", "gmail_message");
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "f").commit();
		prefs.edit().putBoolean("facebook", true).putBoolean("twitter", true).putString("twitter_token", "t")
				.putBoolean("gmail", true).putString("gmail_token", "g").commit();

		Poller poller = Robolectric.buildService(Poller.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(poller).isStoppedBySelf());
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> sent.getAction().equals("com.galrotor.bubbles.fbreceiver")).count() == 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(types(bubble).containsAll(Arrays.asList(2, 3, 4, 8)));
		// Nothing unread on Twitter: no "0 messages" or "0 mentions" bubble.
		assertFalse(types(bubble).contains(6) || types(bubble).contains(7));
		assertEquals(2, prefs.getInt("notification_counts", 0));

		addItem("twitter", "twitter_message");
		addItem("twitter", "mention");
		Robolectric.buildService(Poller.class).create().startCommand(0, 2);
		waitFor(() -> types(bubble).containsAll(Arrays.asList(6, 7)));
	}

	@Test
	public void withoutNetworkPollingWaitsForAConnectionAndStopsWithNoAccountOn() throws Exception {
		Bubble bubble = Robolectric.setupService(Bubble.class);
		addItem("twitter", "twitter_message");
		prefs.edit().putBoolean("twitter", true).putString("twitter_token", "t").commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		bubble.startPolling();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(1, shadowOf(app).getReceiversForIntent(connectivityChange).size());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(connectivityChange);
		waitFor(() -> types(bubble).contains(7));

		prefs.edit().putBoolean("twitter", false).commit();
		ServiceController<Poller> poller = Robolectric.buildService(Poller.class).create().startCommand(0, 2);
		waitFor(() -> shadowOf(poller.get()).isStoppedBySelf());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(connectivityChange).isEmpty());
	}

	@Test
	public void friendsProviderInsertsQueriesUpdatesAndDeletes() {
		Robolectric.setupContentProvider(FacebookProvider.class, "com.galrotor.facebook_bubble");
		ContentResolver resolver = app.getContentResolver();
		Uri friends = Uri.parse("content://com.galrotor.facebook_bubble/FRIENDS");
		ContentValues ann = new ContentValues();
		ann.put("_id", "12");
		ann.put("text", "Ann");
		Uri annUri = resolver.insert(friends, ann);
		ContentValues bob = new ContentValues();
		bob.put("_id", "11");
		bob.put("text", "Bob");
		resolver.insert(friends, bob);

		Cursor all = resolver.query(friends, new String[] { "text" }, null, null, null);
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals("Bob", all.getString(0));
		Cursor one = resolver.query(annUri, new String[] { "text" }, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals("Ann", one.getString(0));

		ContentValues selected = new ContentValues();
		selected.put("selected", 1);
		assertEquals(1, resolver.update(annUri, selected, null, null));
		assertEquals(1, resolver.query(friends, null, "selected = 1", null, null).getCount());
		assertEquals(1, resolver.delete(annUri, null, null));
		assertEquals(1, resolver.query(friends, null, null, null, null).getCount());

		assertEquals("com.galrotor.facebook/all", resolver.getType(friends));
		assertEquals("com.galrotor.facebook/item", resolver.getType(annUri));
		assertThrows(IllegalArgumentException.class,
				() -> resolver.delete(Uri.parse("content://com.galrotor.facebook_bubble/ENEMIES"), null, null));
	}

	@Test
	public void forumWebLoadsItsPageAndBackStepsThroughHistoryBeforeFinishing() {
		Intent intent = new Intent(app, ForumWeb.class).putExtra("url", "http://localhost/forum");
		ForumWeb web = Robolectric.buildActivity(ForumWeb.class, intent).setup().get();
		WebView view = web.findViewById(R.id.webview);
		assertEquals("http://localhost/forum", shadowOf(view).getLastLoadedUrl());
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/forum/2"));
		shadowOf(view).setCanGoBack(true);

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		web.dispatchKeyEvent(down);
		web.dispatchKeyEvent(up);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadowOf(view).setCanGoBack(false);
		web.dispatchKeyEvent(down);
		web.dispatchKeyEvent(up);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertTrue(web.isFinishing());

		ForumWeb bare = Robolectric.buildActivity(ForumWeb.class).setup().get();
		bare.dispatchKeyEvent(down);
		bare.dispatchKeyEvent(up);
		assertTrue(bare.isFinishing());
	}

	@Test
	public void jsonReaderReadsObjectsAndArraysAndGivesNullOnBadInput() {
		assertEquals(3, JsonStreamReader.readJsonObject(stream("{\"messages\": 3}")).optInt("messages"));
		assertEquals("b", JsonStreamReader.readJsonArray(stream("[\"a\",\n\"b\"]")).optString(1));
		assertNull(JsonStreamReader.readJsonObject(stream("")));
		assertNull(JsonStreamReader.readJsonArray(stream("{\"a\": ")));
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
