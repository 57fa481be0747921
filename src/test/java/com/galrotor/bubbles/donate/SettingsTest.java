/*
 * Drives the BubbleSettings preference activity the way a user does, by tapping list rows and
 * dialog entries, then reads the "bubblesettings" preferences file to check each choice is stored
 * under the key the wallpaper reads. ContactsStandIn is registered under the contacts authority
 * and answers the phone, lookup, photo and contact queries that picking a favourite makes: contact
 * 1 has a photo and a number, contact 2 a number only, and contact 3 neither. The click helpers
 * find a preference's row through the list adapter and idle the main looper, so handlers and
 * dialogs have run before anything is asserted. The last test runs the Bubble service's engine and
 * shows that committed settings reshape the scene at once, until the service is destroyed.
 */
package com.galrotor.bubbles.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Contacts: 1 has a photo and a number (5551), 2 a number only (5552), 3 neither. */
	public static class ContactsStandIn extends ContentProvider {
		/**
		 * Photo bytes served for contact 1 only; the favourites test expects darling.png to be
		 * written for contact 1 and no picture file for contact 2.
		 */
		static final byte[] PNG = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns come from the caller's projection, so each row below must list its
			// values in the order the caller asked for.
			MatrixCursor c = new MatrixCursor(projection);
			// Phone data query: the selection is read as "contact_id=<id>", and the number
			// returned is "555" followed by the id, so id 1 gives 5551; id 3 gets no row, which
			// the app reports as a contact with no number.
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				String id = selection.substring((Phone.CONTACT_ID + "=").length());
				if (selection.startsWith(Phone.CONTACT_ID + "=") && !id.equals("3"))
					c.addRow(new Object[] { "555" + id });
			} else if (uri.getPathSegments().get(0).equals("phone_lookup")) {
				String number = uri.getLastPathSegment();
				if (number.equals("5551") || number.equals("5552"))
					c.addRow(new Object[] { number.substring(3), "Name" + number.substring(3) });
			} else if (uri.getLastPathSegment().equals(Contacts.Photo.CONTENT_DIRECTORY)) {
				if (uri.getPathSegments().get(1).equals("1"))
					c.addRow(new Object[] { PNG });
			} else {
				// Any other URI, such as the picked contacts/2, is answered with its last segment
				// as the id and "Name" plus that id as the name.
				String id = uri.getLastPathSegment();
				c.addRow(new Object[] { id, "Name" + id });
			}
			return c;
		}

		/**
		 * Only query is used; the remaining provider methods do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * setup() runs the activity to resumed, so its preference list and adapter exist before any
	 * click.
	 */
	private static BubbleSettings open() {
		return Robolectric.buildActivity(BubbleSettings.class).setup().get();
	}

	/** Clicks the preference's row in the settings list, as a tap does. */
	@SuppressWarnings("deprecation")
	private static Preference click(BubbleSettings activity, String key) {
		// The row's position is found by comparing the adapter's items by identity with the
		// preference, instead of being assumed from the preference order.
		Preference pref = activity.getPreferenceManager().findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				// Idling the main looper runs whatever the click posted, such as showing the
				// preference's dialog, before the caller inspects it.
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		// Fails the test when the key has no visible row in the list.
		throw new AssertionError("no row for " + key);
	}

	/** Picks entry i in the list dialog the preference opened. */
	private static void pickEntry(BubbleSettings activity, String key, int i) {
		// The preference must be a DialogPreference whose dialog is an AlertDialog with a list; i
		// is a position in that list.
		ListView entries = ((AlertDialog) ((DialogPreference) click(activity, key)).getDialog()).getListView();
		entries.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences settings() {
		// Same file name as the app uses; mode 0 is MODE_PRIVATE.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("bubblesettings", 0);
	}

	@Test
	public void everySettingIsStoredUnderTheKeyTheWallpaperReads() {
		// One row click toggles a checkbox once, and the stored key can differ from the preference
		// key: bubbleasindicator is read back as SMS, and bubble_sound as bubblesound.
		BubbleSettings activity = open();
		click(activity, "bubbleasindicator");
		// Entry 3 of the bubble count list is stored as 15, and entry 1 of the background list as
		// 2, so the stored number is the entry's value, not its position.
		pickEntry(activity, "noofbubbles", 3);
		pickEntry(activity, "background2", 1);
		click(activity, "bubble_sound");
		click(activity, "halloween");
		click(activity, "christmas");
		click(activity, "localgame");
		SharedPreferences s = settings();
		assertFalse(s.getBoolean("SMS", true));
		assertEquals(15, s.getInt("noofbubbles", 0));
		assertEquals(2, s.getInt("background2", 0));
		assertTrue(s.getBoolean("bubblesound", false));
		assertTrue(s.getBoolean("halloween", false));
		assertTrue(s.getBoolean("christmas", false));
		// Unticking localgame also stores localgameshowpop as false, and leaves its checkbox
		// disabled and unticked.
		assertFalse(s.getBoolean("localgame", true));
		assertFalse(s.getBoolean("localgameshowpop", true));
		CheckBoxPreference showPop = (CheckBoxPreference) activity.getPreferenceManager().findPreference("localgame_showpop");
		assertFalse(showPop.isEnabled() || showPop.isChecked());
		// localgame has to be ticked again before the showpop row can be ticked.
		click(activity, "localgame");
		click(activity, "localgame_showpop");
		assertTrue(s.getBoolean("localgameshowpop", false));

		// Ticking facebookgame stores it and also opens a stats dialog, whose positive button
		// starts a VIEW intent for the site.
		click(activity, "facebookgame");
		assertTrue(s.getBoolean("facebookgame", false));
		AlertDialog stats = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Check your stats!", shadowOf(stats).getTitle().toString());
		stats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is posted, so the looper has to run before the started activity can
		// be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://m.facebook.com/", site.getDataString());
	}

	/** Ticks the favourite, returns the picked contact to the chooser request and checks the request. */
	private static void pickFavourite(BubbleSettings activity, String key, int requestCode, long contactId) {
		// The row click starts a chooser wrapping a PICK on the contacts table, and the request
		// code tells which slot the answer fills: the test below uses 2, 3 and 4 for the three
		// slots.
		click(activity, key);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, chooser.requestCode);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		// The result carries the URI contacts/<id>, which ContactsStandIn answers with the id and
		// the name "Name<id>".
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId))));
	}

	@Test
	public void favouriteContactsArePickedStoredAndRemoved() {
		// Registered under the contacts authority so the activity's contact queries reach it.
		Robolectric.buildContentProvider(ContactsStandIn.class).create("com.android.contacts");
		BubbleSettings activity = open();
		SharedPreferences s = settings();

		// Contact 1 stores number 5551 under mydarling and Name1 under myd1, writes darling.png,
		// and makes the row title the name.
		pickFavourite(activity, "mydarling", 2, 1);
		assertEquals("Darling saved", ShadowToast.getTextOfLatestToast());
		assertEquals("5551", s.getString("mydarling", null));
		assertEquals("Name1", s.getString("myd1", null));
		assertTrue(activity.getFileStreamPath("darling.png").exists());
		assertEquals("Name1", activity.getPreferenceManager().findPreference("mydarling").getTitle());

		// Contact 2 has a number but no photo, so the values are stored and no darling2.png is
		// written.
		pickFavourite(activity, "mydarling2", 3, 2);
		assertEquals("Darling saved, but no picture attached", ShadowToast.getTextOfLatestToast());
		assertEquals("5552", s.getString("mydarling2", null));
		assertEquals("Name2", s.getString("myd2", null));
		assertFalse(activity.getFileStreamPath("darling2.png").exists());

		// Contact 3 has no number, so nothing is stored for the third slot.
		pickFavourite(activity, "mydarling3", 4, 3);
		assertEquals("No number attached to contact", ShadowToast.getTextOfLatestToast());
		assertFalse(s.contains("mydarling3"));
		assertFalse(s.contains("myd3"));

		// Clicking a filled slot again clears its number, its name and its picture file.
		click(activity, "mydarling");
		assertFalse(s.contains("mydarling"));
		assertFalse(s.contains("myd1"));
		assertFalse(activity.getFileStreamPath("darling.png").exists());
	}

	/** Opens the picker through its row and returns its grid. */
	private static GridView grid(BubbleSettings activity, String key) {
		// The picker's dialog layout holds its choices in the grid gridView1.
		Dialog dialog = ((DialogPreference) click(activity, key)).getDialog();
		return (GridView) dialog.findViewById(R.id.gridView1);
	}

	private static void tap(GridView grid, int position) {
		// A fresh cell from the adapter stands in as the clicked view; the position doubles as the
		// item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean marked(GridView grid, int position) {
		// A chosen cell is drawn with a background and an unchosen one without; each call builds a
		// new view, so it shows the adapter's current state.
		return grid.getAdapter().getView(position, null, grid).getBackground() != null;
	}

	@Test
	public void colourPickersStoreAndMarkTheChoice() {
		BubbleSettings activity = open();
		SharedPreferences s = settings();

		GridView colours = grid(activity, "bubbles_color");
		// The cell after the last colour is the clear cell; it is marked while nothing is chosen.
		int clear = BubbleItem.colors.length;
		assertTrue(marked(colours, clear));
		// Taps on 0, 2 and the clear cell leave 0 and 2 marked and neither 1 nor clear marked;
		// nothing is stored until OK is pressed, and then the choice is written as "0,2,".
		tap(colours, 0);
		tap(colours, 2);
		tap(colours, clear);
		assertTrue(marked(colours, 0) && marked(colours, 2));
		assertFalse(marked(colours, 1) || marked(colours, clear));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0,2,", s.getString("bubbles_color2", null));

		// Each heart picker's preference key is paired with the settings key it stores to.
		String[][] hearts = { { "hearts_color_picker", "hearts_color" },
				{ "hearts_color2_picker", "hearts_color2" }, { "hearts_color3_picker", "hearts_color3" } };
		// These pickers store the tapped position at once and close; picker i stores i + 1, so the
		// second stores 2, and reopening it marks that cell instead of the clear cell.
		for (int i = 0; i < hearts.length; i++) {
			GridView grid = grid(activity, hearts[i][0]);
			assertTrue(marked(grid, clear));
			tap(grid, i + 1);
			assertEquals(i + 1, s.getInt(hearts[i][1], -1));
			assertNull(((DialogPreference) activity.getPreferenceManager().findPreference(hearts[i][0])).getDialog());
			grid = grid(activity, hearts[i][0]);
			assertTrue(marked(grid, i + 1));
			assertFalse(marked(grid, clear));
		}
	}

	/**
	 * Counts items whose type matches any of the given types; an item is counted once for each
	 * time its type is listed.
	 */
	private static int count(Bubble bubble, int... types) {
		int n = 0;
		for (BubbleItem item : bubble.bubbles)
			for (int t : types)
				if (item.type == t) n++;
		return n;
	}

	@Test
	public void runningWallpaperAppliesChangedSettings() {
		SharedPreferences s = settings();
		// With no count set, giving the engine a 320x480 surface builds 10 plain bubbles of type
		// -1.
		Bubble bubble = Robolectric.setupService(Bubble.class);
		BubbleEngine engine = (BubbleEngine) bubble.onCreateEngine();
		engine.onSurfaceChanged(null, 0, 320, 480);
		assertEquals(10, count(bubble, -1));

		// Only a commit happens here, and no frame is drawn, so the service must be listening to
		// the preferences file to rebuild at once.
		s.edit().putInt("noofbubbles", 5).commit();
		assertEquals(5, count(bubble, -1));

		s.edit().putString("bubbles_color2", "3,").commit();
		// Every plain bubble takes colour index 3 from "3,".
		for (BubbleItem item : bubble.bubbles)
			if (item.type == -1) assertEquals(3, item.colorIndex);

		// Setting a favourite number puts a heart of type -2 first in the list.
		s.edit().putString("mydarling", "5551").commit();
		assertEquals(-2, bubble.bubbles.get(0).type);

		// The Halloween theme swaps the 5 plain bubbles for 5 items of types -5 to -7 and keeps
		// the heart.
		s.edit().putBoolean("halloween", true).commit();
		assertEquals(0, count(bubble, -1));
		assertEquals(5, count(bubble, -5, -6, -7));
		assertEquals(1, count(bubble, -2));

		// After onDestroy the list is null and later commits do not rebuild it.
		bubble.onDestroy();
		s.edit().putString("mydarling", "5552").commit();
		assertNull(bubble.bubbles);
	}
}
