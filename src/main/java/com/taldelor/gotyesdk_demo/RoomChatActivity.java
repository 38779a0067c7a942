/*
 * Runs one chat room screen. On create it wires up text, press-to-talk voice and image input, a
 * report menu and a header button that pages in older history. It then registers for API callbacks
 * and enters the room behind an async dialog. Sent and received messages are appended to msgList,
 * while history pages are inserted at its front, and the shared adapter renders that list.
 * curMessageID is the paging cursor and loadHistoryFu guards against overlapping history requests.
 * onDestroy cancels pending work, leaves the room and unregisters every listener.
 */
package com.taldelor.gotyesdk_demo;

import static com.soldeza.zuiwuxia.uc.TaldelorService.dipToPixel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.ImageUtils;
import com.taldelor.api.utils.TimeUtil;
import com.taldelor.api.utils.UriImage;
import com.taldelor.gotyeapi.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 聊天室聊天页面
 */
public class RoomChatActivity extends TaldelorApiActivity implements
		TaldelorChatListener, TaldelorRoomListener, TaldelorLoginListener,
		TaldelorUserListener {

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private static final int REQUEST_PIC = 1;
	private static final int REQUEST_CAMERA = 2;
	/**
	 * The room this screen is bound to. Callbacks compare their room or target against it, so
	 * events for other rooms are ignored.
	 */
	private TaldelorRoom target;
	private ListView chatListView;
	private View sendPicBtn;
	private ToggleButton voiceModeBtn;
	private View changeModeBtn;
	private TextView voiceSendBtn;
	private TextView speakListView;
	private Button sendTextBtn;
	private EditText sendTextEdit;
	private View textModeView;
	private View voiceModeView;
	/**
	 * Usernames currently talking, in arrival order. Adds check contains first, so each name
	 * appears once, and dump turns the list into the text of speakListView.
	 */
	private ArrayList<String> speakList = new ArrayList<String>();

	/**
	 * Non-null while an enter-room request is pending. enterRoom does nothing while it is set, and
	 * onEnterRoom or onDestroy dismisses and clears it.
	 */
	private AsyncDialog enterRoomDialog;
	/**
	 * At most one error dialog exists. showErrorDialog builds a new one only while this is null,
	 * and dismissing it clears the field.
	 */
	private Dialog errorDialog;
	/**
	 * Pending history request, or null when none is in flight. The header button starts a new one
	 * only while this is null, and matching history replies clear it.
	 */
	private TaldelorRequestFuture loadHistoryFu;
	/**
	 * Backing list shared with the adapter. History is inserted at index 0, while sent, received
	 * and recorded messages are appended at the end.
	 */
	private ArrayList<TaldelorMessage> msgList = new ArrayList<TaldelorMessage>();
	private ChatAdapter adapter;

	/**
	 * Download status text per voice message, read by ChatAdapter. It is static, so entries
	 * outlive this activity; none are removed here, and lookups rely on TaldelorMessage equality.
	 */
	private static HashMap<TaldelorMessage, String> voiceDownloadStatusMap = new HashMap<TaldelorMessage, String>();

	/**
	 * Listeners are added before enterRoom is called, so the room result and later messages reach
	 * this activity.
	 */
	protected void _onCreate(Bundle savedInstanceState) {
		super._onCreate(savedInstanceState);
		// The title-bar spinner enabled here is turned on while history loads. The feature must be
		// requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_room_chat);
		// The extra must hold a TaldelorRoom. Any other type fails this cast.
		target = (TaldelorRoom) getIntent()
				.getSerializableExtra("extra_target");
		setTitle(target.getRoomName());
		// Shown while the client is offline; onResume, onLogin and onLogout toggle it.
		stateTip = (TextView)findViewById(R.id.onlineState);
		sendPicBtn = findViewById(R.id.pannelBtn);
		sendPicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePic();
			}
		});
		// 长按拍照
		sendPicBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				takePhoto();
				return true;
			}
		});

		voiceModeBtn = (ToggleButton) findViewById(R.id.voiceModeBtn);
		changeModeBtn = findViewById(R.id.msgModeBtn);
		changeModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current mode is read from the voice panel's visibility. The button icon then
				// shows the mode a further click would switch to.
				if (voiceModeView.getVisibility() == View.VISIBLE) {
					toTextMode();
					changeModeBtn
							.setBackgroundResource(R.drawable.chatting_setmode_voice_btn);
				} else {
					toVoiceMode();
					changeModeBtn
							.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn);
				}
			}
		});
		textModeView = findViewById(R.id.textMode);
		voiceModeView = findViewById(R.id.voiceMode);
		voiceSendBtn = (TextView) findViewById(R.id.voiceSendBtn);

		voiceSendBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returning true consumes the whole gesture, so this view also receives ACTION_UP
				// or ACTION_CANCEL, which stops the talk.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					voiceSendBtn.setPressed(true);
					voiceSendBtn.setText("松开 结束");
					// Recording starts with a limit of 60 * 1000 = 60 000 ms, and the toggle's
					// checked state goes in as the third argument. onStopTalkTo shows a time-up
					// toast for code 504.
					getApi().startTalkTo(target,WhineMode.DEFAULT,
							voiceModeBtn.isChecked(), 60 * 1000l);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					voiceSendBtn.setText("按住 说话");
					voiceSendBtn.setPressed(false);
					getApi().stopTalk();
					break;
				}
				return true;
			}
		});

		sendTextBtn = (Button) findViewById(R.id.sendTextBtn);
		sendTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();
			}
		});
		sendTextEdit = (EditText) findViewById(R.id.sendTextEdit);
		sendTextEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input scrolls to the newest message. Returning false lets the
				// EditText still handle the touch and take focus.
				refreshAdapterToTail();
				return false;
			}
		});

		speakListView = (TextView) findViewById(R.id.speakList);
		chatListView = (ListView) findViewById(R.id.chatList);
		chatListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false keeps scrolling and item clicks working after the keyboard is
				// hidden.
				hideKeyboard();
				return false;
			}
		});
		chatListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						final TaldelorMessage message = (TaldelorMessage) chatListView
								.getItemAtPosition(position);
						// showContextMenu passes no position, so the message is stashed in the
						// list's tag and read back in onCreateContextMenu.
						chatListView.setTag(message);
						// Only messages from other users can be reported. Equality with a
						// TaldelorUser built from the current username decides this. Returning false
						// on your own message shows no menu.
						if (!message.getSender().equals(
								new TaldelorUser(getApi().getUsername()))) {
							chatListView.showContextMenu();
							return true;
						}
						return false;
					}
				});
		chatListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						final TaldelorMessage message = (TaldelorMessage) chatListView
								.getTag();
						// This is the same sender check as in the long-click handler. The report
						// is sent with type 0 and a fixed description, and its result arrives in
						// onReport.
						if (!message.getSender().equals(
								new TaldelorUser(getApi().getUsername()))) {
							MenuItem m = menu.add(Menu.NONE, 0, Menu.NONE,
									"举报");
							m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									getApi().report(message.getSender(), 0,
											"举报的说明", message);
									return true;
								}
							});
						}
					}
				});

		Button nextPage = new Button(this);
		nextPage.setText(R.string.loadhistory);
		nextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests 10 messages older than curMessageID. Nothing happens while the cursor
				// is null (before entering the room or after the last page) or while a request is
				// pending.
				if (curMessageID != null && loadHistoryFu == null) {
					setProgressBarIndeterminateVisibility(true);
					loadHistoryFu = getApi().getHistoryMessage(target,
							curMessageID, 10, false);
				}
			}
		});
		// The button sits in a 50 dip row added as a non-selectable header. It stays above the
		// oldest message and is not one of msgList's items.
		LinearLayout footer = new LinearLayout(this);
		LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				dipToPixel(50));
		footerParams.weight = 1;
		footer.addView(nextPage, footerParams);
		chatListView.addHeaderView(footer, null, false);

		// The adapter shares msgList and the status map, so changing either and then notifying the
		// adapter updates the rows.
		chatListView.setAdapter(adapter = new ChatAdapter(this, msgList,
				voiceDownloadStatusMap));

		getApi().addChatListener(this);
		getApi().addLoginListener(this);
		getApi().addRoomListener(this);
		getApi().addUserListener(this);

		enterRoom(target);

		toTextMode();
		voiceSendBtn.setText("按住 说话");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning while offline shows the tip and logs in again. A successful onLogin then
		// re-enters the room.
		if (getApi().isOnline()) {
			stateTip.setVisibility(View.GONE);
		}else{
			stateTip.setVisibility(View.VISIBLE);
			getApi().login();
		}
	}

	/**
	 * Blank input is ignored. The message gets a random UUID and the current time and is appended
	 * at once, because onSendMessage only reports failures.
	 */
	private void sendTextMessage() {
		String text = sendTextEdit.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			TaldelorTextMessage textMessage = new TaldelorTextMessage(UUID
					.randomUUID().toString(), TimeUtil.getCurrentTime(),
					target, new TaldelorUser(getApi().getUsername()));
			textMessage.setText(text);
			getApi().sendMessageToTarget(textMessage);
			msgList.add(textMessage);
			refreshAdapterToTail();
			sendTextEdit.setText("");
		}
	}

	/**
	 * The bitmap is compressed to JPEG at quality 80 and sent as bytes. Like text, it is appended
	 * locally before any send result arrives.
	 */
	private void sendImageMessage(Bitmap bitmap) {
		hideKeyboard();
		TaldelorImageMessage imageMessage = new TaldelorImageMessage(UUID
				.randomUUID().toString(), TimeUtil.getCurrentTime(), target,
				new TaldelorUser(getApi().getUsername()));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bout);
		imageMessage.setImageData(bout.toByteArray());
		getApi().sendMessageToTarget(imageMessage);
		msgList.add(imageMessage);
		refreshAdapterToTail();
	}

	/**
	 * Cancels history loading and dismisses both dialogs, then stops playback and leaves the room.
	 * It unregisters the four listeners so no callback reaches this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadHistoryFu != null) {
			loadHistoryFu.cancel(true);
		}
		if (enterRoomDialog != null) {
			enterRoomDialog.dismissDialog();
			enterRoomDialog = null;
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		getApi().stopPlayStream();
		getApi().leaveRoom(target);

		getApi().removeChatListener(this);
		getApi().removeLoginListener(this);
		getApi().removeRoomListener(this);
		getApi().removeUserListener(this);

	}

	/**
	 * Only one entry attempt runs at a time. AsyncDialog runs the request under the enter-room
	 * title, and the result comes back through onEnterRoom, which clears the dialog.
	 */
	private void enterRoom(final TaldelorRoom room) {
		if (enterRoomDialog == null) {
			enterRoomDialog = new AsyncDialog(this);
			enterRoomDialog.runAsync(new Runnable() {
				@Override
				public void run() {
					getApi().enterRoom(room);
				}
			}, null, R.string.dialog_title_enter_room);

		}
	}

	/**
	 * Record ID of the oldest held message. onEnterRoom seeds it with firstMessageID, each history
	 * page moves it to msgList.get(0), and an empty page sets it to null to stop paging.
	 */
	private String curMessageID;

	@Override
	public void onGetHistoryMessages(String appKey, String username,
			TaldelorTargetable target, String firstMessageID,
			List<TaldelorMessage> messageArray, boolean isEndOfMessageList,
			int errorCode) {
		Log.d("", "xxxxx " + messageArray);
		// A reply whose firstMessageID differs from the cursor is stale. It is ignored, and the
		// pending future and spinner stay as they are.
		if (TextUtils.equals(curMessageID, firstMessageID)) {
			loadHistoryFu = null;
			setProgressBarIndeterminateVisibility(false);

			if (errorCode == 0) {
				if (messageArray.size() != 0) {
					// Each item is inserted at index 0, so a page [a, b, c] ends up as c, b, a
					// ahead of the existing messages. Each item also gets a voice download if it
					// is a voice message.
					for (int i = 0; i < messageArray.size(); i++) {
						downloadVoice(messageArray.get(i));
						msgList.add(0, messageArray.get(i));
					}
					try {
						// After insertion the first element is the page's last item, and its
						// record ID becomes the new cursor. An exception here is swallowed, and
						// the cursor keeps its old value.
						curMessageID = msgList.get(0).getRecordID();
					} catch (Exception ex) {
					}
					refreshAdapter();
				} else {
					curMessageID = null;
				}
			} else {
				Toast.makeText(this, "拉取历史失败 " + errorCode, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * View.post runs the notify on the UI thread, so download and API callbacks can call this
	 * safely.
	 */
	private void refreshAdapter() {
		if (chatListView != null && adapter != null) {
			chatListView.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void refreshAdapterToTail() {
		if (chatListView != null && adapter != null) {
			// The visible span is compared with the item count to choose whether rows stack from
			// the bottom.
			if (chatListView.getLastVisiblePosition()
					- chatListView.getFirstVisiblePosition() <= chatListView
						.getCount()) {
				chatListView.setStackFromBottom(false);
			} else {
				chatListView.setStackFromBottom(true);
			}
			adapter.notifyDataSetChanged();
			// After 300 ms the last item is selected. Focus is then cleared and it is selected
			// again on a later pass, so the list ends at the newest message.
			chatListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					chatListView.setSelection(chatListView.getAdapter()
							.getCount() - 1);
					chatListView.post(new Runnable() {
						@Override
						public void run() {
							chatListView.clearFocus();
							chatListView.setSelection(chatListView.getAdapter()
									.getCount() - 1);
						}
					});
				}
			}, 300);
		}

	}

	@Override
	public void onReceiveMessage(String appKey, String username,
			TaldelorMessage message) {
		// Only messages for this room are kept. downloadVoice runs before the refresh, so a voice
		// row shows its 0% status right away.
		if (target.equals(message.getTarget())) {
			msgList.add(message);
			downloadVoice(message);
			refreshAdapterToTail();
		}
	}

	private void downloadVoice(final TaldelorMessage message) {
		// Only voice messages are downloaded, and other types pass through untouched. The status
		// starts at 0% and then follows progress callbacks.
		if (message instanceof TaldelorVoiceMessage) {
			final TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
			try {
				voiceDownloadStatusMap.put(message, "正在下载 --> 0%");
				getApi().downloadRes(
						voice.getDownloadUrl(),
						null,
						new TaldelorProgressListener() {
							// Buffer for this one download. Chunks are appended in arrival order
							// and handed to the voice message on success.
							ByteArrayOutputStream bout = new ByteArrayOutputStream();

							@Override
							public void onProgressUpdate(String appKey,
									String username, String resID, String path,
									long totalByte, long downloadByte,
									byte[] data, int offset, int len) {
								bout.write(data, offset, len);
								// The percentage is computed in float. For example, 5 000 of 20
								// 000 bytes gives 5000 * 1.0f / 20000 * 100 = 25.0, shown as 25.0
								// %; integer division would have given 0.
								voiceDownloadStatusMap
										.put(message, "正在下载 --> "
												+ downloadByte * 1.0f
												/ totalByte * 100 + " %");
								refreshAdapter();
							}

							@Override
							public void onDownloadRes(String appKey,
									String username, String downloadUrl,
									String path, int code) {
								// Code 0 means the download succeeded, and the buffered bytes
								// become the voice data. Any other code marks the download failed,
								// and the row refreshes either way.
								if (code == 0) {
									voiceDownloadStatusMap.put(message, "下载成功");
									voice.setVoiceData(bout);
								} else {
									voiceDownloadStatusMap.put(message, "下载失败");
								}
								refreshAdapter();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				// An exception while starting the download marks the message as invalid voice.
				voiceDownloadStatusMap.put(message, "无效语音");
			}
		}
	}

	@Override
	public void onSendMessage(String appKey, String username,
			TaldelorMessage message, int errorCode) {
		// Only failures are reported: 500 shows the gagged toast, and other codes show their
		// number. The message already added to the list stays there.
		if (errorCode != 0) {
			if (errorCode == 500) {
				Toast.makeText(this, "已被禁言", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "发送失败" + errorCode, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onEnterRoom(String appKey, String username, TaldelorRoom room,
			String firstMessageID, int errorCode) {
		// The dialog is cleared first, so a later enterRoom call, for example from onLogin, can
		// start again. showErrorDialog does nothing for code 0.
		if (target.equals(room)) {
			if (enterRoomDialog != null) {
				enterRoomDialog.dismissDialog();
				enterRoomDialog = null;
			}
			showErrorDialog(errorCode);

			if (errorCode == 0) {
				// On success the cursor is seeded and a first history request for 2 messages is
				// made with true, unlike the button's 10 with false. The list is cleared, so
				// entering again after a re-login does not duplicate messages.
				curMessageID = firstMessageID;
				setProgressBarIndeterminateVisibility(true);
				loadHistoryFu = getApi().getHistoryMessage(target, curMessageID, 2, true);
				if (msgList != null) {
					msgList.clear();
					refreshAdapter();
				}
			}
		}
	}

	/**
	 * Maps 401 to room full, 400 to room does not exist and any other nonzero code to a network
	 * error. Dismissing the dialog finishes the activity.
	 */
	private void showErrorDialog(int errorCode) {
		if (errorDialog == null) {
			if (errorCode != 0) {
				if (errorCode == 401) {
					errorDialog = MyApplication.createErrorDialog(this,
							R.string.error_room_full);
				} else if (errorCode == 400) {
					errorDialog = MyApplication.createErrorDialog(this,
							R.string.error_room_not_exsits);
				} else {
					errorDialog = MyApplication.createErrorDialog(this,
							R.string.error_network);
				}
			}
			if (errorDialog != null) {
				hideKeyboard();
				errorDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
								errorDialog = null;
							}
						});
				// The dialog is shown only while the activity is not already finishing.
				if (!isFinishing()) {
					errorDialog.show();
				}
			}
		}
	}

	/**
	 * These room callbacks, onGetRoomList, onGetRoomUserList and onLeaveRoom, are required by
	 * TaldelorRoomListener but unused here.
	 */
	@Override
	public void onGetRoomList(String appKey, String username, int start,
			List<TaldelorRoom> roomArray, int errorCode) {
	}

	@Override
	public void onGetRoomUserList(String appKey, String username,
			TaldelorRoom roomInfo, int start, List<TaldelorUser> userArray,
			int errorCode) {
	}

	@Override
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room,
			int errorCode) {
	}

	private TextView stateTip;
	/**
	 * A successful login re-enters the room, which is a no-op while an entry is pending, and hides
	 * the offline tip. A failed login shows the tip.
	 */
	@Override
	public void onLogin(String appKey, String username, int errorCode) {
		if(errorCode == 0){
			enterRoom(target);
		}
		if (errorCode == 0) {
			stateTip.setVisibility(View.GONE);
		} else {
			stateTip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLogout(String appKey, String username, int errorCode) {
		stateTip.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceiveVoiceMessage(String appKey, String username,
			TaldelorTargetable sender, TaldelorTargetable target) {
		if (target.equals(this.target)) {
			// The sender is cast to TaldelorUser. The speaker list is keyed by username, so adds are
			// de-duplicated and removes match by name.
			TaldelorUser user = (TaldelorUser) sender;
			// Another user starting to speak in this room is added to the speaker text once.
			if (!speakList.contains(user.getUsername())) {
				speakList.add(user.getUsername());
				speakListView.setText(dump(speakList));
			}
		}
	}

	@Override
	public void onVoiceMessageEnd(String appKey, String username,
			TaldelorTargetable sender, TaldelorTargetable target) {
		if (target.equals(this.target)) {
			TaldelorUser user = (TaldelorUser) sender;
			speakList.remove(user.getUsername());
			speakListView.setText(dump(speakList));
		}
	}

	@Override
	public void onStartTalkTo(String appKey, String username,
			TaldelorTargetable target, WhineMode mode, boolean isRealTime) {
		if (target.equals(this.target)) {
			// Only a recorded talk, not a real-time one, scrolls to the bottom. Your own name is
			// added to the speakers.
			if (!isRealTime) {
				refreshAdapterToTail();
			}
			Log.d("", "start talk");
			if (!speakList.contains(getApi().getUsername())) {
				speakList.add(getApi().getUsername());
				speakListView.setText(dump(speakList));
			}
		}
	}

	@Override
	public void onStopTalkTo(String appKey, String username,
			TaldelorTargetable target, WhineMode mode, boolean isRealTime,
			TaldelorVoiceMessage voiceMessage, long duration, int code) {
		if (target.equals(this.target)) {
			Log.d("", "stop talk" + duration);
			// Your own name is removed before the code is examined, so the speaker text clears
			// whatever the outcome.
			speakList.remove(getApi().getUsername());
			speakListView.setText(dump(speakList));
			if (code == 504) {
				Toast.makeText(this, "录音时间到", Toast.LENGTH_SHORT).show();
			}
			// Real-time talk shows a failed-to-grab-the-mic toast for codes 503, 600 and 500, and
			// a separate disconnect toast for 304. A recorded talk with code 0 or 504 is sent only
			// if it exists and lasts at least 1000 ms.
			if (isRealTime
					&& (code == 503
							|| code == 600 || code == 500)) {
				Toast.makeText(this, "抢麦失败", Toast.LENGTH_SHORT).show();
			} else if (!isRealTime) {
				if (code == 0 || code == 504) {
					if (voiceMessage == null) {
						Toast.makeText(this, "录音错误", Toast.LENGTH_SHORT).show();
					} else if (duration < 1000) {
						Toast.makeText(this, "录音时间过短", Toast.LENGTH_SHORT)
								.show();
					} else {
						msgList.add(voiceMessage);
						refreshAdapterToTail();
						getApi().sendMessageToTarget(voiceMessage);
					}
				} else {
					Toast.makeText(this, "录音错误", Toast.LENGTH_SHORT).show();
				}
			}
			if (isRealTime && code == 304) {
				Toast.makeText(this, "实时语音出现网络断开", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Each name becomes its own line with a fixed suffix. An empty list gives an empty string,
	 * which clears the view.
	 */
	private String dump(ArrayList<String> speakList) {
		StringBuffer sb = new StringBuffer();
		for (String str : speakList) {
			sb.append(str + " 正在讲话").append("\n");
		}
		return sb.toString();
	}

	/**
	 * Lets any app that provides image content pick a picture; the result returns under
	 * REQUEST_PIC.
	 */
	private void takePic() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PIC);
	}

	/**
	 * The camera writes to one fixed file under the taldelor folder, so each shot replaces the
	 * previous one. onActivityResult rebuilds the same path, and if the file cannot be created the
	 * camera is not opened.
	 */
	private void takePhoto() {
		File father = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/taldelor/");
		father.mkdirs();
		File cameraTmp = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/taldelor/gotyecamera");
		try {
			cameraTmp.createNewFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(cameraTmp));
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled results return early. Cancelled picks, or pictures that could not be sent, fall
		// through to super.
		if (requestCode == REQUEST_PIC) {
			if (resultCode == RESULT_OK) {
				Uri originalUri = data.getData();
				if (handlePic(originalUri, 0)) {
					return;
				}
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				File cameraTmp = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/taldelor/gotyecamera");
				// The orientation is read from the file so the bitmap can be turned upright before
				// sending. Gallery picks pass 0 instead.
				int degree = ImageUtils.getBitmapOritation(cameraTmp
						.getAbsolutePath());
				if (handlePic(Uri.fromFile(cameraTmp), degree)) {
					return;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resizes to the screen's width and height, with 200 * 256 = 51 200 as the third argument.
	 * Returns true only when a bitmap survived decoding and rotation and was sent.
	 */
	private boolean handlePic(Uri originalUri, int degree) {
		boolean sent = false;
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		byte[] imageData = new UriImage(this, originalUri).getResizedImage(
				width, height, 200 * 256);
		Bitmap photo = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);
		photo = ImageUtils.ratoteBitmap(photo, degree);
		if (photo != null) {
			sendImageMessage(photo);
			sent = true;
		}
		return sent;
	}

	private void toTextMode() {
		textModeView.setVisibility(View.VISIBLE);
		voiceModeView.setVisibility(View.GONE);
		// Text mode focuses the input but hides the keyboard, so it only opens when the field is
		// tapped.
		sendTextEdit.requestFocus();
		hideKeyboard();
	}

	private void toVoiceMode() {
		textModeView.setVisibility(View.GONE);
		voiceModeView.setVisibility(View.VISIBLE);
		sendTextEdit.clearFocus();
		hideKeyboard();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
		imm.hideSoftInputFromWindow(sendTextEdit.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * onModifyUser and onGetUser are required by TaldelorUserListener but do nothing here.
	 */
	@Override
	public void onModifyUser(String appKey, String username, TaldelorUser userInfo,
			int errorCode) {
	}

	@Override
	public void onGetUser(String appKey, String username, TaldelorUser userInfo,
			int errorCode) {
	}

	@Override
	public void onReport(String appKey, String username, TaldelorUser roomUser,
			int errorCode) {
		// Shows the result code of a report made from the context menu.
		Toast.makeText(this, "举报结果 " + errorCode, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGagged(String appKey, String username, TaldelorUser roomUser,
			boolean gagged, TaldelorRoom roomInfo, long validDate) {
		// Shows the gag event's user, flag, room and validDate as plain concatenated text.
		Toast.makeText(this,
				roomUser + "被禁言 " + gagged + roomInfo + " time " + validDate,
				Toast.LENGTH_SHORT).show();
	}

}
