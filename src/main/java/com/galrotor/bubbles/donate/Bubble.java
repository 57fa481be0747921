package com.galrotor.bubbles.donate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrotor.facebook.FacebookLogin;
import com.galrotor.todo.TodoDetails;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the preference listener at the end of setupBubbles, so every setting change
 * reaches onSharedPreferenceChanged and updates the fields below on the live service.
 */
public class Bubble extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Popped bubble counts per type
	public static int otherCount = 0;
	/**
	 * These counters rise in popBubbleAt only while facebookGame is true and are never reset here;
	 * being static, they are shared by every engine and readable from other classes.
	 */
	public static int smsCount = 0;
	public static int missedCallCount = 0;
	public static int facebookCount = 0;
	public static int twitterCount = 0;
	public static int gmailCount = 0;
	
	/**
	 * True between onCreate and onDestroy.
	 */
	public static boolean running = false;

	// Sound player
	MediaPlayer popSound;
	
	// Pollers
	private PendingIntent pollIntent;
	
	/**
	 * handlerTask is posted once in onCreate and removed from handler in onDestroy.
	 */
	Handler handler;
	Runnable handlerTask;
		
	// Screen size for proper bitmap scaling
	int screenWidth;
	/**
	 * Set by setupBubbles, handed to every BubbleItem, and compared with bitmap sizes in
	 * loadBackground to decide whether a background must be stretched.
	 */
	int screenHeight;
	float backgroundOffset;
	
	/**
	 * Kept so onDestroy can detach phoneListener from the same manager.
	 */
	private TelephonyManager telephonyManager;
	/**
	 * Replaced on every successful pop; it holds the pop image placed over the popped item's
	 * position.
	 */
	PopAnimation popAnimation ;
	/**
	 * The item most recently popped; its bitmap has already been swapped for the pop image.
	 */
	BubbleItem lastHit = null;
	
	/**
	 * Counts pops while localGame is on; the value is drawn onto the pop image.
	 */
	long popScore = 0;
	/**
	 * Forces the score onto the next pop image even when showPopScore is false; popBubbleAt clears
	 * it after drawing once.
	 */
	boolean scoreChanged = false;
	boolean showPopScore = false;

	/**
	 * Set by the first tap on a heart; only a second tap while it is set pops the heart.
	 */
	boolean heartPending = false;
	
	final Handler mainHandler = new Handler();
	
	// The list of bubbles:
	ArrayList<BubbleItem> bubbles = null;

	// Backgrounds:
	Bitmap background = null;
	/**
	 * Only the Halloween theme gives a non-null overlay; loadBackground assigns both fields at its
	 * end.
	 */
	Bitmap backgroundOverlay = null;

	/**
	 * These flags mirror preferences, read in setupBubbles and kept current by
	 * onSharedPreferenceChanged.
	 */
	boolean smsEnabled = true;
	boolean soundEnabled = false;
	boolean facebookGame = false;
	boolean localGame = true;
	/**
	 * When both theme flags are set, Halloween wins everywhere a theme number is chosen, because
	 * it is tested first.
	 */
	boolean halloween = false;
	boolean christmas = false;
	
	/**
	 * Number of plain bubbles refreshBubbles creates; the preference default is 10.
	 */
	int bubbleCount = 0;
	/**
	 * Comma-terminated list of colour indices, such as "0,3,", from which getBubbleBitmap picks
	 * one at random; an index at or beyond BubbleItem.colors.length means a clear bubble.
	 */
	String bubbleColors = "";
	boolean ringing = false;
	
	// The observers
	private final BroadcastReceiver smsReceiver = new IncomingSmsReceiver(this);
	/**
	 * Registered in onCreate for the custom "com.galrotor.bubbles.fbreceiver" action and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver fbReceiver = new NotificationCountReceiver(this);
	/**
	 * Listens for call state from onCreate until onDestroy sets LISTEN_NONE.
	 */
	private final PhoneStateListener phoneListener = new CallStateListener(this);
    
	/**
	 * Set to true whenever the foggy background is chosen, whether or not it had to be stretched.
	 */
	boolean foggyBackground = false;
	
	boolean enabled = true;
	
	/**
     * Creates a bubble of the given type:
     * 	 * Get the correct image
     * 	 * Insert additional custom image (if we have a facebook profile image or a contact photo)
     * 	 * Create the bubble item
     * 
     * @param addToList - Bubble item will be automatically added to the bubble list (bubbles)
     */
	final BubbleItem createBubble(Context ctx, String name, String number, boolean addToList, int bubbleType, Bitmap image, long contactId) {
		// Created lazily so bubbles can be made before setupBubbles or after onDestroy has nulled
		// the list.
		if ( bubbles == null ) bubbles = new ArrayList();
		
		Bitmap bubble = null;
		Bitmap mask = null;
		Bitmap overlay = null;
		Resources res = ctx.getResources();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		
		// Halloween - 1 / Christmas - 2 / Normal - 0
		int theme = 0;
		// Theme number passed to BubbleItem: 1 for Halloween, 2 for Christmas, 0 otherwise.
		if ( halloween ) theme = 1;
		else if ( christmas ) theme = 2;
		
		// Heart bubbles: draw the picture, and draw the heart on top of that.
		if ( bubbleType == -2 || bubbleType == -3 || bubbleType == -4 ) {

			File customImageFile = null;
			int heartColor = -1;
			// A heart colour at or above colorNum means a clear heart; the preference default
			// equals colors.length, so an unset colour gives the clear style.
			int colorNum = BubbleItem.colors.length;
			SharedPreferences prefs = ctx.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE); 
			// Each of the three heart types reads its own picture from the app's private files and
			// its own colour key.
			switch ( bubbleType ) {
			case -2: 
				customImageFile = getFileStreamPath("darling.png");
				heartColor = prefs.getInt("hearts_color", BubbleItem.colors.length);
				break;
			case -3:
				customImageFile = getFileStreamPath("darling2.png");
				heartColor = prefs.getInt("hearts_color2", BubbleItem.colors.length);
				break;
			case -4: 
				customImageFile = getFileStreamPath("darling3.png");
				heartColor = prefs.getInt("hearts_color3", BubbleItem.colors.length);
				break;
			default: break;
			}
			
			Resources heartRes = getResources();
			Bitmap heartMask = null;
			Bitmap heartOverlay = null;
			Bitmap heartDecorations = null;
			// Coloured hearts use a grey overlay that is tinted later plus white decorations drawn
			// on top; clear hearts use the plain heart image with a clear mask and no decorations.
			if ( heartColor < colorNum ) {
				heartMask = ((BitmapDrawable)heartRes.getDrawable(R.drawable.heart_mask)).getBitmap();
				heartOverlay = ((BitmapDrawable)heartRes.getDrawable(R.drawable.heart_noring_grey)).getBitmap();
				heartDecorations = ((BitmapDrawable)heartRes.getDrawable(R.drawable.heart_noring_white)).getBitmap();
			} else {
				heartOverlay = ((BitmapDrawable)heartRes.getDrawable(R.drawable.heart)).getBitmap();
				heartMask = ((BitmapDrawable)heartRes.getDrawable(R.drawable.heart_mask_clear)).getBitmap();
			}
			
			// Proper scaling code here:
			DisplayMetrics heartMetrics = heartRes.getDisplayMetrics();
			// The output bitmap takes the mask's size scaled for the display density, so picture,
			// overlay and mask all line up at the origin.
			int heartMaskWidth = heartMask.getScaledWidth(heartMetrics);
			int heartMaskHeight = heartMask.getScaledHeight(heartMetrics);
			
			Bitmap heartOutline = Bitmap.createBitmap(heartMaskWidth, heartMaskHeight, Bitmap.Config.ARGB_8888);
			
			// Initialize canvas:
			Canvas _canvas = new Canvas(heartOutline);
	    	Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	    	// Load the user picture:
	    	if ( customImageFile != null && customImageFile.exists() ) {
	    		Bitmap userImg = BitmapFactory.decodeFile(customImageFile.getAbsolutePath());
	    		if ( userImg != null ) {
	    			// Scaling the photo to the mask's size lets the DST_IN pass below keep
	    			// only the photo pixels that lie inside the heart shape.
	    			userImg = Bitmap.createScaledBitmap(userImg, heartMaskWidth, heartMaskHeight, true);
	    			
	    			// Draw and mask the user picture:
	    			_canvas.drawBitmap(userImg, 0, 0, _paint);
	    			// DST_IN keeps what is already on the canvas only where the mask is
	    			// opaque, cutting the photo to the heart.
	    			_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    			_canvas.drawBitmap(heartMask, 0, 0, _paint);
	    		}
	    	}
	    	
	    	if ( heartColor < colorNum ) {
	    		// Coloured hearts hand the grey overlay and the chosen colour to
	    		// BubbleItem.drawColored, drawing on the same canvas.
	    		BubbleItem.drawColored(_canvas, heartOverlay, BubbleItem.colors[heartColor]);
	    	} else {
	    	    Paint paint = new Paint();
	    	    // Clear hearts draw the plain heart over the photo with normal source-over
	    	    // blending.
	    	    paint.setXfermode( new PorterDuffXfermode( android.graphics.PorterDuff.Mode.SRC_OVER ) );
	    	    _canvas.drawBitmap(heartOverlay, 0, 0, paint);
	    	}
	    	
	    	// Set the Xfermode for future... roles of the painter on our canvas:
	    	_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    	
	    	// Draw the decorations on top of the base-image, on top of the user-image:
	    	if ( heartDecorations != null ) {
	    		_canvas.drawBitmap(heartDecorations, 0, 0, _paint);
	    	}
			
			if ( heartOutline == null ) return null;
			// Hearts pass a null name, overlay and mask, and carry the colour index so popBubbleAt
			// can choose a tinted or splash pop for them.
			BubbleItem bubbleItem = new BubbleItem(screenWidth, screenHeight, heartOutline, null, null, number, bubbleType, image, true, metrics, null, contactId, false, heartColor, theme);
			if ( addToList ) {
				// Inserted at the front, so popBubbleAt's first-match loop tests hearts before any
				// other bubble lying under the same touch.
				if ( bubbles != null ) bubbles.add(0, bubbleItem);
			}
			return bubbleItem;
		}
		
		// A message or missed call bubble is shown only once per contact:
		if ( bubbleType == 0 || bubbleType == 1 ) {
			// Only one message or missed-call bubble may exist per contact and type; a contactId
			// of -1 means no contact and is never deduplicated.
			for ( BubbleItem item : bubbles ) {
				if ( contactId == item.contactId && contactId != -1 && bubbleType == item.type ) return null;
			}
		}

		// One-element array used as an out parameter: getBubbleBitmap writes the chosen colour
		// index or theme variant into it.
		int[] colorIndex = new int[1];
		Bitmap img = getBubbleBitmap(bubbleType, colorIndex);
		// The number stands in for a missing name; with both null no bubble is made. Plain bubbles
		// pass an empty name, so they always get past this check.
		if ( name == null && number != null ) name = number;
		if ( name == null ) return null;
		
		//------------------- Preparing the mask:
		boolean clearBubble = colorIndex[0] >= BubbleItem.colors.length;
		Bitmap picture;
		// A contact picture is scaled to the mask chosen here and carried into BubbleItem together
		// with that mask.
		if ( image != null && img != null ) {
			if ( !clearBubble && !christmas ) {
				mask = ((BitmapDrawable)res.getDrawable(R.drawable.mask)).getBitmap();
			} else mask = ((BitmapDrawable)res.getDrawable(R.drawable.mask_clear_2)).getBitmap();
			
			int maskWidth = mask.getScaledWidth(metrics);
			int maskHeight = mask.getScaledHeight(metrics);
			
			picture = Bitmap.createScaledBitmap(image, maskWidth, maskHeight, true);
		} else picture = image;

		// Making the bubble itself
		if ( img != null ) { 
			// Messages and missed calls get the larger frame; other notification types get the
			// single frame.
			boolean isMessage = bubbleType == 0 || bubbleType == 1;
			// Coloured, non-Christmas bubbles draw the icon as an overlay on a frame; clear or
			// Christmas bubbles use the icon bitmap itself as the bubble.
			if ( !clearBubble && !christmas ) {
				if ( isMessage ) {
					// Halloween messages use the double bubble and set the colour to -1, so
					// BubbleItem receives no colour index.
					if ( halloween ) {
						bubble = ((BitmapDrawable)res.getDrawable(R.drawable.double_bubble)).getBitmap();
						colorIndex[0] = -1;
						theme = 1;
						overlay = img;
					} else {
						bubble = ((BitmapDrawable)res.getDrawable(R.drawable.main_bubble)).getBitmap();
						overlay = img;
					}
				} else if ( bubbleType == -1 ) { // Plain bubbles
					// Under Halloween, getBubbleBitmap returns a pumpkin and reports variant 1 to
					// 3 in colorIndex; each variant is retyped -5, -6 or -7 so popBubbleAt
					// and refreshBubbles can tell pumpkins apart.
					if ( halloween ) {
			    		theme = 1;
						// Pumpkins get their own types
						switch ( colorIndex[0] ) {
			    			case 1: bubbleType = -5; break;
			    			case 2: bubbleType = -6; break;
			    			case 3: bubbleType = -7; break;
			    			default: break;
			    		}
						bubble = img;
					} else {
						// The big bubble frame is scaled to the icon's size, which getBubbleBitmap
						// has already scaled randomly, so frame and overlay match.
						bubble = ((BitmapDrawable)res.getDrawable(R.drawable.bubble_big2)).getBitmap();
						bubble = Bitmap.createScaledBitmap(bubble, img.getWidth(), img.getHeight(), true);
						overlay = img;
					}
				} else {
					if ( halloween ) {
						bubble = ((BitmapDrawable)res.getDrawable(R.drawable.single_bubble)).getBitmap();
						colorIndex[0] = -1;
						theme = 1;
						overlay = img;
					} else {
						bubble = ((BitmapDrawable)res.getDrawable(R.drawable.main_bubble_single)).getBitmap();
						overlay = img;
					}
				}
			} else {
				bubble = img;
			}
			
			// Every non-heart item is built here, with the final type, which may have been retyped
			// to a pumpkin, plus its colour index and theme.
			BubbleItem bubbleItem = new BubbleItem(screenWidth, screenHeight, bubble, overlay, name, number, bubbleType, picture, false, metrics, mask, contactId, isMessage, colorIndex[0], theme);
			if ( addToList ) {
				// Other bubbles are appended, unlike hearts, which go to the front.
				if ( bubbles != null ) bubbles.add(bubbleItem);
			}
			return bubbleItem;
		}
		return null;
	}
	
	/**
	 * Same as the full form with addToList set, so the new item is always placed in the list.
	 */
	BubbleItem createBubble(Context ctx, String name, String number, int bubbleType, Bitmap image, long contactId) {
		return createBubble(ctx, name, number, true, bubbleType, image, contactId);
	}
	
	// Getting required shape from the pre-defined set:
	private android.graphics.Bitmap getBubbleBitmap(int bubbleType, int[] colorIndex) {
		Bitmap simpleBubble = null;
		BitmapDrawable bd = null;
		Resources res = getResources();
		// Random scale for plain bubbles, clamped below to 0.5, so their size falls between half
		// and full.
		double scale = Math.random();

		boolean clearOnly = false;
		// Under a theme the colour list is skipped, and this default is reported for every type
		// except plain pumpkins and flakes.
		int cc = 0xFF00FFFF;
		if ( !halloween && !christmas ) {
			// Getting random bubble color from settings
			String settings = bubbleColors;
			List<String> colors = new ArrayList<String>();
			// Splits the comma-terminated list by taking the text up to the first comma and then
			// removing that entry with its comma; for example "2,5," yields "2" and then "5".
			// Every entry must end with a comma, as the default written in setupBubbles does.
			while (settings.length() > 0) {
				String color = settings.substring(0, settings.indexOf(","));
				settings = settings.replaceFirst(color + ",", "");
				colors.add(color);
			}
			
			if ( colors.size() > 0 ) {
				// Each listed colour is equally likely; duplicate entries raise that colour's
				// chance.
				int randomPosition = new Random().nextInt(colors.size());
				cc = Integer.parseInt(colors.get(randomPosition));
			}

			clearOnly = false;
			// Any index past the colour table selects the clear artwork for every type below.
			if ( cc >= BubbleItem.colors.length ) {
				clearOnly = true;
			}
		}
		
		scale = Math.max(scale, 0.5);
		
		// Notification types map to fixed icons: the winter icon under Christmas, otherwise clear
		// or white. These cases return the drawable's bitmap unscaled.
		switch ( bubbleType ) {
    		case -9: // Todo
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.todo2_winter);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.todo2_clear);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.todo2_white);
    			}
    			break;
    		case -8: // Alert
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.alert_winter);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.alert_clear);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.alert_white);
    			}
    			break;
    		case 0: // Message
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.winter_bubble_pic_sms);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_pic_sms);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.white_sms);
    			}
    			break;
    		case 1: // Missed call
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.winter_bubble_pic_missed);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_pic_missed);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.white_missed_call);
    			}
    			break;  
    		case 2: // Facebook
    		case 3: 
    		case 4:
    		case 5:
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.winter_bubble_pic_fb);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_medium_fb);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.facebook_single);
    			}
    			break;  
    		case 6: // Twitter
    		case 7:
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.winter_bubble_pic_twitter);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_medium_twitter);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.twitter_single);
    			}
    			break;  
    		case 8: // Gmail
    			if (christmas) {
    				bd = (BitmapDrawable) res.getDrawable(R.drawable.winter_bubble_pic_gmail);
    			} else {
    				if ( clearOnly ) bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_medium_gmail);
    				else bd = (BitmapDrawable) res.getDrawable(R.drawable.gmail_single);
    			}
    			break;  
    		// Plain bubbles: Halloween picks one of three pumpkins and Christmas one of three
    		// flakes, reporting variants 1 to 3 in cc; otherwise a clear colour picks one of four
    		// clear shapes at random, and a coloured one uses the white big bubble.
    		default: 
    			if (halloween) {
    				double pack = Math.random();
    				if (pack < 0.33)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.pumpkin1_dark);
    					cc = 1;
    				}
    				else if (pack < 0.66)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.pumpkin2_dark);
    					cc = 2;
    				}
    				else if (pack <= 1.0)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.pumpkin3_dark);
    					cc = 3;
    				}
    				
    				// Small pumpkins (scale under 0.8) have a one-in-two chance of full size; for
    				// example a scale of 0.6 becomes 1.0 when nextInt returns 1.
    				if ( scale < 0.8 && new Random().nextInt(2) == 1 ) scale = 1.0;
    			} else if (christmas){
    				double pack = Math.random();
    				if (pack < 0.33)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.flake1_100);
    					cc = 1;
    				}
    				else if (pack < 0.66)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.flake2_100);
    					cc = 2;
    				}
    				else if (pack <= 1.0)
    				{
    					bd = (BitmapDrawable) res.getDrawable(R.drawable.flake3_100);
    					cc = 3;
    				}
    			} else {
    				if ( clearOnly ) {
    					double pack = Math.random();
    					if (pack < 0.25)
    					{
    						bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_double);
    					}
    					else if (pack < 0.5)
    					{
    						bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_double2);
    					}
    					else if (pack < 0.75)
    					{
    						bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_double3);
    					}
    					else
    					{
    						bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_medium_single);
    					}
    				} else bd = (BitmapDrawable) res.getDrawable(R.drawable.bubble_big2_white);
    			}
    			// Random size for plain bubbles:
    			Bitmap originalImg = bd.getBitmap();
    			// Scales the plain bubble by the random factor; a 100 by 100 drawable at 0.7
    			// becomes 70 by 70.
    			simpleBubble = Bitmap.createScaledBitmap(originalImg, (int)(bd.getIntrinsicWidth() * scale), (int)(scale * bd.getIntrinsicHeight()), true);
    			break;
		}

		// Reports the colour index, or the pumpkin or flake variant, to createBubble.
		if ( colorIndex != null ) colorIndex[0] = cc;
		
		// Only plain bubbles were scaled; every other type returns the resource bitmap directly.
		return (simpleBubble == null && bd != null) ? bd.getBitmap() : simpleBubble;
	}
	
	/**
	 * Removes all non-numeric characters from original
	 */
	public static String digitsOnly(String original) {
		// Null in gives null out. Character.isDigit also accepts non-ASCII decimal digits; for
		// example "+1 (23) 4-5" becomes "12345".
		if ( original == null ) return null;
		
		StringBuffer result = new StringBuffer();
	    int n = original.length();
	    for (int i = 0; i < n; i++) {
	        char c = original.charAt(i);
	        if ( Character.isDigit(c) ) { // just decimals... 
	        	result.append(c);
	        }
	    }
	    return result.toString();
	}
	
	final void startPolling() {
		// The alarm is set only once; a non-null pollIntent marks it as active until stopPolling
		// clears it.
		if ( pollIntent == null ) {
			AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

	    	// Polling for all three services at the same time...
    		pollIntent = PendingIntent.getService(this, 0, new Intent(this, Poller.class), 0);
			
	        // Setup periodic alarm every fifteen minutes.
	        long firstTime = System.currentTimeMillis(); 
	        // RTC does not wake the device, and the inexact repeat lets the system shift the
	        // fifteen-minute polls.
	        alarms.setInexactRepeating(AlarmManager.RTC, firstTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pollIntent);
		}
        // Runs one poll directly on every call, even when the repeating alarm already existed.
        new Poller().startPolling(this);
	}
	
	private void refreshBubbles(Context ctx, int bubbleCount) {
		// Refreshing local bubbles
		if ( bubbles != null ) {
			ArrayList<BubbleItem> itemsToClean = new ArrayList<BubbleItem>();
			int count = bubbles.size();
			for ( int i = 0; i < count; i ++ ) {
				BubbleItem item = bubbles.get(i);
				// Hearts survive a refresh unchanged.
				if ( item.type == -2 || item.type == -3 || item.type == -4 ) continue;
				itemsToClean.add(item);
			}
			
			// The old items, plain ones included, are removed only after the loop so the indices
			// stay valid while it runs, and before the notification bubbles are asked for again,
			// so that createBubble's one-bubble-per-contact check doesn't find the old ones.
			if ( itemsToClean.size() > 0 ) {
				bubbles.removeAll(itemsToClean);
			}
			for ( BubbleItem item : itemsToClean ) {
				// Notification bubbles are requested again from createBubble so they pick up the
				// current theme.
				if ( item.type != -1 && item.type != -5 && item.type != -6 && item.type != -7 )
				{
					createBubble(ctx, item.name, item.number, true, item.type, null, item.contactId);
				}
			}
			
			// Appends fresh plain bubbles; for example a count of 10 adds ten, each with its own
			// random colour and size.
			while ( bubbleCount > 0 ) {
				createBubble(ctx, "", null, true, -1, null, -1);
				bubbleCount -= 1;
			}
		}
	}

	private void loadBackground(Context ctx, SharedPreferences prefs) {
		// Theme backgrounds come first; without a theme the "background2" preference decides: 1 is
		// the user's wallpaper, 2 the foggy image, 3 no background.
		WallpaperManager wpm = WallpaperManager.getInstance(ctx);
		Bitmap bg, overlay;
		
		// Getting background image:
		foggyBackground = false;
			// background2:
			// 	1 - User background
			// 	2 - Foggy background
			// 	3 - No background
	    if( halloween ) {
	    	bg = ((BitmapDrawable)getResources().getDrawable(R.drawable.halloween_bg_no_dither)).getBitmap();
	    	overlay = ((BitmapDrawable)getResources().getDrawable(R.drawable.halloween_bg2)).getBitmap();
	    } else if ( christmas ) {
	    	bg = ((BitmapDrawable)getResources().getDrawable(R.drawable.christmas_bg960x854)).getBitmap();
	    	overlay = null;
	    } else {
	    	bg = null;
	    	overlay = null;
	    }

	    // No image was found:
	    if ( bg == null ) {
			int bg2 = prefs.getInt("background2", 1);
			bg = null;
			if ( bg2 == 3 ) { // No image
				bg = null;
			} else {
				if ( bg2 == 2 ) { // Foggy
					bg = ((BitmapDrawable)getResources().getDrawable(R.drawable.backgroundfoggy)).getBitmap();
					// A foggy image smaller than the screen in either dimension is stretched to
					// the wallpaper manager's desired minimum size; a null source rectangle draws
					// the whole bitmap into that area.
					if ( screenWidth > bg.getWidth() || screenHeight > bg.getHeight() ) {
						foggyBackground = true;
						int width = wpm.getDesiredMinimumWidth();
						int height = wpm.getDesiredMinimumHeight();
						Bitmap bg_dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						final Canvas _canvas = new Canvas(bg_dest);
						Rect _rect = new Rect(0, 0, width, height);
						_canvas.drawBitmap(bg, null, _rect, null);
						bg = bg_dest;
					} else foggyBackground = true;
				} else { // User selected
					// Uses the current system wallpaper, cast to a BitmapDrawable.
					bg = ((BitmapDrawable)wpm.getDrawable()).getBitmap();
				}
			}
			overlay = null;
	    } else {
	    	// Theme backgrounds smaller than the screen are stretched the same way, and the
	    	// overlay is stretched into the same rectangle so the two stay aligned.
	    	int width = wpm.getDesiredMinimumWidth();
			int height = wpm.getDesiredMinimumHeight();
			if ( screenWidth > bg.getWidth() || screenHeight > bg.getHeight() ) {
				Bitmap bg_dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				final Canvas _canvas = new Canvas(bg_dest);
				Rect _rect = new Rect(0, 0, width, height);
				_canvas.drawBitmap(bg, null, _rect, null);
				bg = bg_dest;
				
				if ( overlay != null ) {
					bg_dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					_canvas.setBitmap(bg_dest);
					_canvas.drawBitmap(overlay, null, _rect, null);
					overlay = bg_dest;
				}
			}
	    }

	    // The fields are assigned only here, after all branches, so a null background means the
	    // user chose none.
	    background = bg;
	    backgroundOverlay = overlay;
	}
	
	/**
	 * Stores the screen size, builds the bubbles and loads the settings.
	 */
	void setupBubbles(int width, int height) {
		// Screen size must be stored before any bubble is built, since createBubble passes it to
		// each BubbleItem.
		screenWidth = width;
		screenHeight = height;
		if ( bubbles == null ) bubbles = new ArrayList();
		
		// A non-empty list is kept; only the theme flags are read again.
		if ( bubbles.size() > 0 ) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			SharedPreferences prefs = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
			halloween = prefs.getBoolean("halloween", false);
			christmas = prefs.getBoolean("christmas", false);
			
			// Halloween - 1 / Christmas - 2 / Normal - 0
			int theme = 0;
			if ( halloween ) theme = 1;
			else if ( christmas ) theme = 2;
			
			for ( BubbleItem item : bubbles ) {
				new BubbleItem(screenWidth, screenHeight, item.bitmap, null, item.name, item.number, item.type, null, true, metrics, null, item.contactId, false, item.colorIndex, theme);
			}
		} else {
			// First setup: reads the colour list, with a single clear entry as default, and the
			// theme flags before any bubble is built, since createBubble depends on them.
			SharedPreferences prefs = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
			bubbleColors = prefs.getString("bubbles_color2", String.valueOf(BubbleItem.colors.length) + ",");
			halloween = prefs.getBoolean("halloween", false);
			christmas = prefs.getBoolean("christmas", false);
			// Ten plain bubbles are used when "noofbubbles" was never saved.
			if ( prefs.contains("noofbubbles") ) {
				bubbleCount = prefs.getInt("noofbubbles", 10);
				refreshBubbles(this, bubbleCount);
			} else {
				bubbleCount = 10;
				refreshBubbles(this, bubbleCount);
			}
			
			// A heart is added for each favourite number that is set; empty strings skip it.
			String darlingPhone = prefs.getString("mydarling", "");
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -2, null, -1);
			}
			String darlingPhone2 = prefs.getString("mydarling2", "");
			if ( darlingPhone2 != null && darlingPhone2.length() > 0 ) {
				createBubble(this, "", darlingPhone2, true, -3, null, -1);
			}
			String darlingPhone3 = prefs.getString("mydarling3", "");
			if ( darlingPhone3 != null && darlingPhone3.length() > 0 ) {
				createBubble(this, "", darlingPhone3, true, -4, null, -1);
			}
		}
		
		SharedPreferences prefs = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
		smsEnabled = prefs.getBoolean("SMS", true);
		soundEnabled = prefs.getBoolean("bubblesound", false);
		facebookGame = prefs.getBoolean("facebookgame", false);
		localGame = prefs.getBoolean("localgame", true);
		// Setting scoreChanged makes the first pop show the score even when showPopScore is off.
		if ( localGame ) {
			showPopScore = prefs.getBoolean("localgameshowpop", true);
			scoreChanged = true;
		}
		boolean facebook = prefs.getBoolean("facebook", false);
		boolean twitter = prefs.getBoolean("twitter", false);
		boolean gmail = prefs.getBoolean("gmail", false);
		// Facebook polling only when logged in
		boolean facebookActive = facebook && FacebookLogin.getAccessToken(this) == null ? false : facebook;
		loadBackground(this, prefs);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Polling starts only if at least one of the three sources is active.
		if ( facebookActive || twitter || gmail ) startPolling();
		
		if ( !prefs.getBoolean("todo", false) ) {
			Intent intent = new Intent("com.galrotor.bubbles.fbreceiver");
			intent.putExtra("todo_type", -8);
			intent.putExtra("todo_string", "Add todo");
			intent.putExtra("todo_id", -1);
			sendBroadcast(intent);
		}
	}
	
	final void stopPolling() {
		// Clearing pollIntent after cancelling lets a later startPolling schedule the alarm again.
		if ( pollIntent != null ) {
			AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(pollIntent);
			pollIntent = null;
		}
	}
	
	/**
	 * Pops the bubble at the given touch position and starts the pop animation.
	 * Hearts need two taps; halloween pumpkins are revealed on the first tap.
	 */
	void popBubbleAt(int touchX, int touchY) {
		// With no bubbles a touch does nothing.
		if ( bubbles == null || bubbles.size() <= 0 ) return;
		
		BubbleItem hit = null;
		for ( BubbleItem item : bubbles ) {
			int width = item.width;
			int height = item.height;
			// The hit box extends 5 pixels beyond each side of the item; the first item in list
			// order that contains the touch wins.
			int left = (int)(item.posX - 5.0f);
			int right = (int)(item.posX + width + 5.0f);
			int top = (int)(item.posY - 5.0f);
			int bottom = (int)(item.posY + height + 5.0f);
			if ( touchX > left && touchX < right && touchY > top && touchY < bottom ) {
				boolean isHeart = item.type == -2 || item.type == -3 || item.type == -4;
				// The first tap on a heart only arms heartPending and stops; the heart pops on the
				// next tap that reaches it.
				if ( !heartPending && isHeart ) {
					heartPending = true;
					hit = item;
					break;
				}
				
				BitmapDrawable pumpkin = null;
				heartPending = false;
				Resources res = getResources();
				boolean fastAnimation = false;
				BitmapDrawable popDrawable;
				boolean tint;
				if ( !isHeart ) {
					// Clear bubbles of any theme use the untinted splash.
					if ( item.colorIndex >= BubbleItem.colors.length ) {
						popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.splash);
						tint = false;
					} else if ( halloween ) {
						// Ordinary Halloween bubbles use the blood pop; pumpkins need two taps.
						if ( item.type != -5 && item.type != -6 && item.type != -7 ) {
							popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.blood_pop_small);
							fastAnimation = false;
						} else {
							// An unlit pumpkin is swapped for its lit image at the same size and
							// marked revealed; the search stops without a pop, and the revealed
							// flag keeps it in the list.
							if ( !item.revealed ) {
								// First tap lights up the pumpkin:
								switch ( item.type ) {
								case -7: pumpkin = (BitmapDrawable)getResources().getDrawable(R.drawable.pumpkin3); break;
								case -6: pumpkin = (BitmapDrawable)getResources().getDrawable(R.drawable.pumpkin2); break;
								case -5: pumpkin = (BitmapDrawable)getResources().getDrawable(R.drawable.pumpkin1); break;
								default: break;
								}
								item.revealed = true;
								item.bitmap = Bitmap.createScaledBitmap(pumpkin.getBitmap(), item.bitmap.getWidth(), item.bitmap.getHeight(), true);
								hit = item;
								break;
							}
							// A lit pumpkin is smashed: the flag is cleared so it is removed and
							// replaced below, and the animation is shortened.
							item.revealed = false;
							popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.smashed);
							fastAnimation = true;
						}
						tint = false;
					} else {
						// Snow flakes can't be popped
						if ( christmas && item.type == -1 ) {
							hit = item;
							break;
						}
						if ( christmas ) {
							popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.winter_pop);
							tint = false;
						} else {
							popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.pop_grey);
							tint = true;
						}
					}
				} else {
					// Right half of a heart makes a call, left half opens the contact
					if ( touchX > width / 2 + left && touchX < right && touchY > top && touchY < bottom ) {
						item.tapAction = 1L;
						if ( item.resolvedContactId <= 0L ) {
							long id = BubbleHelper.lookupContactId(this, item.number);
							if ( id > 0L ) item.resolvedContactId = id;
						}
					} else {
						item.tapAction = -1L;
					}
					// Clear hearts use the splash; coloured ones use a grey heart pop that is
					// tinted.
					if ( item.colorIndex >= BubbleItem.colors.length ) {
						popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.splash);
						tint = false;
					} else {
						popDrawable = (BitmapDrawable)res.getDrawable(R.drawable.grey_hearts_pop);
						tint = true;
					}
				}
				
				if ( popDrawable != null ) {
					Bitmap popBitmap = popDrawable.getBitmap();
					int popWidth = popBitmap.getWidth();
					int popHeight = popBitmap.getHeight();
					// The pop image is drawn on a fresh canvas the size of the pop drawable.
					Bitmap popImage = Bitmap.createBitmap(popWidth, popHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(popImage);
					// Tinted pops draw the grey image coloured with the item's colour, then the
					// white highlights on top with normal blending.
					if ( tint ) {
						BubbleItem.drawColored(canvas, popBitmap, BubbleItem.colors[item.colorIndex]);
						Paint paint = new Paint();
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
						canvas.drawBitmap(!isHeart
								? ((BitmapDrawable)res.getDrawable(R.drawable.pop_grey_white)).getBitmap()
								: ((BitmapDrawable)res.getDrawable(R.drawable.pop_white_hearts)).getBitmap(),
								0, 0, paint);
					} else {
						canvas.drawBitmap(popBitmap, 0, 0, null);
					}
					// The animation area never exceeds the item's own size.
					int animWidth = Math.min(width, popWidth);
					int animHeight = Math.min(height, popHeight);
					
					// The score rises before it is drawn, so the first pop shows 1.
					if ( localGame ) popScore += 1;
					
					// Draw the score on the pop image:
					if ( scoreChanged || showPopScore ) {
						scoreChanged = false;
						String score = String.valueOf(popScore);
						TextPaint textPaint = new TextPaint();
						textPaint.setAntiAlias(true);
						int density = popImage.getDensity();
						// Text size follows the pop bitmap's density: 8 at low, 12 at high, and 10
						// otherwise.
						if ( density == DisplayMetrics.DENSITY_LOW ) textPaint.setTextSize(8.0f);
						else if ( density == DisplayMetrics.DENSITY_HIGH ) textPaint.setTextSize(12.0f);
						else textPaint.setTextSize(10.0f);
						// White text with a dark glow.
						textPaint.setColor(Color.WHITE);
						textPaint.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
						textPaint.setTextAlign(Paint.Align.CENTER);
						// The baseline sits a quarter of the text height below the centre, which
						// roughly centres the digits; with an ascent of -9 and a descent of 3 the
						// height is 12, so the baseline is 3 pixels below centre.
						float textHeight = -textPaint.ascent() + textPaint.descent();
						canvas.drawText(score, popWidth / 2, textHeight / 4.0f + popHeight / 2, textPaint);
					}
					
					BitmapDrawable popImageDrawable = new BitmapDrawable(popImage);
					// The item keeps the pop image as its bitmap, so anything that still draws it
					// shows the pop.
					item.bitmap = popImageDrawable.getBitmap();
					popImageDrawable.setBounds(0, 0, animWidth, animHeight);
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow);
					// Smashed pumpkins use a 150 ms animation.
					if ( fastAnimation ) animation.setDuration(150L);
					animation.initialize(animWidth, animHeight, screenWidth, screenHeight);
					// Pops at least as wide as the item start at the item's corner; plain bubbles
					// are offset by a third of the animation size, and others by half the pop
					// size.
					if ( popWidth >= width ) {
						popAnimation = new PopAnimation(popImageDrawable, animation, item.posX, item.posY);
					} else if ( item.type == -1 ) {
						popAnimation = new PopAnimation(popImageDrawable, animation, animWidth / 3 + item.posX, animHeight / 3 + item.posY);
					} else {
						popAnimation = new PopAnimation(popImageDrawable, animation, item.posX + popWidth / 2, item.posY + popHeight / 2);
					}
					lastHit = item;
					
					playPoppedSound();
					hit = item;
					break;
				}
				heartPending = false;
			}
		}
		
		// A touch that hit nothing, an armed heart, a flake or a newly lit pumpkin all leave the
		// list as it is.
		if ( hit == null ) return;
		if ( heartPending || (christmas && hit.type == -1) ) return;
		
		// Revealed pumpkins stay in the list; everything else that popped is removed.
		if ( !hit.revealed ) bubbles.remove(hit);
		
		// Pops are counted per source only while the Facebook game is on; unmatched types count as
		// other.
		if ( facebookGame ) {
			if ( hit.type == 0 ) {
				smsCount++;
			} else if ( hit.type == 1 ) {
				missedCallCount++;
			} else if ( hit.type == 2 || hit.type == 3 || hit.type == 4 || hit.type == 5 ) {
				facebookCount++;
			} else if ( hit.type == 6 || hit.type == 7 ) {
				twitterCount++;
			} else if ( hit.type == 8 ) {
				gmailCount++;
			} else {
				otherCount++;
			}
		}
		
		// Popped hearts are rebuilt with the same number, and their cached contact id is carried
		// over; other notification bubbles simply disappear.
		if ( hit.type != -1 && hit.type != -5 && hit.type != -6 && hit.type != -7 ) {
			// Hearts come back after popping
			if ( !heartPending && (hit.type == -2 || hit.type == -3 || hit.type == -4) ) {
				long resolvedContactId = hit.resolvedContactId;
				createBubble(this, "", hit.number, true, hit.type, null, -1).resolvedContactId = resolvedContactId;
			}
			return;
		}
		// A plain bubble or smashed pumpkin is replaced by a new plain one, keeping the count of
		// plain bubbles constant.
		if ( !hit.revealed ) createBubble(this, "", null, true, -1, null, -1);
	}
	
	private void openFacebook(String deepLink) {
		boolean deepLinked = false;
		
		// The app link is tried only when the Facebook app is installed; if no activity accepts
		// it, deepLinked stays false and the mobile site opens instead.
		if ( isPackageInstalled("com.facebook.katana") ) {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(deepLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
				deepLinked = true;
			} catch (ActivityNotFoundException e) {
			}
		}
		
		if ( !deepLinked ) {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://m.facebook.com/"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The web fallback is not wrapped in a try, so a missing browser throws from here.
			startActivity(intent);
		}
		
	}
	
	private void openTwitter(String deepLink) {
		boolean deepLinked = false;
		
		// Same pattern as openFacebook: the Twitter app link when installed, otherwise the mobile
		// site.
		if ( isPackageInstalled("com.twitter.android") ) {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(deepLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
				deepLinked = true;
			} catch (ActivityNotFoundException e) {
			}
		}
		
		if ( !deepLinked ) {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://mobile.twitter.com/"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
	}
	
	void registerCallback() {
		// Passes this service, wrapped in a LicenseCallback, to b.a.a.a_2.a; onDestroy calls the
		// no-argument a() on the same class.
		b.a.a.a_2.a(this, new LicenseCallback(this));
	}
	
	final void playPoppedSound() {
		if ( soundEnabled ) {
			// The player is created once on first use and reused; onDestroy releases
			// it.
			if ( popSound == null ) popSound = MediaPlayer.create(this, R.raw.pop);
			if ( popSound != null ) popSound.start();
		}
	}
	
	final void clearLastHit() {
		lastHit = null;
	}
	
	/**
	 * Drops a pop animation that has finished.
	 */
	final void checkAndCleanOnGame() {
		if ( popAnimation != null && popAnimation.isFinished() ) popAnimation = null;
	}
	
	/**
	 * The score is shown on the next pop.
	 */
	final void updateGameScore() {
		scoreChanged = true;
	}
	
	/**
	 * A bubble for each unread message of the inbox.
	 */
	final void checkForSMS() {
		Cursor cursor = getContentResolver().query(BubbleHelper.smsInbox, new String[] { "address" }, "read = 0", null, null);
		if ( cursor == null ) return;
		while ( cursor.moveToNext() ) {
			createNotificationBubble(cursor.getString(0), 0);
		}
		cursor.close();
	}
	
	final void checkForMissedCalls() {
		checkCallLog(CallLog.Calls.MISSED_TYPE);
	}
	
	final void checkForVoicemail() {
		checkCallLog(CallLog.Calls.VOICEMAIL_TYPE);
	}
	
	/**
	 * A missed-call bubble for each new call of the given type in the call log.
	 */
	private void checkCallLog(int callType) {
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
				CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = 1", new String[] { Integer.toString(callType) }, null);
		if ( cursor == null ) return;
		while ( cursor.moveToNext() ) {
			createNotificationBubble(cursor.getString(0), 1);
		}
		cursor.close();
	}
	
	/**
	 * The bubble IncomingSmsReceiver (type 0) and CallStateListener (type 1) make for this number:
	 * the contact's name and photo when the number is one, otherwise the number, whose digits
	 * stand in for the contact id. Nothing while message and missed-call bubbles are off.
	 */
	private void createNotificationBubble(String number, int type) {
		if ( !smsEnabled || number == null ) return;
		String name = null;
		Bitmap photo = null;
		long contactId = -1;
		if ( number.length() > 1 ) {
			Cursor cursor = getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
			if ( cursor != null ) {
				if ( cursor.moveToFirst() ) {
					contactId = cursor.getLong(0);
					name = cursor.getString(1);
					photo = BubbleHelper.contactPhoto(getContentResolver(), ContentUris.withAppendedId(BubbleHelper.contactUri, contactId));
				}
				cursor.close();
			}
		}
		if ( number.length() == 0 ) {
			number = "Unknown";
		} else if ( contactId == -1 ) {
			String onlyDigits = digitsOnly(number);
			if ( onlyDigits != null && onlyDigits.length() > 1 ) {
				try {
					contactId = Long.parseLong(onlyDigits);
				} catch ( NumberFormatException e ) {
				}
			}
		}
		createBubble(this, name, number, type, photo, contactId);
	}
	
	final void checkForFacebook() {
		Poller.poll(this, "facebook");
	}
	
	final void checkForTwitter() {
		Poller.poll(this, "twitter");
	}
	
	final void checkForGmail() {
		Poller.poll(this, "gmail");
	}
	
	private boolean isPackageInstalled(String packagename) {
	   PackageManager pm = getPackageManager();
	   try {
	      // getPackageInfo throws NameNotFoundException when the package is absent, which becomes
	      // false.
	      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	      return true;
	   } catch (PackageManager.NameNotFoundException e) {
	      return false;
	   }   
	}
	
	public final void handleBubbleAction(String number, int bubbleType, long itemId, long tapAction) {
		Intent intent = null;
		switch ( bubbleType ) {
		case -8: // Todo
			if ( itemId == -1 ) {
				intent = new Intent(Bubble.this, TodoDetails.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 0: // Message
			// Message bubbles open the contact only when its id is known and positive; the id is
			// appended to BubbleHelper.contactUri.
			if ( itemId > 0 )  { // open contact:
            	intent = new Intent();
            	intent.setAction(Intent.ACTION_VIEW);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.setData(Uri.withAppendedPath(BubbleHelper.contactUri, Long.toString(itemId)));
            	try {
            		startActivity(intent);
            	} catch( ActivityNotFoundException e ) {}
            }
			break;
		case 1: // Missed call
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Opens the call log by its MIME type; this start is not guarded against a missing
			// activity.
			intent.setType("vnd.android.cursor.dir/calls");		        			        			
			startActivity(intent);
			break;
		case -2: // Hearts
		case -3: 
		case -4: 
			// A tapAction of 1 opens the contact when its id is positive; any other value dials
			// the stored number directly with ACTION_CALL.
			if ( tapAction == 1 ) {
				if ( itemId > 0 )  { // open contact:
	            	intent = new Intent();
	            	intent.setAction(Intent.ACTION_VIEW);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	intent.setData(Uri.withAppendedPath(BubbleHelper.contactUri, Long.toString(itemId)));
	            	try {
	            		startActivity(intent);
	            	} catch( ActivityNotFoundException e ) {}
	            }
			} else { // Make phone call:
	            intent = new Intent(Intent.ACTION_CALL);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.setData(Uri.parse("tel:" + number));
	            try {
	            	startActivity(intent);
	            } catch( ActivityNotFoundException e ) { }
			}
		    break;
	   // Types 2 and 4 open Facebook notifications and 3 the inbox; type 5 has no case and does
	   // nothing.
	   case 2:
		   openFacebook("facebook://facebook.com/notifications");
		    break;
	   case 3:
		   openFacebook("facebook://facebook.com/inbox");
		    break;
	   case 4:
		   openFacebook("facebook://facebook.com/notifications");
		    break;
	   // Type 6 opens Twitter mentions and 7 messages.
	   case 6:
		   openTwitter("twitter://mentions");
		    break;
	   case 7:
		   openTwitter("twitter://messages");
		    break;
	   case 8:
			boolean deepLinked = false;
			
			// Gmail opens its conversation list by explicit class name when installed, and falls
			// back to the mobile site otherwise.
			if ( isPackageInstalled("com.google.android.gm") ) {
				Intent gmailIntent = new Intent(Intent.ACTION_VIEW);
				gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
				gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(gmailIntent);
					deepLinked = true;
				} catch (ActivityNotFoundException e) {
				}
			}
			
			if ( !deepLinked ) {
				Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://m.gmail.com/"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			
		    break;
		default:
			break;
		}
	}
	
	//-------------------- Bubble Service override:
	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Call state reaches phoneListener from service creation until onDestroy.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		//
		// RECEIVER FOR SMS:
		//
		IntentFilter filterSMS = new IntentFilter();
		// Incoming SMS broadcasts are delivered to smsReceiver while the service lives.
		filterSMS.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, filterSMS);

		//
		// RECEIVER FOR FACEBOOK: 
		//
		IntentFilter filterFB = new IntentFilter();
		filterFB.addAction("com.galrotor.bubbles.fbreceiver");
		registerReceiver(fbReceiver, filterFB);
		
		running = true;
		
		handler = new Handler();
		handlerTask = new BubbleUpdateRunnable(this);
		// The update runnable is posted once here; it and the handler are created before any
		// engine draws.
		handler.post(handlerTask);
		
		// The Flurry session opened here is closed in onDestroy.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public Engine onCreateEngine() {
		// Each engine gets this service and so shares its bubble list and settings.
		return new BubbleEngine(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		if (telephonyManager != null){
			// Each registration from onCreate is undone; unregisterReceiver needs the same
			// receiver objects registered there.
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		unregisterReceiver(smsReceiver);
		unregisterReceiver(fbReceiver);
		getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		stopPolling();
		
		// Releasing the sound player:
		if ( popSound != null ) popSound.release(); popSound = null;
		// Nulling the list makes createBubble start a fresh one if it is called later.
		if ( bubbles != null ) bubbles.clear(); bubbles = null;
		// Stops the update runnable from being run again.
		handler.removeCallbacks(handlerTask);
		
		// Counterpart of the call made in registerCallback.
		b.a.a.a_2.a();
		FlurryAgent.onEndSession(this);
	}
	//----------------- Shared preferences Listeners:
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
		if ( key.equals("SMS") ) {
			// Simple keys only copy the new value into the matching field.
			smsEnabled = prefs.getBoolean("SMS", false); 
		} else if ( key.equals("bubblesound") ) {
			soundEnabled = prefs.getBoolean("bubblesound", false);
		} else if ( key.equals("facebookgame") ) {
			facebookGame = prefs.getBoolean("facebookgame", false);
		} else if ( key.equals("localgame") ) {
			localGame = prefs.getBoolean("localgame", true);
			// Turning the local game off drops any pending one-time score display.
			if ( !localGame ) {
				scoreChanged = false;
			}
		} else if ( key.equals("halloween") ) {
			// A theme change rebuilds the bubbles with the new flag and then reloads the
			// background; Halloween still takes priority if both flags are set.
			halloween = prefs.getBoolean("halloween", false);
			refreshBubbles(this, prefs.getInt("noofbubbles", 10));
			loadBackground(this, prefs);
		} else if ( key.equals("christmas") ) {
			christmas = prefs.getBoolean("christmas", false);
			refreshBubbles(this, prefs.getInt("noofbubbles", 10));
			loadBackground(this, prefs);
		} else if ( key.equals("localgameshowpop") ) {
			showPopScore = prefs.getBoolean("localgameshowpop", true);
		} else if ( key.equals("background2") ) {
			loadBackground(this, prefs);
		} else if ( key.equals("noofbubbles") ) {
			// Rebuilds notification bubbles and creates the new number of plain ones.
			refreshBubbles(this, prefs.getInt("noofbubbles", 10));
		} else if ( key.equals("facebook") ) {
			// Turning any source on starts polling; turning one off stops it only when the other
			// two are off as well.
			boolean _new = prefs.getBoolean("facebook", false);
			if ( _new ) startPolling();
			else if ( !_new && !prefs.getBoolean("twitter", false) && !prefs.getBoolean("gmail", false) ) stopPolling();
		} else if ( key.equals("hearts_color") ) {
			// A heart colour change removes the existing heart of that type and rebuilds it from
			// the saved number; breaking right after the removal ends the loop before it continues
			// over the changed list.
			String darlingPhone = prefs.getString("mydarling", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -2 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -2, null, -1);
			}
			
		} else if ( key.equals("hearts_color2") ) {
			String darlingPhone = prefs.getString("mydarling2", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -3 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -3, null, -1);
			}
		} else if ( key.equals("hearts_color3") ) {
			String darlingPhone = prefs.getString("mydarling3", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -4 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -4, null, -1);
			}
		} else if ( key.equals("bubbles_color2") ) {
			// Each plain bubble of type -1 is replaced in place by a new one built with the new
			// colour list; addToList is false so the list size stays the same, and pumpkins are
			// left alone.
			bubbleColors = prefs.getString("bubbles_color2", BubbleItem.colors.length + ",");
			if (bubbles != null && bubbles.size() > 0)
			{
				int size = bubbles.size();
				for (int i = 0; i < size; i++)
				{
					BubbleItem item = bubbles.get(i);
					if (item.type == -1)
					{
						BubbleItem bItem = createBubble(this, "", null, false, -1, null, -1);
						bubbles.set(i, bItem);
					}
				}
			}
		} else if ( key.equals("mydarling") ) {
			// A new favourite number replaces the heart of that type; an empty number only removes
			// it.
			String darlingPhone = prefs.getString("mydarling", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -2 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -2, null, -1);
			}
		} else if ( key.equals("mydarling2") ) {
			String darlingPhone = prefs.getString("mydarling2", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -3 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -3, null, -1);
			}
		} else if ( key.equals("mydarling3") ) {
			String darlingPhone = prefs.getString("mydarling3", "");
			if ( bubbles == null ) bubbles = new ArrayList();
			// Removing old image & bubble
			for ( BubbleItem item : bubbles ) {
				if ( item.type == -4 ) {
					bubbles.remove(item);
					break;
				}
			}
			
			if ( darlingPhone != null && darlingPhone.length() > 0 ) {
				createBubble(this, "", darlingPhone, true, -4, null, -1);
			}
		} else if ( key.equals("twitter") ) {
			// Twitter and Gmail follow the same rule as Facebook: on starts polling, and off stops
			// it only when all three sources are off.
			boolean _new = prefs.getBoolean("twitter", false);
			if ( _new ) startPolling();
			else if ( !_new && !prefs.getBoolean("gmail", false) && !prefs.getBoolean("facebook", false) ) stopPolling();
		} else if ( key.equals("gmail") ) {
			boolean _new = prefs.getBoolean("gmail", false);
			if ( _new ) startPolling();
			else if ( !_new && !prefs.getBoolean("twitter", false) && !prefs.getBoolean("facebook", false) ) stopPolling();
		}
	}
}
