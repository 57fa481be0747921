package com.galrotor.bubbles.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

final class NotificationCountReceiver extends BroadcastReceiver {
	
	private Bubble bubble;

	NotificationCountReceiver(Bubble bubbleArg) {
		bubble = bubbleArg;
	}
	
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Reads and writes go to the same preferences file, so a count committed here is the old
		// value on the next broadcast.
		SharedPreferences prefs = bubble.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor settings_editor = bubble.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).edit();
		
		// The list may be null, so it is created before the scans below walk it.
		if (bubble.bubbles == null) {
			bubble.bubbles = new ArrayList<BubbleItem>();
		}
		
		BubbleItem notificationsItem = null;
		BubbleItem friendsItem = null;
		BubbleItem messagesItem = null;
		BubbleItem twitterItem = null;
		BubbleItem mentionsItem = null;
		BubbleItem gmailItem = null;
		
		// Each counter bubble is told apart only by its type: 2 events, 3 messages, 4 friend
		// requests, 6 mentions, 7 Twitter, 8 Gmail. If two share a type, the last one wins.
		for (BubbleItem it : bubble.bubbles) {
			if (it.type == 4) {
				friendsItem = it;
			} else if (it.type == 2) {
				notificationsItem = it;
			} else if (it.type == 3) {
				messagesItem = it;
			} else if (it.type == 7) {
				twitterItem = it;
			} else if (it.type == 6) {
				mentionsItem = it;
			} else if (it.type == 8) {
				gmailItem = it;
			}
		}
		
		if (intent.hasExtra("todo_string")) {
			String todoString = intent.getStringExtra("todo_string");
			long todoId = intent.getLongExtra("todo_id", -1);
			int type = intent.getIntExtra("todo_type", 0);
			int bubbleType = type;
			// Extra type 1 maps to bubble type -8 and 0 to -9; any other value is used as the
			// bubble type unchanged.
			if (type == 1) {
				bubbleType = -8;
			} else if (type == 0) {
				bubbleType = -9;
			}
			
			BubbleItem todoItem = null;
			// An existing to-do bubble of either type with the same id is removed, so a repeat
			// broadcast replaces rather than duplicates; the to-do id is stored as the bubble's
			// contactId.
			for (BubbleItem it : bubble.bubbles) {
				if ((it.type == -8 && it.contactId == todoId) 
						|| (it.type == -9 && it.contactId == todoId))
					todoItem = it;
			}
			if (todoItem != null)
				bubble.bubbles.remove(todoItem);
			bubble.createBubble(bubble, todoString, null, bubbleType, null, todoId);
		} else {
			if (intent.hasExtra("gmail_message")) {
				String gmailMessage = intent.getStringExtra("gmail_message");
				int t = -1;
				try {
					// A missing or non-numeric extra gives -1, which fails the t >= 0 check and
					// changes nothing.
					t = Integer.parseInt(gmailMessage);
				} catch(NumberFormatException ex) {
					t = -1;
				}
				
				int oldNumber = prefs.getInt("gmail_message", 0);
				// The bubble is also rebuilt when missing, so an unchanged count still reappears
				// after the list was rebuilt.
				if (t != oldNumber || gmailItem == null) {
					if (t >= 0) {
						if (gmailItem != null) {
							bubble.bubbles.remove(gmailItem);
						}
						// A count of 0 removes the bubble and stores 0 without creating a new one;
						// 3 gives "3\nunread\nemails".
						if (t > 0) {
							String append = "emails";
							if (t == 1)
								append = "email";
							bubble.createBubble(bubble, gmailMessage + "\n" + "unread" + "\n" + append, null, 8, null, -1);
						}
						
						settings_editor.putInt("gmail_message", t);
						settings_editor.commit();
					}
				}
			}
			if (intent.hasExtra("twitter_message")) {
				String twitterMessage = intent.getStringExtra("twitter_message");
				if (twitterItem != null) {
					bubble.bubbles.remove(twitterItem);
				}
				String append = "messages";
				// The count is parsed only to choose the word; a non-numeric extra throws here,
				// after the old bubble was removed.
				int num = Integer.parseInt(twitterMessage);
				if (num == 1)
					append = "message";
				bubble.createBubble(bubble, twitterMessage + "\n" + append, null, 7, null, -1);
			}
			if (intent.hasExtra("mention")) {
				String mentionString = intent.getStringExtra("mention");
				if (mentionsItem != null) {
					bubble.bubbles.remove(mentionsItem);
				}
				String append = "mentions";
				int num = Integer.parseInt(mentionString);
				if (num == 1)
					append = "mention";
				// The space before the line break is kept in the label, giving "2 \nmentions" for
				// 2.
				bubble.createBubble(bubble, mentionString + " \n" + append, null, 6, null, -1);
			}
			if (intent.hasExtra("notification_counts")) {
				int facebook_count = intent.getIntExtra("notification_counts", 0);
				
				int oldFacebookCounts = prefs.getInt("notification_counts", 0);
				// Same compare, remove and store pattern as Gmail, keyed by "notification_counts";
				// 1 gives "1\nevent".
				if (facebook_count != oldFacebookCounts || notificationsItem == null) {
					if (facebook_count >= 0) {
						if (notificationsItem != null) {
							bubble.bubbles.remove(notificationsItem);
						}
						if (facebook_count > 0) {
							String append = "events";
							if (facebook_count == 1)
								append = "event";
							bubble.createBubble(bubble, Integer.toString(facebook_count) + "\n" + append, null, 2, null, -1);
						}
						
						settings_editor.putInt("notification_counts", facebook_count);
						settings_editor.commit();
					}
				}
			}
			if (intent.hasExtra("friend_requests_counts")) {
				int facebook_friends_count = intent.getIntExtra("friend_requests_counts", 0);
				
				int oldFacebookFriends = prefs.getInt("friend_requests_counts", 0);
				if (facebook_friends_count != oldFacebookFriends || friendsItem == null) {
					if (facebook_friends_count >= 0) {
						if (friendsItem != null) {
							bubble.bubbles.remove(friendsItem);
						}
						if (facebook_friends_count > 0) {
							// The plural label spans two lines, "5\nfriend\nrequests", while the
							// singular stays on one.
							String append = "friend\nrequests";
							if (facebook_friends_count == 1)
								append = "friend request";
							bubble.createBubble(bubble, Integer.toString(facebook_friends_count) + "\n" + append, null, 4, null, -1);
						}
						
						settings_editor.putInt("friend_requests_counts", facebook_friends_count);
						settings_editor.commit();
					}
				}
			}
			if (intent.hasExtra("messages")) {
				int facebookMessages = intent.getIntExtra("messages", 0);
				
				int oldFacebookMessages = prefs.getInt("messages", 0);
				// A count of 0 removes the messages bubble and stores 0; otherwise the label is
				// the count and "message" or "messages".
				if (facebookMessages != oldFacebookMessages || messagesItem == null) {
					if (facebookMessages >= 0) {
						if (messagesItem != null) {
							bubble.bubbles.remove(messagesItem);
						}
						if (facebookMessages > 0) {
							String append = "messages";
							if (facebookMessages == 1)
								append = "message";
							bubble.createBubble(bubble, Integer.toString(facebookMessages) + "\n" + append, null, 3, null, -1);
						}
						
						settings_editor.putInt("messages", facebookMessages);
						settings_editor.commit();
					}
				}
			}
		}
	}

}
