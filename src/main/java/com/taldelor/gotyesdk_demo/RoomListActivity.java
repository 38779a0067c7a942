/*
 * Shows the rooms of the logged-in api page by page and opens RoomChatActivity for a tapped room.
 * curPage is the next page to ask for: it starts at 0, a reply is used only when its page equals
 * curPage, and each successful reply appends its rooms and advances curPage. At most one request
 * is tracked in loadRoomListFuture, and each path that sends a new request first cancels the
 * tracked one. Icon bytes are fetched once per icon key and cached in iconMap, so later redraws
 * decode from memory. stateTip is shown while the api is not logged in.
 */
package com.taldelor.gotyesdk_demo;

import static com.soldeza.zuiwuxia.uc.TaldelorService.dipToPixel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.gotyeapi.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 房间列表，并监听登录、登出和房间列表获取事件<br>
 * 用户可以在此界面进入房间
 * 
 *
 */
public class RoomListActivity extends TaldelorApiActivity implements TaldelorLoginListener, TaldelorRoomListener{

	private ListView roomListView;
	/**
	 * Example: after replies for pages 0 and 1 have succeeded, this is 2, and "next page" asks for
	 * page 2.
	 */
	private int curPage = 0;
	private RoomListAdapter adapter;
	private List<TaldelorRoom> roomList = new ArrayList<TaldelorRoom>();
	private TaldelorRequestFuture loadRoomListFuture = null;
	private TextView stateTip;
	/**
	 * Keys are room icon strings. Values are the raw downloaded bytes, which may not decode to a
	 * bitmap.
	 */
	private HashMap<String, byte[]> iconMap = new HashMap<String, byte[]>();


	@Override
	protected void _onCreate(Bundle savedInstanceState) {
		super._onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		getApi().addLoginListener(this);
		getApi().addRoomListener(this);
		
		setContentView(R.layout.activity_room_list);

		stateTip = (TextView) findViewById(R.id.onlineState);
		roomListView = (ListView) findViewById(R.id.roomList);
		
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out clears the shared api and the saved user, so the login screen opened
				// next does not jump back here.
				TaldelorService.logout(v.getContext());
				finish();
				Intent intent = new Intent(v.getContext(), LoginActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		LinearLayout footer = new LinearLayout(this);
		Button reload = new Button(this);
		reload.setText(R.string.reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload cancels any pending request and resets to page 0. It empties the list and
				// refreshes the view at once, so old rows disappear before the new reply arrives.
				if (loadRoomListFuture != null) {
					loadRoomListFuture.cancel(true);
				}

				curPage = 0;
				roomList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				RoomListActivity.this
						.setProgressBarIndeterminateVisibility(true);
				loadRoomListFuture = getApi().getRoomList(curPage);
			}
		});
		Button nextPage = new Button(this);
		nextPage.setText(R.string.loadnextPage);
		nextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A pending request is cancelled and the same curPage is requested again. After a
				// failed reply curPage is unchanged, so pressing this retries the same page.
				if (loadRoomListFuture != null) {
					loadRoomListFuture.cancel(true);
				}

