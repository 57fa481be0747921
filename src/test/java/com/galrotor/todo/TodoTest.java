package com.galrotor.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotor.bubbles.donate.Bubble;
import com.galrotor.bubbles.donate.BubbleSettings;
import com.galrotor.bubbles.donate.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TodoTest {

	private static TodoDatabase db() {
		return new TodoDatabase(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * setup() runs create, start and resume, so any dialog or preference write from startup has
	 * already happened when this returns.
	 */
	private static TodoDetails details(Intent intent) {
		return Robolectric.buildActivity(TodoDetails.class, intent).setup().get();
	}

	/** The todo bubbles of the running wallpaper as "type:contactId". */
	private static String todoBubbles(Bubble bubble) throws Exception {
		// The list is private, so it is read by reflection.
		Field f = Bubble.class.getDeclaredField("bubbles");
		f.setAccessible(true);
		StringBuilder out = new StringBuilder();
		for (Object item : (List<?>) f.get(bubble)) {
			Field type = item.getClass().getDeclaredField("type");
			Field id = item.getClass().getDeclaredField("contactId");
			type.setAccessible(true);
			id.setAccessible(true);
			if (type.getInt(item) <= -8) out.append(type.getInt(item)).append(':').append(id.getLong(item)).append(' ');
		}
		// trim drops the trailing space, so a single bubble reads exactly "-8:<id>".
		return out.toString().trim();
	}

	@Test
	public void editorSavesNewTodoByButtonAndEditsOneByKeyboardShowingTipOnce() throws Exception {
		TodoDetails first = details(new Intent());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(first.getSharedPreferences("bubblesettings", 0).getBoolean("todo", false));
		((EditText) first.findViewById(R.id.todo_edit_summary)).setText("Buy milk");
		((CheckBox) first.findViewById(R.id.checkBox1)).setChecked(true);
		// A checked alert box shows the alert_white_small icon; the unchecked box below leaves a
		// null bitmap.
		assertEquals(R.drawable.alert_white_small,
				shadowOf(((ImageView) first.findViewById(R.id.imgv)).getDrawable()).getCreatedFromResId());
		first.findViewById(R.id.todo_edit_button).performClick();
		assertTrue(first.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		assertEquals("Bubble added", ShadowToast.getTextOfLatestToast());
		Cursor c = db().queryAll();
		c.moveToFirst();
		long id = c.getLong(0);
		long created = c.getLong(3);
		// Waits a couple of milliseconds so that a rewritten timestamp on edit would differ from
		// created and fail the later check.
		Thread.sleep(2);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.galrotor.bubbles.fbreceiver", sent.getAction());
		assertEquals(1, sent.getIntExtra("todo_type", -1));
		assertEquals("Buy milk", sent.getStringExtra("todo_string"));
		assertEquals(id, sent.getLongExtra("todo_id", -1));

		int dialogs = ShadowDialog.getShownDialogs().size();
		// An "_id" extra loads the stored row into the form.
		TodoDetails second = details(new Intent().putExtra("_id", id));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		EditText summary = second.findViewById(R.id.todo_edit_summary);
		CheckBox alert = second.findViewById(R.id.checkBox1);
		assertEquals("Buy milk", summary.getText().toString());
		assertTrue(alert.isChecked());
		alert.setChecked(false);
		assertNull(((BitmapDrawable) ((ImageView) second.findViewById(R.id.imgv)).getDrawable()).getBitmap());
		summary.setText("Buy bread");
		// The keyboard's Done action saves just as the save button does.
		summary.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		c = db().queryAll();
		// The edit updates the same row instead of adding a second one.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Unchecking the alert stores type 0.
		assertEquals(0, c.getInt(1));
		assertEquals("Buy bread", c.getString(2));
		assertEquals(created, c.getLong(3));

		ActivityController<TodoDetails> third = Robolectric.buildActivity(TodoDetails.class, new Intent().putExtra("_id", id)).setup();
		// A new intent without "_id" clears the form; pausing with an empty summary then stores
		// nothing, so the count stays at 1.
		third.newIntent(new Intent());
		assertEquals("", ((EditText) third.get().findViewById(R.id.todo_edit_summary)).getText().toString());
		third.pause();
		assertEquals(1, db().queryAll().getCount());
	}

	@Test
	public void savedTodoBecomesWallpaperBubbleAndItsNextSaveReplacesIt() throws Exception {
		long id = db().insertTodo(1, "Call Ann");
		Bubble bubble = Robolectric.setupService(Bubble.class);
		Intent open = new Intent().putExtra("_id", id);
		details(open).findViewById(R.id.todo_edit_button).performClick();
		// Lets the service handle the save before its bubbles are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-8:" + id, todoBubbles(bubble));

		TodoDetails again = details(open);
		((CheckBox) again.findViewById(R.id.checkBox1)).setChecked(false);
		again.findViewById(R.id.todo_edit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second save swaps the -8 bubble for a single -9 one rather than adding a bubble.
		assertEquals("-9:" + id, todoBubbles(bubble));
	}

	@Test
	public void listAndSettingsButtonsOpenTheirScreensAndAnEmptyTodoIsNotStored() {
		ActivityController<TodoDetails> controller = Robolectric.buildActivity(TodoDetails.class).setup();
		TodoDetails details = controller.get();
		details.findViewById(R.id.todo_list).performClick();
		assertEquals(TodosOverview.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		// The list button leaves the editor open, while the settings button below finishes it.
		assertFalse(details.isFinishing());

		details.findViewById(R.id.todo_settings_button).performClick();
		assertEquals(BubbleSettings.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the editor with an empty summary stores no row.
		assertEquals(0, db().queryAll().getCount());
	}

	@Test
	public void listShowsNewestFirstOpensOneDeletesOneAndDeletesAllAfterYes() {
		TodoDatabase db = db();
		long older = db.insertTodo(0, "older");
		// Advances the clock by three hours, so "newer" gets a later date. queryAll returns newest
		// first, so the older row is last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		db.insertTodo(1, "newer");
		Cursor c = db.queryAll();
		c.moveToLast();
		long olderDate = c.getLong(3);

		TodosOverview overview = Robolectric.buildActivity(TodosOverview.class).setup().get();
		ListView list = overview.getListView();
		// Position 1 is the older row, because the list is newest first.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(TodoDetails.class.getName(), open.getComponent().getClassName());
		assertEquals(older, open.getLongExtra("_id", -1));
		assertTrue(overview.isFinishing());

		overview = Robolectric.buildActivity(TodosOverview.class).setup().get();
		list = overview.getListView();
		// Lets the list populate before its child views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());
		// The second line of each row shows the creation time relative to now.
		assertEquals(DateUtils.getRelativeTimeSpanString(olderDate).toString(),
				((TextView) list.getChildAt(1).findViewById(R.id.label2)).getText().toString());

		list.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		c = db.queryAll();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(older, c.getLong(0));
		// The list refreshes right after the delete.
		assertEquals(1, list.getCount());

		overview.findViewById(R.id.todo_deleteall_button).performClick();
		// Choosing the negative button keeps every row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.queryAll().getCount());
		overview.findViewById(R.id.todo_deleteall_button).performClick();
		// Choosing the positive button deletes every row and empties the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.queryAll().getCount());
		assertEquals(0, list.getCount());
	}
}
