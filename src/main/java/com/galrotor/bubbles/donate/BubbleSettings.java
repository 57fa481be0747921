/*
 * Settings screen for the wallpaper: it inflates the preference XML, registers itself as the
 * change listener of each preference, and mirrors each new value into the private bubblesettings
 * preferences, sometimes under a different key. The three darling preferences start a contact
 * picker with request codes 2 to 4. onActivityResult then reads the picked contact's name, photo
 * and first phone number, stores them and writes the photo as a PNG file. Twitter and Gmail
 * sign-in handlers are kept in fields from onPreferenceChange until onActivityResult hands them a
 * result with code 0 or 1.
 */
package com.galrotor.bubbles.donate;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galrotor.gmail.GmailAuthenticator;
import com.galrotor.twitter.TwitterAuthenticator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BubbleSettings extends PreferenceActivity implements OnPreferenceChangeListener{
	
	/**
	 * Set when the Twitter box is checked; onActivityResult passes it the next RESULT_OK with
	 * request code 0, then clears it.
	 */
	private TwitterAuthenticator twitterHandler;
	/**
	 * Cleared after its one callback, so a second code-1 result finds null and is dropped.
	 */
	private GmailAuthenticator emailHandler;
	/**
	 * Kept so the local game toggle can enable, disable and uncheck this dependent checkbox.
	 */
	private Preference localGameShowPopPref;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		// Any non-OK result, such as a cancelled picker, is ignored, so a pending sign-in handler
		// stays set.
		if (resultCode == RESULT_OK) {			
			switch (requestCode) {
				case 0:					
					break;
				case 1:
					if (emailHandler != null)
					{
						emailHandler.handleCallback(intentData);						
						emailHandler = null;
					}
					return;
					
				// Codes 2, 3 and 4 come from the three darling pickers and share one path; the
				// code is checked again only when choosing where to store the contact.
				case 2:
				case 3:
				case 4:
					ContentResolver cr = getContentResolver();

				    // Column 0 of this projection is the contact id, which getString(0) below
				    // relies on.
				    Cursor cursor = cr.query(intentData.getData(),
				    		new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, 
				    		null,null,null);

			        // Both stay empty when the cursor has no row, and nothing is stored in that
			        // case.
			        String name = "";
			        String number = "";

			        if (cursor != null)
			        {			        	
				        if(cursor.moveToFirst())
				        {
				            name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				            String contactId = cursor.getString(0);
				            Bitmap photo = null;
				            
				            // The photo is fetched by the contact's content URI; a null result
				            // still saves the contact, just without an image file.
				            photo = BubbleHelper.contactPhoto(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId)));
				            
				            // Phone rows are matched by the picked contact's id; when a contact
				            // has several numbers, only the first row returned is used.
				            Cursor cur = cr.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER}, 
				                    Phone.CONTACT_ID + "=" + contactId,
				             		null, null);

				            if (cur != null)
					        {
				            	if(cur.moveToFirst())
				            	{
				                    number = cur.getString(0);
				                    if (number != null)
				                    {
										// All writes below go to one editor and are committed
										// together after the image step.
										SharedPreferences.Editor editor = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).edit();
										
										String filename = null;

										// Maps the request code to a slot: 2 writes the number
										// under mydarling, the name under myd1 and the photo to
										// darling.png; 3 and 4 use mydarling2/myd2/darling2.png
										// and mydarling3/myd3/darling3.png. The title changes on
										// screen now, and onCreate restores it later from the myd
										// key.
										switch (requestCode) {
											case 2:
												getPreferenceManager().findPreference("mydarling").setTitle(name);											
												editor.putString("mydarling", number);
												editor.putString("myd1", name);
												filename = "darling.png";
												break;
											case 3:
												getPreferenceManager().findPreference("mydarling2").setTitle(name);
												editor.putString("mydarling2", number);
												editor.putString("myd2", name); 
												filename = "darling2.png";
												break;
											case 4:
												getPreferenceManager().findPreference("mydarling3").setTitle(name);
												editor.putString("mydarling3", number);	
												editor.putString("myd3", name); 
												filename = "darling3.png";
												break;
										}
										
										// The commit comes after the file write, so if opening or
										// writing the file throws, neither number nor name is
										// stored; FileNotFoundException is caught first and only
										// prints a trace, while other IOExceptions show a toast.
										try {
											if (photo != null && filename != null)
											{
												// Written to the app's private files directory,
												// where the uncheck branch of onPreferenceChange
												// finds it again through getFileStreamPath and
												// deletes it.
												FileOutputStream fo = openFileOutput(filename, Context.MODE_PRIVATE);												
												photo.compress(CompressFormat.PNG, 100, fo);
												fo.close();
												
												Toast.makeText(this, "Darling saved", Toast.LENGTH_SHORT).show();
											}
											else
											{
												Toast.makeText(this, "Darling saved, but no picture attached", Toast.LENGTH_SHORT).show();
											}
											editor.commit();
											
										} catch (FileNotFoundException e) {												
											e.printStackTrace();
										} catch (IOException e) {
											Toast.makeText(this, "Failed to use contact", Toast.LENGTH_SHORT).show();
										}
				                    }
				                    else
				                    	Toast.makeText(this, "No number attached to contact", Toast.LENGTH_SHORT).show();			                    
				            	}
				            	else
				            	{
				            		Toast.makeText(this, "No number attached to contact", Toast.LENGTH_SHORT).show();
				            	}
				                cur.close();
					        }
				            else
				            {
				            	Toast.makeText(this, "No number attached to contact", Toast.LENGTH_SHORT).show();
				            }
				        }
				        cursor.close();
			        }
					return;
				// Only the Twitter sign-in (code 0) goes on to its callback; other codes return.
				default:
					return;
			}
			
			// Hand any pending Twitter sign-in the result
			if (twitterHandler != null)
			{
				twitterHandler.handleCallback(intentData);						
				// Cleared so each handler receives at most one result.
				twitterHandler = null;
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "apkmania.com", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);
		
		// The XML must be inflated first, and every key looked up below must exist in it, or
		// findPreference returns null and the next call throws.
		addPreferencesFromResource(R.xml.bubble_settings);
		Preference mydarlingPreference = getPreferenceManager().findPreference("mydarling");
		mydarlingPreference.setOnPreferenceChangeListener(this);

		Preference mydarlingPreference2 = getPreferenceManager().findPreference("mydarling2");
		mydarlingPreference2.setOnPreferenceChangeListener(this);
		
		Preference mydarlingPreference3 = getPreferenceManager().findPreference("mydarling3");
		mydarlingPreference3.setOnPreferenceChangeListener(this);
		
		// Restores the contact names saved by onActivityResult as titles; a null name, never
		// picked or since cleared, keeps the title from the XML.
		SharedPreferences settings = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);

		String myd1 = settings.getString("myd1", null);
		String myd2 = settings.getString("myd2", null);
		String myd3 = settings.getString("myd3", null);
		
		if (myd1 != null)
			mydarlingPreference.setTitle(myd1);
		
		if (myd2 != null)
			mydarlingPreference2.setTitle(myd2);
		
		if (myd3 != null)
			mydarlingPreference3.setTitle(myd3);
		
		Preference backgroundPreference = getPreferenceManager().findPreference("background2");
		backgroundPreference.setOnPreferenceChangeListener(this);

		Preference bubbleasindicatorPreference = getPreferenceManager().findPreference("bubbleasindicator");
		bubbleasindicatorPreference.setOnPreferenceChangeListener(this);

		Preference noofbubblesPreference = getPreferenceManager().findPreference("noofbubbles");
		noofbubblesPreference.setOnPreferenceChangeListener(this);

		Preference facebookPreference = getPreferenceManager().findPreference("facebook");
		facebookPreference.setOnPreferenceChangeListener(this);
		
		Preference facebooggamePreference = getPreferenceManager().findPreference("facebookgame");
		facebooggamePreference.setOnPreferenceChangeListener(this);

		Preference loggamePreference = getPreferenceManager().findPreference("localgame");
		loggamePreference.setOnPreferenceChangeListener(this);
		
		localGameShowPopPref = getPreferenceManager().findPreference("localgame_showpop");
		localGameShowPopPref.setOnPreferenceChangeListener(this);
		
		Preference twitterPreference = getPreferenceManager().findPreference("twitter");
		twitterPreference.setOnPreferenceChangeListener(this);
		
		Preference emailPreference = getPreferenceManager().findPreference("email");
		emailPreference.setOnPreferenceChangeListener(this);
		
		Preference bubblesoundPreference = getPreferenceManager().findPreference("bubble_sound");
		bubblesoundPreference.setOnPreferenceChangeListener(this);
		
		Preference halloweenPreference = getPreferenceManager().findPreference("halloween");
		halloweenPreference.setOnPreferenceChangeListener(this);
		
		Preference xmasPreference = getPreferenceManager().findPreference("christmas");
		xmasPreference.setOnPreferenceChangeListener(this);
		
		// Records an analytics event each time the screen is created.
		FlurryAgent.logEvent("settings");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Compares the key against each handled name in turn and mirrors the value. Returning true
	 * lets the preference keep the new value, while the sign-in branches return false so the
	 * checkbox stays as it was and the handler is given the checkbox instead.
	 */
	@Override
	public boolean onPreferenceChange(Preference p_preference, Object p_value) {
		
		boolean handled = true;
		
		// Changes are mirrored into the bubblesettings file, which onCreate and DialogPref also
		// read.
		SharedPreferences settings = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Keys compare case-insensitively and the first matching branch wins; an unmatched key
		// changes nothing and returns true.
		if (p_preference.getKey().compareToIgnoreCase("bubbleasindicator") == 0)
		{
			if (p_value != null)
			{
				boolean bValue = (Boolean)p_value;
				// Stored under SMS, not under the preference's own key.
				editor.putBoolean("SMS", bValue);
				editor.commit();				
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("noofbubbles") == 0)
		{
			if (p_value != null)
			{
				// List values arrive as strings, so a choice of "5" is stored as the int 5.
				editor.putInt("noofbubbles", Integer.parseInt((String)p_value));
				editor.commit();
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("background2") == 0)
		{
			if (p_value != null)
			{
				int choice = Integer.parseInt((String)p_value);
				editor.putInt("background2", choice);
				editor.commit();
			}
		}
		
		else if (p_preference.getKey().compareToIgnoreCase("mydarling") == 0)
		{
			if (p_value != null)
			{
				// Checking starts the contact picker with code 2 for onActivityResult; unchecking
				// removes the stored number and name and deletes darling.png. The next two
				// branches do the same with codes 3 and 4.
				boolean editEnabled = (Boolean)p_value;
				
				if (editEnabled == true)
				{
					Intent intent = new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI );  
				    startActivityForResult(Intent.createChooser(intent, "Select your darling"), 2);
				}
				else
				{
					editor.remove("myd1");
					// Both removals go out in the one commit chained on the editor.
					editor.remove("mydarling").commit();
					
					// Resolves to the same private file that openFileOutput wrote.
					File file = getFileStreamPath("darling.png");
					
					if (file != null && file.exists())
						file.delete();
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("mydarling2") == 0)
		{
			if (p_value != null)
			{
				boolean editEnabled = (Boolean)p_value;
				
				if (editEnabled == true)
				{
					Intent intent = new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI );  
				    startActivityForResult(Intent.createChooser(intent, "Select your darling"), 3);
				}
				else
				{
					editor.remove("myd2");
					editor.remove("mydarling2").commit();
					
					File file = getFileStreamPath("darling2.png");
					
					if (file != null && file.exists())
						file.delete();
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("mydarling3") == 0)
		{
			if (p_value != null)
			{
				boolean editEnabled = (Boolean)p_value;
				
				if (editEnabled == true)
				{
					Intent intent = new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI );  
				    startActivityForResult(Intent.createChooser(intent, "Select your darling"), 4);
				}
				else
				{
					editor.remove("myd3");
					editor.remove("mydarling3").commit();
					
					File file = getFileStreamPath("darling3.png");
					
					if (file != null && file.exists())
						file.delete();
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("facebook") == 0)
		{
			if (p_value != null)
			{
				boolean bValue = (Boolean)p_value;
				if (bValue == true)
				{
		            // Requires the facebook preference to be a CheckBoxPreference, or this cast
		            // throws.
		            CheckBoxPreference facebookPref = (CheckBoxPreference) p_preference;
		            handled = false;
		            
					FacebookLoginSuccessHandler fbHandler = new FacebookLoginSuccessHandler(this, this, editor, facebookPref);
		            
		            fbHandler.ensureLoggedIn();
				}
				else
				{
					FacebookLogout fbHandler = new FacebookLogout(this, this);
					fbHandler.logout();
					// Signing out clears the stored flag at once, with no callback.
					editor.putBoolean("facebook", false);
					editor.commit();
				}
			}
		}
		
		else if (p_preference.getKey().compareToIgnoreCase("facebookwall") == 0)
		{
			if (p_value != null)
			{
				editor.putInt("facebookwall", Integer.parseInt((String)p_value));
				editor.commit();
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("twitter") == 0)
		{
			if (p_value != null)
			{
				boolean bValue = (Boolean)p_value;
				if (bValue == true)
				{
		            CheckBoxPreference twitterPref = (CheckBoxPreference) p_preference;
		            handled = false;
		            
					// Replaces any handler still pending from an earlier attempt.
					twitterHandler = new TwitterLoginHandler(this, this, editor, twitterPref);
				}
				else
				{
					new TwitterLogout(this, this);
					editor.putBoolean("twitter", false);
					editor.commit();
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("email") == 0)
		{
			if (p_value != null)
			{
				boolean bValue = (Boolean)p_value;
				if (bValue == true)
				{
					handled = false;

					CheckBoxPreference emailPref = (CheckBoxPreference) p_preference;
					// GmailLoginHandler is kept as emailHandler and receives request code 1 in
					// onActivityResult.
					emailHandler = new GmailLoginHandler(this, this, editor, emailPref);
				}
				else
				{
					new GmailLogout(this, this);
					// Stored under gmail rather than email.
					editor.putBoolean("gmail", false);
					editor.commit();
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("bubble_sound") == 0)
		{
			// enable sound
			if (p_value != null)
			{
				boolean enabled = (Boolean)p_value;

				// Both arms store the new value as it is, under bubblesound; the halloween and
				// christmas branches below follow the same pattern.
				if (enabled == true)
				{
					editor.putBoolean("bubblesound", true);
					editor.commit();
				}
				else
				{
					editor.putBoolean("bubblesound", false);
					editor.commit();				
				}
			}
		}
		else if (p_preference.getKey().compareToIgnoreCase("halloween") == 0)
		{
			if (p_value != null)
			{
				boolean enabled = (Boolean)p_value;

				if (enabled == true)
				{
					editor.putBoolean("halloween", true);
					editor.commit();
				}
				else
				{
					editor.putBoolean("halloween", false);
					editor.commit();				
				}
			}			
		}
		else if (p_preference.getKey().compareToIgnoreCase("christmas") == 0)
		{
			if (p_value != null)
			{
				boolean enabled = (Boolean)p_value;

				if (enabled == true)
				{
					editor.putBoolean("christmas", true);
					editor.commit();
				}
				else
				{
					editor.putBoolean("christmas", false);
					editor.commit();				
				}
			}			
		}
		else if (p_preference.getKey().compareToIgnoreCase("facebookgame") == 0)
		{
			if (p_value != null)
			{
				boolean bValue = (Boolean)p_value;
				if (bValue == true)
				{
					// The flag is committed before the stats dialog shows, so dismissing the
					// dialog does not undo it.
					editor.putBoolean("facebookgame", true);
					editor.commit();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle("Check your stats!");
					builder.setMessage("Go to your facebook account and check your popping stats with the \"Live Wallpaper Bubbles by Brightwave\" app!");						
					builder.setPositiveButton("OK", new StatsDialogClickListener(this));
					builder.show();						
				}
				else
				{
					editor.putBoolean("facebookgame", false);
					editor.commit();				
				}
			}			
		}
		else if (p_preference.getKey().compareToIgnoreCase("localgame") == 0)
		{
			// enable local game
			if (p_value != null)
			{
				boolean enabled = (Boolean)p_value;

				if (enabled == true)
				{
					editor.putBoolean("localgame", true);
					editor.commit();
					
					// Re-enables the dependent option without checking it.
					localGameShowPopPref.setEnabled(true);
				}
				else
				{
					editor.putBoolean("localgame", false);
					// Turning the game off also forces show-pop off: it is stored false, then
					// disabled and unchecked on screen. setChecked does not call
					// onPreferenceChange, so the mirrored key is written here directly, and one
					// commit covers both keys.
					editor.putBoolean("localgameshowpop", false);
					localGameShowPopPref.setEnabled(false);
					((CheckBoxPreference) localGameShowPopPref).setChecked(false);
					editor.commit();				
				}
			}			
		}
		else if (p_preference.getKey().compareToIgnoreCase("localgame_showpop") == 0)
		{
			if (p_value != null)
			{
				boolean enabled = (Boolean)p_value;

				if (enabled == true)
				{
					// Mirrored as localgameshowpop, without the underscore of the preference key.
					editor.putBoolean("localgameshowpop", true);
					editor.commit();
				}
				else
				{
					editor.putBoolean("localgameshowpop", false);
					editor.commit();				
				}
			}			
		}
		return handled;
	}
	
	
}
