/*
 * Renders a custom chat message as a card with an optional info block and an optional tip line,
 * taking the send or receive JSON payload according to the message direction. newView inflates the
 * layout once and caches its child views in a ViewHolder stored as the view's tag. bindView parses
 * the payload and hands it, with that holder, to showBusInfoView, which shows, hides and fills
 * each block. Tapping either block sends an in-process broadcast carrying the whole payload and
 * then calls onFinish on the conversation fragment. The spacer view between the blocks appears
 * only when both blocks are shown.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this provider for CustomMessage_03 messages, drawn without a portrait or a progress
 * indicator.
 */
@ProviderTag(messageContent = CustomMessage_03.class,showPortrait = false,showProgress = false)
public class CustomizeMessageItemProvider_03 extends IContainerItemProvider.MessageProvider<CustomMessage_03>{

	/**
	 * Record whether the info block and the tip block are shown for the item being bound;
	 * showBusInfoView sets both before reading them, so the spacer decision depends only on the
	 * current payload.
	 */
	private boolean isShowPadding01 = false;
	private boolean isShowPadding02 = false;

	@Override
	public void bindView(View view, int position, CustomMessage_03 customMessage_03, UIMessage uiMessage) {
		// The holder was attached in newView, so the view passed in must have been created there.
		ViewHolder holder = (ViewHolder) view.getTag();
		JSONObject jsonObject = null;
		try {
			// Sent messages use the send payload and all others use the receive payload; a
			// malformed JSON string throws before showBusInfoView runs, so the recycled views keep
			// whatever the previous bind left in them.
			if(uiMessage.getMessageDirection() == Message.MessageDirection.SEND){
				jsonObject = new JSONObject(customMessage_03.getSend());
				showBusInfoView(jsonObject,holder);
			}else{
				jsonObject = new JSONObject(customMessage_03.getReceive());
				showBusInfoView(jsonObject,holder);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showBusInfoView(final JSONObject jsonObject,ViewHolder holder){
		if(jsonObject != null){
			// A payload without a "title" key hides the whole info block, even when image, content
			// or other keys are present.
			if(!jsonObject.has("title")){
				holder.busInfoLayout.setVisibility(View.GONE);
				isShowPadding01 = false;
			}else{
				isShowPadding01 = true;
				// The listener captures this payload, and it is set again on every bind so a
				// recycled row's click always carries the message now shown.
				holder.busInfoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent bus = new Intent("rong.click.businfo.action");
						bus.putExtra("businfo",jsonObject.toString());
						// LocalBroadcastManager delivers only inside this app process, to
						// receivers registered for this action string.
						LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(bus);

						ConversationFragment.getFragment().onFinish();
					}
				});
				holder.busInfoLayout.setVisibility(View.VISIBLE);
				String iconUrl = jsonObject.optString("image");
				// With no image URL the pending Glide request is cleared, so a recycled row does
				// not keep the previous message's icon.
				if(!TextUtils.isEmpty(iconUrl)){
					Glide.with(MApplication.getApplication())
							.load(iconUrl)
							.into(holder.busInfoIcon);
				}else{
					Glide.clear(holder.busInfoIcon);
				}
				// optString yields an empty string for a missing key, so absent fields show as
				// blank text instead of throwing.
				holder.busInfoTitleTv.setText(jsonObject.optString("title"));
				holder.busInfoContentTv.setText(jsonObject.optString("content"));
				holder.busInfoMetaTv.setText(jsonObject.optString("meta"));
				holder.busInfoFromTv.setText(jsonObject.optString("from"));
			}
			// optJSONObject returns null when "extra" is missing or is not an object, and either
			// case hides the tip block.
			JSONObject extraJson = jsonObject.optJSONObject("extra");
			if(extraJson != null){
				isShowPadding02 = true;
				holder.extraLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);

						final Intent extraIntent = new Intent("rong.click.extratipbtn.action");
						extraIntent.putExtra("businfo",jsonObject.toString());
						LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(extraIntent);

						ConversationFragment.getFragment().onFinish();
					}
				});
				holder.extraLayout.setVisibility(View.VISIBLE);
				// Tip and button text are joined by one space, and the span colours only the
				// trailing button text: for tip "Need help?" (10 chars) and tipBtn "Call" (4), the
				// text has 15 chars and the colour covers positions 11 to 15.
				SpannableString sp = new SpannableString(extraJson.optString("tip")+" "+extraJson.optString("tipBtn"));
				sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2968ce")),sp.length() - extraJson.optString("tipBtn").length(),sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				holder.extraTipTv.setText(sp);
			}else{
				isShowPadding02 = false;
				holder.extraLayout.setVisibility(View.GONE);
			}
			if(isShowPadding01 && isShowPadding02){
				holder.paddingView.setVisibility(View.VISIBLE);
			}else{
				holder.paddingView.setVisibility(View.GONE);
			}
		}else {
			// A null payload hides every block, including the spacer.
			holder.busInfoLayout.setVisibility(View.GONE);
			holder.extraLayout.setVisibility(View.GONE);
			holder.paddingView.setVisibility(View.GONE);
		}
	}

	@Override
	public Spannable getContentSummary(CustomMessage_03 customMessage_03) {
		// No summary text is produced for this message type.
		return null;
	}

	@Override
	public void onItemClick(View view, int position, CustomMessage_03 customMessage_03, UIMessage uiMessage) {
	}

	@Override
	public void onItemLongClick(View view, int position, CustomMessage_03 customMessage_03, UIMessage uiMessage) {
	}

	@Override
	public View newView(Context context, ViewGroup viewGroup) {
		// Inflated without a parent; the caller attaches the returned view.
		View view = LayoutInflater.from(context).inflate(R.layout.rc_custom_01, null);
		ViewHolder holder = new ViewHolder();
		holder.busInfoLayout = (LinearLayout) view.findViewById(R.id.ll_businfo);
		holder.busInfoIcon = (ImageView) view.findViewById(R.id.img_businfo_icon);
		holder.busInfoTitleTv = (TextView) view.findViewById(R.id.tv_businfo_title);
		holder.busInfoContentTv = (TextView) view.findViewById(R.id.tv_businfo_content);
		holder.busInfoMetaTv = (TextView) view.findViewById(R.id.tv_businfo_meta);
		holder.busInfoFromTv = (TextView) view.findViewById(R.id.tv_businfo_from);

		holder.extraLayout = (LinearLayout) view.findViewById(R.id.ll_extar);
		holder.extraTipTv = (TextView) view.findViewById(R.id.tv_extra_tip);

		// Spacer between the two blocks, toggled by showBusInfoView.
		holder.paddingView = view.findViewById(R.id.pading);
		view.setTag(holder);
		return view;
	}

	class ViewHolder{
		LinearLayout busInfoLayout;
		ImageView busInfoIcon;
		TextView busInfoTitleTv;
		TextView busInfoContentTv;
		TextView busInfoMetaTv;
		TextView busInfoFromTv;

		LinearLayout extraLayout;
		TextView extraTipTv;

		View paddingView;
	}
}
