/*
 * Runs one conversation screen. It reads the dialog id, chat flag and title from the launch intent
 * and passes them to the message-list and composer fragments. For one-to-one dialogs it looks up
 * the other user in the local friend cache and then on the server, and fills the toolbar subtitle
 * from the reply. Attachments chosen in another screen return through onActivityResult as a JSON
 * list, which is decoded by type and handed to the composer. Send progress from the composer is
 * forwarded to the list fragment through onMessageSend, onMessageUploaded and onMessageError.
 */
package com.zeus.messengervk.ui.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.fragment.ChatListFragment;
import com.zeus.messengervk.ui.fragment.ChatNewMessageFragment;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.List;

public class ChatActivity extends BaseActivity
{
	public static final String TAG = ChatActivity.class.getSimpleName();
	public static final String DIALOG_ID = "dialog_id";
	public static final String IS_CHAT = "is_chat";
	public static final String CHAT_NAME = "chat_name";

	/**
	 * Extras in an attachment picker's result: TYPE chooses the decoder in onActivityResult and
	 * LIST_RESULT holds a JSON array of the chosen items. The photo, doc, video and audio values
	 * are also passed to sendAttachments as the attachment type.
	 */
	public static final String TYPE = "type";
	public static final String TYPE_PHOTO_VK = "photo";
	public static final String TYPE_PHOTO_DEVICE = "PHOTO_DEVICE";
	public static final String TYPE_DOCUMENT = "doc";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	public static final String LIST_RESULT = "list_result";
	/**
	 * The only request code onActivityResult handles; results with any other code are ignored.
	 */
	public static final int REQUEST_ATTACHMENT = 2121;

	private FragmentManager fragmentManager;
	private ChatListFragment chatListFragment;
	private ChatNewMessageFragment chatNewMessageFragment;

	/**
	 * Holds a user id when isChat is false and a chat id when it is true; getNewMessage relies on
	 * this to pick the target field.
	 */
	private long dialogId;
	private boolean isChat;
	/**
	 * Id of the signed-in account, read from MessengerApp once in onCreate.
	 */
	private long userId;

	private TextView errorIndicator;

	/**
	 * When userFrom is 0 the DIALOG_ID extra is left out, so onCreate gets the default 0 from
	 * getLong.
	 */
	public static void start(Activity activity, long userFrom, boolean isChat, String chatName)
	{
		Intent intent = new Intent(activity, ChatActivity.class);
		if (userFrom != 0)
		{
			intent.putExtra(DIALOG_ID, userFrom);
		}
		intent.putExtra(IS_CHAT, isChat);
		intent.putExtra(CHAT_NAME, chatName);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen slides in from the top while the previous one stays still; onBackPressed
		// plays the reverse.
		overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);