				setProgressBarIndeterminateVisibility(true);
				loadRoomListFuture = getApi().getRoomList(curPage);
			}
		});

		// Both buttons get weight 1, so they split the row width equally at 50 dp high.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dipToPixel(50));
		p.weight = 1f;
		footer.addView(reload, p);
		p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dipToPixel(50));
		p.weight = 1f;
		footer.addView(nextPage, p);

		// The button row sits above the rooms as a non-selectable header, so it does not produce
		// item clicks.
		roomListView.addHeaderView(footer, null, false);

		roomListView.setAdapter(adapter = new RoomListAdapter(this));

		roomListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(RoomListActivity.this,
								RoomChatActivity.class);
						// getItemAtPosition accounts for the header row, so position 1 is the
						// first room. The cast requires the room object to be Serializable at
						// runtime.
						intent.putExtra("extra_target",
								(Serializable) parent.getItemAtPosition(position));
						startActivity(intent);
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When online, the first page is loaded now. Otherwise the offline tip shows and login
		// starts, and onLogin loads the list if that login succeeds.
		if (getApi().isOnline()) {
			stateTip.setVisibility(View.GONE);
			loadFirstList();
		} else {
			stateTip.setVisibility(View.VISIBLE);
			getApi().login();
		}
	}
	
	private void loadFirstList() {
		// Only loads when no page has succeeded yet, so returning from a room keeps the pages
		// already loaded. A failed first load leaves curPage at 0, so the next resume tries again.
		if (curPage == 0) {
			setProgressBarIndeterminateVisibility(true);
			if (loadRoomListFuture != null) {
				loadRoomListFuture.cancel(true);
			}
			loadRoomListFuture = getApi().getRoomList(curPage);
		}
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (loadRoomListFuture != null) {
			loadRoomListFuture.cancel(true);
			loadRoomListFuture = null;
		}

		if(getApi() != null) {
			getApi().removeLoginListener(this);
			getApi().removeRoomListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Listeners are removed here as well as in onDestroy, so callbacks stop once the user
		// backs out.
		super.onBackPressed();
		
		if(getApi() != null) {
			getApi().removeLoginListener(this);
			getApi().removeRoomListener(this);
		}
	}

	@Override
	public void onEnterRoom(String appKey, String username, TaldelorRoom room,
			String info, int code) {

	}

	@Override
	public void onGetRoomList(String appKey, String username, int page,
			List<TaldelorRoom> rooms, int code) {
		// A reply for any other page is ignored entirely, including the spinner and the adapter
		// refresh. Example: with curPage 2, a reply for page 1 changes nothing.
		if (curPage == page) {
			if (code == 0) {
				roomList.addAll(rooms);
				curPage++;
				
				
			} else {
				Toast.makeText(this, R.string.toast_loadRoomList_failed,
						Toast.LENGTH_SHORT).show();
			}

			setProgressBarIndeterminateVisibility(false);

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			// Null marks that no request is pending for the current page.
			loadRoomListFuture = null;
		}
	}

	@Override
	public void onGetRoomUserList(String appKey, String username,
			TaldelorRoom room, int page, List<TaldelorUser> users, int code) {

	}

	@Override
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room,
			int code) {

	}

	@Override
	public void onLogin(String appKey, String username, int code) {
		if (code == 0) {
			stateTip.setVisibility(View.GONE);
			loadFirstList();
		} else {
			stateTip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLogout(String appKey, String username, int code) {
		stateTip.setVisibility(View.VISIBLE);
		// The toast text is "logout" followed by the code, for example "logout0".
		Toast.makeText(this, "logout" + code, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The adapter reads the outer roomList directly, so each change to that list must be followed
	 * by notifyDataSetChanged.
	 */
	private class RoomListAdapter extends BaseAdapter {
		private Context context;

		public RoomListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return roomList.size();
		}

		@Override
		public TaldelorRoom getItem(int position) {
			return roomList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder is stored as the row's tag. icon records which icon key the row currently
		 * shows, so a finished download can tell whether the row still belongs to its room.
		 */
		class ViewHolder {
			TextView contentView;
			String icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView roomItemView;
			// The holder's contentView is the row view itself, so a recycled convertView is reused
			// as the TextView.
			if (convertView == null) {
				roomItemView = new TextView(context);
				ViewHolder holder = new ViewHolder();
				holder.contentView = roomItemView;
				roomItemView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				roomItemView = holder.contentView;
			}
			roomItemView.setGravity(Gravity.CENTER_VERTICAL);

			final TaldelorRoom room = getItem(position);
			((ViewHolder) roomItemView.getTag()).icon = room.getIcon();
			// Example: a top room "Lobby" with ID 5, 3 users and a limit of 10 shows "  [ Top
			// ]Lobby(roomID:5)   [ 3/10 ]".
			roomItemView.setText("  " + (room.isTop() ? "[ Top ]" : "")
					+ room.getRoomName() + "(roomID:" + room.getRoomID() + ")"
					+ "   [ " + room.getCurUerCount() + "/"
					+ room.getUserLimit() + " ]");

			// There are three cases: bytes already cached are decoded now; a non-empty key that is
			// not yet cached shows the default icon and starts a download; an empty or null key
			// shows only the default icon.
			final byte[] iconData = iconMap.get(room.getIcon());
			
			if (iconData != null) {
				Bitmap icon = BitmapFactory.decodeByteArray(iconData, 0,
						iconData.length);
				// decodeByteArray returns null for data it cannot decode, and the default icon is
				// used instead.
				if (icon == null) {

					roomItemView.setCompoundDrawablesRelativeWithIntrinsicBounds(
							R.drawable.taldelor_default_icon, 0, 0, 0);
				} else {
					// setCompoundDrawablesRelative uses the drawable's own bounds, so they are set
					// to 50 dp square first.
					BitmapDrawable drawable = new BitmapDrawable(icon);
					drawable.setBounds(0, 0, dipToPixel(50),
							dipToPixel(50));
					roomItemView
							.setCompoundDrawablesRelative(
									drawable, null, null, null);
				}
			} else if (!TextUtils.isEmpty(room.getIcon())) {
				try {
					roomItemView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.taldelor_default_icon, 0, 0, 0);
					final TextView view = roomItemView;
					// Each call gets its own listener and buffer. onProgressUpdate appends every
					// chunk to bout in arrival order, and the finished bytes are read once the
					// download reports its result.
					getApi().downloadRes(room.getIcon(), null, new TaldelorProgressListener() {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						@Override
						public void onProgressUpdate(String appKey,
								String username, String resUrl,
								String resPath, long downloaded, long total,
								byte[] data, int offset, int length) {
							bout.write(data, offset, length);
						}
						
						@Override
						public void onDownloadRes(String appKey, String username,
								String resUrl, String resPath, int code) {
							// Decoding and the drawable update are posted to the row view, which is
							// painted only while it still shows this room's icon. The bytes are
							// cached whatever the result code, so a failed download is not retried
							// and later shows the default icon.
							view.post(new Runnable() {
								
								@Override
								public void run() {
									byte[] data = bout.toByteArray();
									Bitmap icon = BitmapFactory.decodeByteArray(data, 0,
											data.length);
									// A recycled row may now hold another room, and then the
									// decoded icon is not applied.
									if (!room.getIcon().equals(((ViewHolder) view.getTag()).icon)) {
										// The row now shows another room.
									} else if (icon == null) {

										view.setCompoundDrawablesRelativeWithIntrinsicBounds(
												R.drawable.taldelor_default_icon, 0, 0, 0);
									} else {
										BitmapDrawable drawable = new BitmapDrawable(icon);
										drawable.setBounds(0, 0, dipToPixel(50),
												dipToPixel(50));
										view.setCompoundDrawablesRelative(
												drawable, null, null, null);
									}
									// This runs inside view.post, so iconMap is written on the
									// same UI thread that reads it in getView.
									iconMap.put(room.getIcon(), data);
									
								}
							});
						}
					});
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				roomItemView
						.setCompoundDrawablesRelativeWithIntrinsicBounds(
								R.drawable.taldelor_default_icon, 0, 0, 0);
			}	

			return roomItemView;
		}
	}

}
