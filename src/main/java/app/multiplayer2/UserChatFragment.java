/*
 * Shows a private chat with one user: a header with the user's flag, name and join date, the
 * message list, and an input for sending. onCreate parses the user from a JSON argument and
 * creates the message list, and onActivityCreated inflates the header and builds the views. The
 * messages list is shared with ChatMessageAdapter and refilled in place by
 * ChatManager.loadMessages, both on resume and on each matching broadcast. onResume opens the
 * conversation and registers the receiver, and onPause undoes both. Sending goes through
 * RequestManager with sendCallbacks, which saves the returned message through ChatManager.
 */
package app.multiplayer2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.ChatMessage;
import com.obsabex.landrulemodel.types.User;

import java.util.ArrayList;
import java.util.List;

import adapters.ChatMessageAdapter;
import app.api.ErrorReportingRequest;
import app.api.SendMessageRequest;
import app.core.ChatManager;
import app.core.ImageLoader;
import app.core.UserRepository;
import app.map.GameRoomText;
import app.api2.FlagUrlBuilder;
import json.JsonObject;
import merge.MergeAdapter;
import app.download.Request;
import app.download.RequestManager;

public class UserChatFragment extends LoadableListFragment {

	/**
	 * Key of the user's JSON, written by putUserExtras and read from the arguments in onCreate.
	 */
	private static final String EXTRA_USER = "i92c3WR2";

	/**
	 * Key of the flag that, when true, stops header clicks from opening the profile.
	 */
	private static final String EXTRA_HIDE_HEADER_CLICK = "C1WN23qA";

	private User user;
	private View headerView;
	/**
	 * The same list object is handed to ChatMessageAdapter, so refilling it in place and calling
	 * notifyDataSetChanged shows new messages without resetting the adapter.
	 */
	private List messages;
	/**
	 * Lets onPause unregister only after a registration; Android throws IllegalArgumentException
	 * when an unregistered receiver is removed.
	 */
	private boolean receiverRegistered;
	private MergeAdapter adapter;
	private EditText messageInput;
	private Button sendButton;

