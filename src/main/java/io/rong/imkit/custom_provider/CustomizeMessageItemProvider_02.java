/*
 * Renders a custom chat message as a bubble on either the receiving or the sending side, with
 * portrait and progress turned off by the provider tag. newView inflates the row, keeps the
 * context for image loading and caches the child views in a holder. bindView shows the side that
 * matches the message direction, hides the other side, loads that side's portrait and renders the
 * HTML content. Tapping a portrait sends a local broadcast with a direction flag and then calls
 * the current conversation fragment's onFinish.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

@ProviderTag(messageContent = CustomMessage_02.class, showPortrait = false, showProgress = false)
public class CustomizeMessageItemProvider_02 extends IContainerItemProvider.MessageProvider<CustomMessage_02>{

    /**
     * Set by newView and read by bindView for Glide, so bindView depends on newView having run on
     * this provider; it holds the most recent context passed in.
     */
    private Context mContext;

    /**
     * Views for both sides live in one layout; bindView makes exactly one side visible.
     */
    class ViewHolder {
        RelativeLayout customLayout;
        ImageView customSendIcon;
        ImageView customReceiveIcon;
        TextView customSendContentTv;
        TextView customReceiveContentTv;
        TextView customTipTv;
    }


    @Override
    public View newView(Context context, ViewGroup group) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.rc_custom_02, null);

        ViewHolder holder = new ViewHolder();
        holder.customLayout = (RelativeLayout) view.findViewById(R.id.rela_interview);
        holder.customSendIcon = (ImageView) view.findViewById(R.id.img_send_custom);
        holder.customReceiveIcon = (ImageView) view.findViewById(R.id.img_receive_custom);
        holder.customSendContentTv = (TextView) view.findViewById(R.id.tv_send_custom_content);
        holder.customReceiveContentTv = (TextView) view.findViewById(R.id.tv_receive_custom_content);
        holder.customTipTv = (TextView) view.findViewById(R.id.tv_custom_tip);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, CustomMessage_02 content, UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();

        // Only RECEIVE uses the incoming side; any other direction, SEND included, takes the
        // outgoing branch.
        if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
            // The portrait comes from the message itself; if loading fails, the default portrait
            // drawable is shown.
            Glide.with(mContext).load(content.getPortraitUri()).error(R.drawable.rc_ic_def_msg_portrait).into(holder.customReceiveIcon);
            // The content is parsed as HTML, so markup in it is rendered as formatting rather than
            // shown as text.
            holder.customReceiveContentTv.setText(Html.fromHtml(content.getContent()));
            holder.customReceiveContentTv.setVisibility(View.VISIBLE);
            holder.customReceiveIcon.setVisibility(View.VISIBLE);
            // The sending side's views are hidden because a recycled row may still show them from
            // an earlier bind.
            holder.customSendContentTv.setVisibility(View.GONE);
            holder.customSendIcon.setVisibility(View.GONE);

            holder.customReceiveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Intent intent = new Intent("rong.click.userinfo.action");
                    // "1" marks a tap on a received message's portrait and "0" one on a sent
                    // message's portrait, so a single receiver can tell them apart.
                    intent.putExtra("direction", "1");
                    LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                    ConversationFragment.getFragment().onFinish();
                }
            });
        } else {
            // The outgoing portrait comes from the static ConversationFragment.portraitUri rather
            // than from the message, so every sent bubble shows the same image.
            Glide.with(mContext).load(ConversationFragment.portraitUri).error(R.drawable.rc_ic_def_msg_portrait).into(holder.customSendIcon);
            holder.customSendContentTv.setText(Html.fromHtml(content.getContent()));
            holder.customSendContentTv.setVisibility(View.VISIBLE);
            holder.customSendIcon.setVisibility(View.VISIBLE);
            holder.customReceiveContentTv.setVisibility(View.GONE);
            holder.customReceiveIcon.setVisibility(View.GONE);

            holder.customSendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    Intent intent = new Intent("rong.click.userinfo.action");
                    intent.putExtra("direction", "0");
                    LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                    ConversationFragment.getFragment().onFinish();
                }
            });
        }

        // The tip is set whichever direction was bound.
        holder.customTipTv.setText(content.getTip());
    }

    @Override
    public Spannable getContentSummary(CustomMessage_02 data) {
        // Returns null, so no summary text is supplied for this message type.
        return null;
    }

    @Override
    public void onItemClick(View view, int position, CustomMessage_02 content, UIMessage message) {

    }

    @Override
    public void onItemLongClick(View view, int position, CustomMessage_02 content, UIMessage message) {

    }
}
