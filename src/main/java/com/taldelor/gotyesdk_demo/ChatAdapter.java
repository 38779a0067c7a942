/*
 * Adapter that shows a list of text, image and voice messages as list rows. Each row type is built
 * in code by a holder class, stored in the row's tag and reused when the list recycles rows.
 * getView builds a sender label from the username and creation time, then picks the holder by
 * message type. Voice playback state is kept in the static curPlayPos, which every adapter and
 * holder shares. A click stops any stream before starting a new one, so at most one row shows the
 * playing label.
 */
package com.taldelor.gotyesdk_demo;

import static com.soldeza.zuiwuxia.uc.TaldelorService.dipToPixel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.utils.TimeUtil;
import com.taldelor.gotyeapi.demo.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends BaseAdapter
{
	private TaldelorApiActivity context;
	private ArrayList<TaldelorMessage> msgList;
	private HashMap<TaldelorMessage, String> voiceDownloadStatusMap;
	

	/**
	 * Position of the row whose voice is playing, or -1 when none is. Holder click handlers set it
	 * and read it later, so it must stay static and not per-holder.
	 */
	static int curPlayPos = -1;
	
	public ChatAdapter(TaldelorApiActivity context, ArrayList<TaldelorMessage> msgList, HashMap<TaldelorMessage, String> voiceDownloadStatusMap)
	{
		this.context = context;
		this.msgList = msgList;
		this.voiceDownloadStatusMap = voiceDownloadStatusMap;
	}
	
	@Override
	public int getCount()
	{
		return msgList.size();
	}

	@Override
	public TaldelorMessage getItem(int position)
	{
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift when messages are inserted above a row.
		return position;
	}

	
	/**
	 * Must equal the number of values getItemViewType returns (0 to 2), so ListView only hands
	 * getView a recycled view whose tag holds the matching holder class.
	 */
	public int getViewTypeCount() {
	    return 3;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		TaldelorMessage msg = getItem(position);
		if (msg instanceof TaldelorTextMessage) {
			 return 0;
		}
		else if (msg instanceof TaldelorImageMessage) {
			 return 1;
		}
		else if (msg instanceof TaldelorVoiceMessage) {
			 return 2;
		}
		// Any other message subclass gets BaseAdapter's default type 0, the same recycle pool as
		// text rows.
		return super.getItemViewType(position);
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		

		final TaldelorMessage msg = getItem(position);
		
		String senderName = msg.getSender().getUsername();
		
		// Appends a time label and the creation time, converted by TimeUtil from the server value,
		// in year-month-day hour:minute:second form.
		senderName += "  时间：" + TimeUtil.secondsToStringFromServer(msg.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
			 
		
		if (msg instanceof TaldelorTextMessage)
		{
			TextHolder viewHolder = null;
			// Builds a new row only when there is nothing to recycle. Otherwise it reuses the
			// holder stored in the tag, which is safe to cast because the view type matched.
			if (convertView == null)
			{
				viewHolder = TextHolder.createTextLayout(context);
				convertView = viewHolder.getMainView();
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (TextHolder)convertView.getTag();
			}
			TaldelorTextMessage m = (TaldelorTextMessage)msg;
			viewHolder.setText(m.getText());
			viewHolder.setName(senderName);
		}
		else if (msg instanceof TaldelorImageMessage)
		{
			ImageHolder viewHolder = null;
			if (convertView == null)
			{
				viewHolder = ImageHolder.createImageLayout(context);
				convertView = viewHolder.getMainView();
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ImageHolder)convertView.getTag();
			}
			TaldelorImageMessage m = (TaldelorImageMessage)msg;
			
			// A missing thumbnail becomes an empty array so setImage can read its length. Decoding
			// an empty array yields a null bitmap, which clears the image.
			byte[] thumbData = m.getThumbnailData();
			if(thumbData == null)
				thumbData = new byte[0];
			
			viewHolder.setImage(context, thumbData, m.getImageData(),  m.getDownloadUrl());		
			viewHolder.setName(senderName);
		}
		else if (msg instanceof TaldelorVoiceMessage)
		{
			VoiceHolder viewHolder = null;
			if (convertView == null)
			{
				viewHolder = VoiceHolder.createVoiceLayout(context);
				convertView = viewHolder.getMainView();
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (VoiceHolder)convertView.getTag();
			}
			final TaldelorVoiceMessage m = (TaldelorVoiceMessage)msg;
			// Integer division truncates, so a duration of 2500 shows as 2 seconds. This call must
			// come first because it stores voiceText, which the next overload builds on.
			viewHolder.setVoice( "语音消息:  时间长度-> " + m.getDuration() / 1000 + " 秒");
			viewHolder.setVoice(context, voiceDownloadStatusMap, m, position, m.getVoiceData());
			viewHolder.setName( senderName);		
		}
		
		return convertView;
	}
	
	/**
	 * Holds the views of one image row: a vertical layout with the sender name above the
	 * thumbnail.
	 */
	static class ImageHolder
	{
		private View mainView;
		private TextView nameView;
		private ImageView imageView;
		public ImageHolder(View mainView, TextView nameView, ImageView imageView)
		{
			super();
			this.mainView = mainView;
			this.nameView = nameView;
			this.imageView = imageView;
		}
		
		public void setImage(final TaldelorApiActivity context, final byte[] thumbnailData, final byte[] imageData, final String url)
		{
			final Bitmap bmp = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
			
			imageView.setImageBitmap(bmp);
			// The listener captures this binding's data, so rebinding a recycled row replaces it.
			// When full image data is null, the dialog gets the API and URL to fetch it; otherwise
			// it shows the data it already has.
			imageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShowPicDialog dialog = new ShowPicDialog(context);
					dialog.setThumbData(thumbnailData);
					if(imageData == null)
					{
						dialog.setDownloadUrl(context.getApi(), url);
					}
					else{
						dialog.setImageData(imageData);
					}
					dialog.show();
				}
			});
		}
		
		public void setName(String name)
		{
			this.nameView.setText("发送者 ： " + name);	
		}
		/**
		 * Builds the row in code: 20 dp left padding, name on top, image below, both wrap_content.
		 */
		public static ImageHolder createImageLayout(Context context)
		{		
			TextView nameView = new TextView(context);
			LinearLayout imageContent = new LinearLayout(context);
			imageContent.setPadding(dipToPixel(20), 0, 0, 0);
			imageContent.setOrientation(LinearLayout.VERTICAL);
			ImageView contentView = new ImageView(context);
			contentView.setBackgroundResource(R.drawable.chatfrom_bg);
			imageContent.addView(nameView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageContent.addView(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			return new ImageHolder(imageContent, nameView, contentView);
		}		
		
		public View getMainView()
		{
			return mainView;
		}
		public void setMainView(View mainView)
		{
			this.mainView = mainView;
		}	
	}
	
	/**
	 * Holds one voice row. voiceText keeps the base label so the playing suffix can be added and
	 * later removed.
	 */
	static class VoiceHolder 
	{
		private View mainView;
		private TextView nameView;
		TextView voiceView;
		
		public VoiceHolder(View mainView, TextView nameView, TextView voiceView)
		{
			super();
			this.mainView = mainView;
			this.nameView = nameView;
			this.voiceView = voiceView;
		}
		
		
		String voiceText;
		public void setVoice(String voice)
		{		
			this.voiceText = voice;
			this.voiceView.setText(voiceText);
		}
		
		public void setName(String name)
		{
			this.nameView.setText("发送者 ： " + name);		
		}
		
		/**
		 * Chooses the row's state from bout. When it is null, the row has no click action and
		 * shows the base label plus the status string mapped to this message. When bout is
		 * present, the row is clickable and toggles playback.
		 */
		public void setVoice(final TaldelorApiActivity context, final HashMap<TaldelorMessage, String> map, final TaldelorVoiceMessage msg, final int position, final ByteArrayOutputStream bout)
		{	
			if(bout == null)
			{
				voiceView.setOnClickListener(null);
				// Binding a row without voice data also stops whatever stream is playing,
				// including one started from another row.
				context.getApi().stopPlayStream();
				String show = voiceText + map.get(msg);
				this.voiceView.setText(show);
			}
			else
			{	
				String show = null;
				// Rebuilds the playing label from curPlayPos on each bind, so the label follows
				// the playing position even after the row's view was recycled.
				if(curPlayPos == position)
				{
					 show = voiceText + "  正在播放" ;
				}
				else
				{
					 show = voiceText ;
				}
				voiceView.setText(show);
				voiceView.setClickable(true);
				voiceView.setOnClickListener(new OnClickListener()
				{	
					@Override
					public void onClick(View v) 
					{
						//结束所有的语音播放， 保证同时只有一个语音在播放
						context.getApi().stopPlayStream();
						//点击的是正在播放的：停止播放
						if(curPlayPos == position)
						{
							curPlayPos = -1;
						}
						else
						{
							// Posted to the view's queue, so the position and label change on the
							// UI thread after the current click returns.
							voiceView.post(new Runnable()
							{
								@Override
								public void run() {
									curPlayPos = position;
									voiceView.setText(voiceText + "  正在播放");	
								}
							});
							// Copies the buffered bytes and wraps them in a fresh input stream on
							// each click, so the same message can be replayed and bout is never
							// read from directly.
							byte[] voice = bout.toByteArray();
							context.getApi().startPlayStream(new ByteArrayInputStream(voice), new TaldelorStreamPlayListener()
							{
								@Override
								public void onPlaying(float time)
								{
								}
								
								@Override
								public void onPlayStop()
								{
									// Posted to the view's queue so the reset runs on the UI
									// thread whatever thread reports the stop. It clears the
									// playing position and restores the base label.
									voiceView.post(new Runnable()
									{	
										@Override
										public void run()
										{
											curPlayPos = -1;
											voiceView.setText(voiceText);
										}
									});
								}
								
								@Override
								public void onPlayStart()
								{
								}
							});							
						}
					}
				});
			}
		}
		/**
		 * Same layout as the other rows, but the voice text is centered so the label sits in the
		 * middle of the background.
		 */
		public static VoiceHolder createVoiceLayout(Context context)
		{		
			TextView nameView = new TextView(context);
			LinearLayout voiceContent = new LinearLayout(context);
			voiceContent.setPadding(dipToPixel(20), 0, 0, 0);
			voiceContent.setOrientation(LinearLayout.VERTICAL);
			TextView contentView = new TextView(context);
			contentView.setBackgroundResource(R.drawable.chatfrom_bg);
			contentView.setGravity(Gravity.CENTER);
			voiceContent.addView(nameView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			voiceContent.addView(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			return new VoiceHolder(voiceContent, nameView, contentView);
		}		
		
		public View getMainView()
		{
			return mainView;
		}
		public void setMainView(View mainView)
		{
			this.mainView = mainView;
		}
	}
	
	/**
	 * Holds one text row: sender name above the message text.
	 */
	static class TextHolder
	{
		private View mainView;
		private TextView nameView;
		private TextView textView;
		public TextHolder(View mainView, TextView nameView, TextView textView)
		{
			super();
			this.mainView = mainView;
			this.nameView = nameView;
			this.textView = textView;
		}
		
		public void setText(String text)
		{		
			this.textView.setText(text);
		}
		
		public void setName(String name)
		{
			this.nameView.setText("发送者 ： " + name);		
		}
		
		/**
		 * The message text is centered vertically inside its background; other settings match the
		 * other row layouts.
		 */
		public static TextHolder createTextLayout(Context context)
		{		
			TextView nameView = new TextView(context);
			LinearLayout textContent = new LinearLayout(context);
			textContent.setPadding(dipToPixel(20), 0, 0, 0);
			textContent.setOrientation(LinearLayout.VERTICAL);
			TextView contentView = new TextView(context);
			contentView.setGravity(Gravity.CENTER_VERTICAL);
			contentView.setBackgroundResource(R.drawable.chatfrom_bg);
			textContent.addView(nameView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textContent.addView(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			return new TextHolder(textContent, nameView, contentView);
		}		
		
		public View getMainView()
		{
			return mainView;
		}
		public void setMainView(View mainView)
		{
			this.mainView = mainView;
		}
	}

}