	private View.OnClickListener profileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = ActivityShell.createIntent(getActivity(), UserDetailsFragment.class);
			UserDetailsFragment.putUserExtra(intent, user);
			UserDetailsFragment.putHideChatExtra(intent, true);
			startActivity(intent);
		}
	};

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are matched by tag and id together, so this clears only the one with this
		// user's tag and id 4.
		notificationManager.cancel("com.obsabex.landrule.NOTIFICATION_TYPE_PRIVATE_CHAT_SIGNATURE" + user.getUsername(), 4);
	}

	private void initViews() {
		getActivity().setTitle("Chat");

		adapter = new MergeAdapter();
		ChatMessageAdapter messageAdapter = new ChatMessageAdapter(getActivity());
		messageAdapter.setMessages(messages);

		// The header is the first row and stays visible even when there are no messages.
		adapter.addView(headerView);
		adapter.addAdapter(messageAdapter);

		// On first creation the list is still empty here, because messages are loaded later in
		// onResume.
		if(messages.size() == 0) {
			showEmpty("No chat messages yet!");
		}

		ListView list = getListView();
        list.setAdapter(adapter);
        list.setSmoothScrollbarEnabled(true);
        list.setDividerHeight(0);

		messageInput = (EditText)getView().findViewById(R.id.et_chat_message);

		sendButton = (Button)getView().findViewById(R.id.btn_post);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time; empty text is ignored by sendMessage.
				sendMessage(messageInput.getText().toString());
			}
		});

        updateHeader();
	}

	private void updateHeader() {
		ImageView flag = (ImageView)headerView.findViewById(R.id.countryIcon);
		TextView usernameLabel = (TextView)headerView.findViewById(R.id.username);
		TextView timestampLabel = (TextView)headerView.findViewById(R.id.joinDate);

		String timestamp;
		// Without a user the header shows a cleared flag and single-space labels.
		if(user != null) {
			ImageLoader.getInstance().display(flag, FlagUrlBuilder.getFlagImageUrl(user.getCountry(), 48), R.drawable.flag_none, false);
			usernameLabel.setText(user.getUsername());
			timestamp = getString(R.string.activity_multiplayer_user_detail_join_date, GameRoomText.formatDate(user.getTimestamp()));
		} else {
			flag.setImageBitmap(null);
			usernameLabel.setText(" ");
			timestamp = " ";
		}

		timestampLabel.setText(timestamp);
	}

	private void updateSendEnabled() {
		// The input and button are disabled only while a send request is pending for
		// sendCallbacks.
		boolean loading = RequestManager.getInstance().hasPending(sendCallbacks);
		messageInput.setEnabled(!loading);
		sendButton.setEnabled(!loading);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_chat_detail, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_multiplayer_user_chat_detail, container, false);
	}

	public static final void putUserExtras(Intent intent, User user, boolean hideExtras) {
		try {
			// If toJson throws, the exception is swallowed and the hide-header flag is not written
			// either.
			intent.putExtra(EXTRA_USER, user.toJson().toString());
			intent.putExtra(EXTRA_HIDE_HEADER_CLICK, hideExtras);
		} catch(Exception e) {
			// Ignore.
		}
	}

	private void removeFriend() {
		// The activity finishes right after removal, so the chat for a removed friend does not
		// stay open.
		UserRepository.getInstance().removeFriend(user);
		Toast.makeText(getActivity(), getString(R.string.friend_removed, user.getUsername()), Toast.LENGTH_SHORT).show();
		getActivity().finish();
	}

	private void sendMessage(String text) {
		// Empty text, or a send already pending, returns without a request, so repeated taps can't
		// queue duplicates.
		if(TextUtils.isEmpty(text) || RequestManager.getInstance().hasPending(sendCallbacks)) {
			return;
		}

		SendMessageRequest request = new SendMessageRequest(user.getUsername(), text);
		RequestManager.getInstance().enqueue(request, sendCallbacks);
        trackEvent("private-chat", "msg-sent", null, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_remove_friend:
			removeFriend();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(receiverRegistered) {
			getActivity().unregisterReceiver(messageReceiver);
			receiverRegistered = false;
		}

		// Runs on every pause and pairs with openConversation in onResume.
		ChatManager.getInstance().closeConversation();
	}

    @Override
    public void onResume() {
        super.onResume();

        // If the user is no longer in the repository, the activity finishes instead of showing the
        // chat.
        if(UserRepository.getInstance().hasUser(user.getUsername())) {
			ChatManager.getInstance().openConversation(user.getUsername());
			// Refills the shared messages list before the adapter is notified.
			ChatManager.getInstance().loadMessages(user.getUsername(), messages);
			adapter.notifyDataSetChanged();
			// From Android 14 on a receiver for the app's own broadcast must say it isn't exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(messageReceiver, new IntentFilter(ChatManager.NEW_CHAT_ACTION), Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(messageReceiver, new IntentFilter(ChatManager.NEW_CHAT_ACTION));
			}
			receiverRegistered = true;

			// Runs after the conversation is opened and its messages loaded, clearing any
			// notification already shown for this user.
			cancelNotification();

        } else {
            getActivity().finish();
        }
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_user_chat_header, null);
		// With no arguments, or with the flag false (the default), tapping the header opens the
		// profile.
		if(getArguments() != null && !getArguments().getBoolean(EXTRA_HIDE_HEADER_CLICK, false)) {
			headerView.setOnClickListener(profileClickListener);
		}

        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		try {
			// A missing or bad user extra leaves user null. The header code handles that, but onResume
			// and the message handlers read user without a check.
			user = new User(new JsonObject(getArguments().getString(EXTRA_USER)));
		} catch(Exception e) {
			// Ignore.
		}

		// A retained instance keeps this list, and its loaded messages, across configuration
		// changes.
		messages = new ArrayList();

		setRetainInstance(true);
		setHasOptionsMenu(true);
    }

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChatMessage message = ChatManager.parseMessage(intent);
			// Only messages from or to this user count; a match reloads the whole conversation
			// into the list rather than appending the one message.
			if(message != null && (user.getUsername().equals(message.getUsername()) || user.getUsername().equals(message.getUsernameTo()))) {
				ChatManager.getInstance().loadMessages(user.getUsername(), messages);
				cancelNotification();
				adapter.notifyDataSetChanged();
			}
		}
	};

	private ErrorReportingRequest sendCallbacks = new ErrorReportingRequest() {
		@Override
		public void onSuccess(Request request) {
			handleResult((SendMessageRequest)request);
		}

		@Override
		public void onComplete() {
			updateSendEnabled();
		}

		public void handleResult(SendMessageRequest request) {
			ChatMessage message = (ChatMessage)request.getResult();
			// The input is cleared only on success; a null result shows the error and keeps the
			// typed text for another try.
			if(message != null) {
				ChatManager.getInstance().saveMessage(message);

				messageInput.setText("");
				adapter.notifyDataSetChanged();

			} else {
				showError(getActivity(), request);
			}

			updateSendEnabled();
		}
	};
}
