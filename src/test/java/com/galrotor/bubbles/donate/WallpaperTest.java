package com.galrotor.bubbles.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galrotor.todo.TodoDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live wallpaper as its host drives it: the service, its engine, taps, frames and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Replaced by start() in every test, together with its engine.
	 */
	private Bubble bubble;
	private BubbleEngine engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("bubblesettings", 0);
		// Committed synchronously, so the setting is in place before start() builds the scene.
		prefs.edit().putBoolean("todo", true).commit();
		// These counters are static, so they are zeroed here instead of relying on a new service.
		Bubble.otherCount = Bubble.smsCount = Bubble.missedCallCount = 0;
		Bubble.facebookCount = Bubble.twitterCount = Bubble.gmailCount = 0;
		// Each test gets empty SMS and call tables.
		TableProvider.install();
	}

	/** The service starts (its licence check refuses), its engine gets a 320x480 screen. */
	private void start() {
		bubble = Robolectric.setupService(Bubble.class);
		engine = (BubbleEngine) bubble.onCreateEngine();
		// The engine's private mDrawingAllowed flag is forced on; the drawFrame calls below depend
		// on it.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// The 320x480 size matches the canvas the Host shadow gives the surface.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 480);
		// Runs work posted during start, such as the licence check's answer.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps the scene's order, so get(0) is the first matching item in the list.
	 */
	private List<BubbleItem> ofType(int type) {
		List<BubbleItem> items = new ArrayList<BubbleItem>();
		for (BubbleItem item : bubble.bubbles) {
			if (item.type == type) items.add(item);
		}
		return items;
	}

	/**
	 * Takes every item but the given ones out of the scene: the others stand at random places, where
	 * they may block a falling item or take a tap (the legacy canvas can't draw one off the screen).
	 */
	private void clearWayFor(BubbleItem... kept) {
		// Items are kept by equality with the given ones; the rest leave the list.
		bubble.bubbles.retainAll(Arrays.asList(kept));
	}

	/** Taps the item where nothing else is. */
	private void tap(BubbleItem item, float across) {
		clearWayFor(item);
		// across is the share of the width from the left edge, so 0.25 hits the left half and 0.75
		// the right; the tap is at half height.
		engine.onCommand(WallpaperManager.COMMAND_TAP, (int) (item.posX + item.width * across),
				(int) (item.posY + item.height / 2), 0, null, false);
	}

	/** Taps the item, lets the pop animation run out, returns what was started. */
	private Intent popAndAct(BubbleItem item, float across) {
		// A fixed place inside the 320x480 screen, so the tap lands on the item.
		item.posX = 100;
		item.posY = 100;
		tap(item, across);
		// The first frame starts the pop; 400 ms later, the following frames end the animation and
		// run the item's action.
		engine.drawFrame();
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		engine.drawFrame();
		engine.drawFrame();
		// Null when the pop started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void sceneFollowsTheSettingsAndMovesEveryFrame() {
		// Committed before start, so the first scene has 4 plain bubbles in colour 3, a foggy
		// background 2 and a heart for 555 at the front.
		prefs.edit().putInt("noofbubbles", 4).putString("bubbles_color2", "3,").putInt("background2", 2)
				.putString("mydarling", "555").putBoolean("todo", false).commit();
		start();
		assertEquals(4, ofType(-1).size());
		for (BubbleItem item : ofType(-1)) assertEquals(3, item.colorIndex);
		assertEquals(-2, bubble.bubbles.get(0).type);
		assertEquals("Add todo", ofType(-8).get(0).name);
		assertNotNull(bubble.background);
		assertTrue(bubble.foggyBackground);

		BubbleItem rising = ofType(-1).get(0);
		TableProvider.sms("111", 1000, 0);
		// An unread row for 111 keeps this message bubble from being dropped as read during the
		// frame.
		BubbleItem message = bubble.createBubble(bubble, "Ann", "111", 0, null, 7);
		rising.posY = 200;
		float messageY = message.posY;
		clearWayFor(rising, message);
		// One frame moves both the plain bubble and the message bubble upward.
		engine.drawFrame();
		assertTrue(rising.posY < 200);
		assertTrue(message.posY < messageY);
	}

	@Test
	public void fallingBubblesRiseToTheTopAndStackBeneathEachOther() {
		// An empty scene, so only the two message bubbles move.
		prefs.edit().putInt("noofbubbles", 0).putBoolean("todo", false).commit();
		start();
		BubbleItem below = bubble.createBubble(bubble, "Ann", "111", 0, null, 7);
		BubbleItem top = bubble.createBubble(bubble, "Bob", "222", 0, null, 8);
		below.posX = top.posX = 100;
		clearWayFor(below, top);
		// After 300 frames, top rests at 0 and below rests less than 5 pixels inside top's lower
		// edge.
		for (int i = 0; i < 300; i++) engine.drawFrame();
		assertEquals(0, top.posY, 0.01f);
		assertTrue(below.posY < top.height && below.posY > top.height - 5);
	}

	@Test
	public void themeChangeKeepsMessageAndCallBubbles() {
		prefs.edit().putInt("noofbubbles", 0).commit();
		start();
		bubble.createBubble(bubble, "Kim", "111", 0, null, 31);
		bubble.createBubble(bubble, "Lou", "222", 1, null, 32);
		prefs.edit().putBoolean("halloween", true).commit();
		assertEquals("Kim", ofType(0).get(0).name);
		assertEquals("Lou", ofType(1).get(0).name);
	}

	@Test
	public void tapPopsAPlainBubbleReplacesItScoresAndSounds() {
		// Gives every media source 100 ms of length, so the shadow player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		prefs.edit().putInt("noofbubbles", 1).putBoolean("bubblesound", true).commit();
		start();
		BubbleItem plain = ofType(-1).get(0);
		// One tap removes the bubble, adds a new plain one to keep the count at 1, adds 1 to the
		// score, records the hit, starts a pop animation and plays the sound.
		tap(plain, 0.5f);
		assertFalse(bubble.bubbles.contains(plain));
		assertEquals(1, ofType(-1).size());
		assertEquals(1, bubble.popScore);
		assertSame(plain, bubble.lastHit);
		assertNotNull(bubble.popAnimation);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bubble.popSound).getState());

		// Hiding releases the player; the next pop must not start the released one.
		engine.onVisibilityChanged(false);
		// Captured before hiding, so the test can compare it with the player the next pop uses.
		MediaPlayer released = bubble.popSound;
		tap(ofType(-1).get(0), 0.5f);
		assertNotSame(released, bubble.popSound);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bubble.popSound).getState());
	}

	@Test
	public void heartNeedsTwoTapsAndItsHalvesOpenTheContactOrDial() {
		prefs.edit().putInt("noofbubbles", 0).putString("mydarling", "555").commit();
		start();
		BubbleItem heart = ofType(-2).get(0);
		// Set directly, so opening the contact needs no lookup.
		heart.resolvedContactId = 42;
		heart.posX = 100;
		heart.posY = 100;
		// The first tap only arms heartPending; the heart stays in the scene.
		tap(heart, 0.25f);
		assertTrue(bubble.heartPending);
		assertTrue(bubble.bubbles.contains(heart));

		// Right half: the contact.
		Intent contact = popAndAct(heart, 0.75f);
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals("content://com.android.contacts/contacts/42", contact.getDataString());
		BubbleItem again = ofType(-2).get(0);
		assertNotSame(heart, again);
		assertEquals(42, again.resolvedContactId);

		// Left half: a call.
		again.posX = 100;
		again.posY = 100;
		// Armed again, then popped on the left half, the heart dials its number, 555.
		tap(again, 0.25f);
		Intent call = popAndAct(again, 0.25f);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555", call.getDataString());
	}

	@Test
	public void poppedNotificationsOpenWhatTheyStandFor() {
		prefs.edit().putInt("noofbubbles", 0).commit();
		start();
		Intent sms = popAndAct(bubble.createBubble(bubble, "Ann", "111", 0, null, 7), 0.5f);
		assertEquals("content://com.android.contacts/contacts/7", sms.getDataString());
		Intent calls = popAndAct(bubble.createBubble(bubble, "Bob", "222", 1, null, 8), 0.5f);
		assertEquals("vnd.android.cursor.dir/calls", calls.getType());
		Intent facebook = popAndAct(bubble.createBubble(bubble, "2 events", null, 2, null, -1), 0.5f);
		assertEquals("https://m.facebook.com/", facebook.getDataString());
		Intent twitter = popAndAct(bubble.createBubble(bubble, "1 mention", null, 6, null, -1), 0.5f);
		assertEquals("http://mobile.twitter.com/", twitter.getDataString());
		Intent gmail = popAndAct(bubble.createBubble(bubble, "1 email", null, 8, null, -1), 0.5f);
		assertEquals("http://m.gmail.com/", gmail.getDataString());
		Intent todo = popAndAct(bubble.createBubble(bubble, "Add todo", null, -8, null, -1), 0.5f);
		assertEquals(TodoDetails.class.getName(), todo.getComponent().getClassName());
		assertNull(popAndAct(bubble.createBubble(bubble, "", null, -1, null, -1), 0.5f));
	}

	@Test
	public void incomingMessageMakesABubbleForItsSender() {
		start();
		// SMS-DELIVER from +31641600986: "How are you?"
		String hex = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
		// Two hex digits make one byte, so the byte array is half as long as the string.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// The PDUs go under "pdus" as an Object array, the form this broadcast carries them in.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		idle();
		BubbleItem item = ofType(0).get(0);
		assertEquals("+31641600986", item.number);
		// With no contact found, the id is the number's digits: "+31641600986" gives 31641600986.
		assertEquals(31641600986L, item.contactId);
		// Not yet in the inbox: not dealt with.
		engine.drawFrame();
		assertTrue(bubble.bubbles.contains(item));
	}

	@Test
	public void missedCallMakesABubbleAndAnAnsweredOneNone() {
		start();
		TelephonyManager phone = (TelephonyManager) bubble.getSystemService(Context.TELEPHONY_SERVICE);
		// The service registered this listener when it started; the test calls it directly.
		PhoneStateListener listener = shadowOf(phone).getListener();
		TableProvider.call("333", null, CallLog.Calls.MISSED_TYPE);
		// 222 goes off the hook, which means the call was answered, so it makes no bubble.
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "222");
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "222");
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "222");
		assertTrue(ofType(1).isEmpty());
		// Rejected: not in the call log as missed.
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "444");
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "444");
		assertTrue(ofType(1).isEmpty());

		// 333 rang, went idle and is in the log as missed, so it makes a call bubble.
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "333");
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "333");
		assertEquals("333", ofType(1).get(0).number);
		// The call log cursor used for the check has been closed.
		assertTrue(TableProvider.last.isClosed());
	}

	@Test
	public void countAndTodoBroadcastsMakeAndReplaceBubbles() {
		start();
		// One broadcast carries six counts and makes one bubble each of types 2, 3, 4, 6, 7 and 8;
		// a count of 2 gives the name "2 events", possibly split by a line break.
		app.sendBroadcast(new Intent("com.galrotor.bubbles.fbreceiver").putExtra("notification_counts", 2)
				.putExtra("friend_requests_counts", 1).putExtra("messages", 3)
				.putExtra("twitter_message", "4").putExtra("mention", "1").putExtra("gmail_message", "5"));
		idle();
		for (int type : new int[] { 2, 3, 4, 6, 7, 8 }) assertEquals(1, ofType(type).size());
		assertEquals("2 events", ofType(2).get(0).name.replace('\n', ' '));

		// A count of 0 removes the type 2 bubble.
		app.sendBroadcast(new Intent("com.galrotor.bubbles.fbreceiver").putExtra("notification_counts", 0));
		idle();
		assertTrue(ofType(2).isEmpty());

		app.sendBroadcast(new Intent("com.galrotor.bubbles.fbreceiver").putExtra("todo_string", "Milk")
				.putExtra("todo_type", 1).putExtra("todo_id", 5L));
		idle();
		assertEquals(5, ofType(-8).get(0).contactId);
		app.sendBroadcast(new Intent("com.galrotor.bubbles.fbreceiver").putExtra("todo_string", "Milk!")
				.putExtra("todo_type", 0).putExtra("todo_id", 5L));
		idle();
		assertTrue(ofType(-8).isEmpty());
		assertEquals("Milk!", ofType(-9).get(0).name);
	}

	@Test
	public void readMessagesAndSeenCallsLoseTheirBubbles() {
		prefs.edit().putInt("noofbubbles", 0).commit();
		start();
		// 111 is unread, 222 read, 333 a new missed call, and 444 a missed call marked seen below;
		// one frame drops the read message and the seen call.
		TableProvider.sms("111", 1000, 0);
		TableProvider.sms("222", 1000, 1);
		TableProvider.call("333", null, CallLog.Calls.MISSED_TYPE);
		TableProvider.call("444", null, CallLog.Calls.MISSED_TYPE);
		TableProvider.db.execSQL("UPDATE calls SET new = 0 WHERE number = '444'");
		BubbleItem unread = bubble.createBubble(bubble, null, "111", 0, null, 1);
		BubbleItem read = bubble.createBubble(bubble, null, "222", 0, null, 2);
		BubbleItem missed = bubble.createBubble(bubble, null, "333", 1, null, 3);
		BubbleItem seen = bubble.createBubble(bubble, null, "444", 1, null, 4);
		engine.drawFrame();
		assertTrue(bubble.bubbles.contains(unread));
		assertFalse(bubble.bubbles.contains(read));
		assertTrue(bubble.bubbles.contains(missed));
		assertFalse(bubble.bubbles.contains(seen));
	}

	@Test
	public void refusedLicenceShowsTheLicenceBallAndRebuildsNotifications() {
		// With the licence refused, showing the engine rebuilds the scene with a single falling
		// plain bubble instead of 3, plus bubbles from the tables: one message and two calls,
		// since the voicemail also counts as a call.
		prefs.edit().putInt("noofbubbles", 3).commit();
		start();
		assertFalse(bubble.enabled);
		TableProvider.sms("111", 1000, 0);
		TableProvider.call("333", null, CallLog.Calls.MISSED_TYPE);
		TableProvider.call("444", null, CallLog.Calls.VOICEMAIL_TYPE);
		engine.onVisibilityChanged(true);
		List<BubbleItem> plain = ofType(-1);
		assertEquals(1, plain.size());
		assertTrue(plain.get(0).falling);
		assertEquals("111", ofType(0).get(0).number);
		assertEquals(2, ofType(1).size());

		// Hidden, the check runs again, and refuses again.
		engine.onVisibilityChanged(false);
		// Runs the repeated licence check's answer.
		idle();
		assertFalse(bubble.enabled);
	}

	@Test
	public void rebuiltMessagesAndCallsAreTheReceiversBubbles() {
		// 5551 resolves to Name1 with id 1, and 5552 to Name2; 0699 has no contact, so its number
		// is the name and 699 the id.
		Robolectric.buildContentProvider(SettingsTest.ContactsStandIn.class).create("com.android.contacts");
		prefs.edit().putInt("noofbubbles", 0).putBoolean("todo", false).commit();
		start();
		TableProvider.sms("5551", 1000, 0);
		// Two unread messages from one sender give one bubble, so four rows give two message
		// bubbles.
		TableProvider.sms("5551", 2000, 0);
		TableProvider.sms("0699", 1000, 0);
		TableProvider.sms("0699", 2000, 0);
		TableProvider.call("5552", null, CallLog.Calls.MISSED_TYPE);
		engine.onVisibilityChanged(true);
		List<BubbleItem> messages = ofType(0);
		assertEquals(2, messages.size());
		assertEquals("Name1", messages.get(0).name);
		assertEquals(1, messages.get(0).contactId);
		assertEquals("0699", messages.get(1).name);
		assertEquals(699, messages.get(1).contactId);
		assertEquals("Name2", ofType(1).get(0).name);

		// With SMS off, showing the engine again builds no message or call bubbles.
		prefs.edit().putBoolean("SMS", false).commit();
		engine.onVisibilityChanged(true);
		assertTrue(ofType(0).isEmpty() && ofType(1).isEmpty());
	}

	@Test
	public void scoresSurviveHideAndShow() {
		prefs.edit().putInt("noofbubbles", 1).putBoolean("facebookgame", true).commit();
		start();
		tap(ofType(-1).get(0), 0.5f);
		BubbleItem sms = bubble.createBubble(bubble, "Ann", "111", 0, null, 7);
		// Placed inside the screen so the tap reaches it.
		sms.posX = sms.posY = 200;
		tap(sms, 0.5f);
		// Hiding saves the totals: 2 pops, 1 under SP_S and 1 under SP_E; showing again reads them
		// back into the score and the static counters.
		engine.onVisibilityChanged(false);
		assertEquals(2, prefs.getLong("localtotalbubbles", 0));
		assertEquals(1, prefs.getInt("SP_S", 0));
		assertEquals(1, prefs.getInt("SP_E", 0));

		bubble.popScore = 0;
		Bubble.smsCount = Bubble.otherCount = 0;
		engine.onVisibilityChanged(true);
		assertEquals(2, bubble.popScore);
		assertEquals(1, Bubble.smsCount);
		assertEquals(1, Bubble.otherCount);
	}

	@Test
	public void pumpkinsLightThenSmashAndFlakesStay() {
		// The Halloween theme adds a background overlay, and the single item is a pumpkin of type
		// -5 to -7.
		prefs.edit().putInt("noofbubbles", 1).putBoolean("halloween", true).commit();
		start();
		assertNotNull(bubble.backgroundOverlay);
		BubbleItem pumpkin = bubble.bubbles.get(0);
		assertTrue(pumpkin.type <= -5 && pumpkin.type >= -7);
		// The first tap only lights the pumpkin; the second removes it, and a replacement keeps
		// the scene at one item.
		tap(pumpkin, 0.5f);
		assertTrue(pumpkin.revealed);
		assertTrue(bubble.bubbles.contains(pumpkin));
		tap(pumpkin, 0.5f);
		assertFalse(bubble.bubbles.contains(pumpkin));
		assertEquals(1, bubble.bubbles.size());

		// Switching to Christmas rebuilds the scene with type -1 flakes; a tapped flake stays, and
		// no new pop animation starts.
		prefs.edit().putBoolean("halloween", false).putBoolean("christmas", true).commit();
		BubbleItem flake = ofType(-1).get(0);
		PopAnimation smash = bubble.popAnimation;
		tap(flake, 0.5f);
		assertTrue(bubble.bubbles.contains(flake));
		assertSame(smash, bubble.popAnimation);
	}
}