		// When the activity is started through start, the extras bundle exists because IS_CHAT and
		// CHAT_NAME are always put.
		isChat = getIntent().getExtras().getBoolean(IS_CHAT);
		dialogId = getIntent().getExtras().getLong(DIALOG_ID);
		userId = MessengerApp.getInstance().getActiveUserId();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getExtras().getString(CHAT_NAME));
		toolbar.setSubtitleTextColor(getResources().getColor(R.color.white_60));
		toolbar.setSubtitleTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);

		fragmentManager = getSupportFragmentManager();
		// Both fragments are found by id in the layout set by setViewLayout. They are set up
		// before the user lookup below, which passes users to chatListFragment.
		chatListFragment = (ChatListFragment) fragmentManager.findFragmentById(R.id.chatListFragment);
		chatNewMessageFragment = (ChatNewMessageFragment) fragmentManager.findFragmentById(R.id.chatNewMessageFragment);

		chatListFragment.setUp(userId, dialogId, isChat);
		chatNewMessageFragment.setUp(userId, dialogId, isChat);

		errorIndicator = (TextView) findViewById(R.id.errorIndicator);

		// Only a one-to-one dialog has a single other user to show. The cached copy gives an
		// immediate result, and the server reply then replaces it with current online and
		// last-seen data.
		if (!isChat)
		{
			getUser(dialogId);
			getUserFromServer(dialogId);
		}

		setStatusBarColor(null, getResources().getColor(R.color.primary_dark));
	}

	/**
	 * {@link BaseActivity#setViewLayout() }
	 */
	@Override
	public void setViewLayout()
	{
		setContentView(R.layout.activity_chat);
	}

	/**
	 * {@link BaseActivity#setUpMaterialMenu() }
	 */
	@Override
	public void setUpMaterialMenu()
	{
		// The navigation icon stays in the arrow state, which matches the home-as-up button
		// handled in onOptionsItemSelected.
		materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
		toolbar.setNavigationIcon(materialMenu);

		materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar arrow acts like the back key, so it also closes an open sticker or emoji
			// panel first.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Get the user from local cache.
	 * @param id User's id
	 * @return true if user exists
	 */
	public boolean getUser(long id)
	{
		// Scans the active account's cached friends. On the first match it gives the whole cached
		// list to the chat list fragment and returns true. A null cache or no match returns false
		// and leaves the fragment unchanged.
		List<VKUser> users = InternalStorage.getFriendsFromCache(this, MessengerApp.getInstance().getActiveUserId());
		if (users != null)
		{
			for (VKUser user : users)
			{
				if (user.id == id)
				{
					chatListFragment.setChatUser(users);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the informations of user from the server.
	 * @param id User's id
	 */
	private void getUserFromServer(final long id)
	{
		// Asks for the user with photo and last_seen fields. The reply arrives on the listener;
		// onApiError does nothing, so the subtitle keeps its current value.
		MessengerApp.getInstance().getApiManager().getUser(id, "photo_100,photo_200,last_seen", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>()
		{
			@Override
			public void onApiResponse(ResponseHolder.ResponseUsers response)
			{
				List<VKUser> users;

				// The reply may hold the list in either items or response. If items is non-null it
				// is used, even when both are set.
				if (response.items != null)
				{
					users = response.items;
				}
				else
				{
					users = response.response;
				}

				chatListFragment.setChatUser(users);

				// The subtitle comes from the first user only. If that user is online it shows the
				// online string; otherwise TimeHelper formats last_seen.time. If neither applies,
				// the subtitle is not changed.
				if (users != null && !users.isEmpty())
				{
					VKUser user = users.get(0);
					if (user.online)
					{
						getSupportActionBar().setSubtitle(getResources().getString(R.string.online));
					}
					else if (user.last_seen != null)
					{
						getSupportActionBar().setSubtitle(TimeHelper.getLastActivity(user.last_seen.time, getApplication()));
					}
				}
			}

			@Override
			public void onApiError(String message)
			{

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results for REQUEST_ATTACHMENT are handled; a cancelled picker or any
		// other request code does nothing.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				switch (requestCode)
				{
					case REQUEST_ATTACHMENT:
						String type = data.getExtras().getString(TYPE);
						String checkedString = data.getExtras().getString(LIST_RESULT);

						// A TYPE value that matches no case is dropped without any action.
						switch (type)
						{
							case TYPE_AUDIO:
								// Each branch passes a TypeToken so Gson builds the concrete
								// element class; a bare List type would not tell Gson the element
								// class at runtime.
								List<VKAudio> audios = new Gson().fromJson(checkedString, new TypeToken<List<VKAudio>>()
								{
								}.getType());
								sendAttachments(type, audios);
								break;

							case TYPE_DOCUMENT:
								List<VKDocument> documents = new Gson().fromJson(checkedString, new TypeToken<List<VKDocument>>()
								{
								}.getType());
								sendAttachments(type, documents);
								break;

							case TYPE_VIDEO:
								List<VKVideo> videos = new Gson().fromJson(checkedString, new TypeToken<List<VKVideo>>()
								{
								}.getType());
								sendAttachments(type, videos);
								break;

							case TYPE_PHOTO_VK:
								List<VKPhoto> photos = new Gson().fromJson(checkedString, new TypeToken<List<VKPhoto>>()
								{
								}.getType());
								sendAttachments(type, photos);
								break;

							// Device photos come back as a list of strings, not VK objects, so
							// they skip sendAttachments and go straight to the composer's
							// sendPhotosFromDevice.
							case TYPE_PHOTO_DEVICE:
								List<String> photosD = new Gson().fromJson(checkedString, new TypeToken<List<String>>()
								{
								}.getType());
								chatNewMessageFragment.sendPhotosFromDevice(photosD);
								break;
						}

						break;
				}
				break;
		}
	}

	/**
	 * Send the attachments to the server
	 * @param type The type of attachment. Possible values : {@link ChatActivity#TYPE_PHOTO_VK }, {@link ChatActivity#TYPE_DOCUMENT }, {@link ChatActivity#TYPE_VIDEO }, {@link ChatActivity#TYPE_AUDIO }
	 * @param checkedAtt Holds all the checked attachments
	 */
	private <T extends VKFileBase> void sendAttachments(String type, List<T> checkedAtt)
	{
		// Builds two forms of the same selection: an attachment string for the API request and
		// VKAttachment objects for display. It then sends them with a null body, which
		// getNewMessage turns into an empty one.
		String attString = ApiManager.getAttachmentsFromList(checkedAtt, type);
		List<VKAttachment> att = VKAttachment.generateAttachments(checkedAtt, type);
		chatNewMessageFragment.sendMessage(null, attString, att);
	}

	/**
	 * Send a new message to the server
	 * @param message Body of the message. Null if no body
	 * @param attachment Attachments sent within.
	 * @param attachments Attachments sent within to show immediately
	 */
	public void sendMessage(String message, String attachment, List<VKAttachment> attachments)
	{
		chatNewMessageFragment.sendMessage(message, attachment, attachments);
	}

	/**
	 * The message is not yet fully loaded to the server.
	 * @param newMessage New message
	 */
	public void onMessageSend(VKMessage newMessage)
	{
		chatListFragment.onMessageSend(newMessage);
	}

	/**
	 * Has successfully uploaded the message to the server
	 * @param msgId The id of the new message from the server
	 * @param newMessage The full message, that was uploaded to the server
	 */
	public void onMessageUploaded(long msgId, VKMessage newMessage)
	{
		chatListFragment.onMessageUploaded(msgId, newMessage);
	}

	/**
	 * Failed to upload the message to the server
	 * @param newMessage The message that failed to upload
	 */
	public void onMessageError(VKMessage newMessage)
	{
		chatListFragment.onMessageError(newMessage);
	}

	public boolean isChat()
	{
		return isChat;
	}

	public long getDialogId()
	{
		return  dialogId;
	}

	public VKMessage getNewMessage(String body, List<VKAttachment> attachments)
	{
		// Builds an outgoing message from the active account. A null body becomes the empty
		// string. dialogId goes into chat_id for group chats and into user_id otherwise. The (int)
		// casts keep only the low 32 bits of each id.
		VKMessage message = new VKMessage();
		message.body = body != null ? body : "";
		message.attachments = attachments;
		message.out = true;
		message.from_id = (int) MessengerApp.getInstance().getActiveUserId();

		if (isChat)
		{
			message.chat_id = (int) dialogId;
		}
		else
		{
			message.user_id = (int) dialogId;
		}

		return message;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open sticker panel, then an open emoji panel. It finishes the
		// screen, with the slide-to-bottom transition, only when neither panel is open.
		if (chatNewMessageFragment.isStickersOpen())
		{
			chatNewMessageFragment.hideStickers();
		}
		else if (chatNewMessageFragment.isEmojisOpen())
		{
			chatNewMessageFragment.hideEmojis();
		}
		else
		{
			super.onBackPressed();
			getSupportFragmentManager().popBackStack();
			overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
		}
	}

	/**
	 * Show the error indicator on the top of the screen.
	 * @param message Message to display
	 */
	public void showErrorIndicator(String message)
	{
		// The text is set before the indicator becomes visible, so a new message never shows stale
		// text.
		errorIndicator.setText(message);

		errorIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the error indicator from the screen.
	 */
	public void hideErrorIndicator()
	{
		errorIndicator.setVisibility(View.GONE);
	}

	public void hideStickerFragment()
	{
		chatNewMessageFragment.hideStickers();
	}

	public void addEmoji(String emoji)
	{
		chatNewMessageFragment.onEmojiSelected(emoji);
	}
}
