/*
 * Renders a custom info-card message inside a conversation list, with portrait and progress
 * indicator turned off by the provider tag. newView inflates the card once and caches its child
 * views in a holder stored as the view tag. bindView fetches that holder on every reuse, fills the
 * card, and shows or hides it according to the message direction and the message's own flags. Taps
 * on the card or the item are reported through local broadcasts, after which the current
 * conversation fragment's onFinish is called.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

@ProviderTag(messageContent = CustomMessage_01.class, showPortrait = false, showProgress = false)
public class CustomizeMessageItemProvider_01 extends IContainerItemProvider.MessageProvider<CustomMessage_01> {

    /**
     * Cached child views, so rebinding a recycled row needs no findViewById lookups.
     */
    class ViewHolder {
        LinearLayout busInfoLayout;
        ImageView busInfoIcon;
        TextView busInfoTitleTv;
        TextView busInfoContentTv;
        TextView busInfoMetaTv;
        TextView busInfoFromTv;
    }


    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated with a null parent, so layout parameters from the group are not applied to the
        // root view.
        View view = LayoutInflater.from(context).inflate(R.layout.rc_custom_01, null);

        ViewHolder holder = new ViewHolder();
        holder.busInfoLayout = (LinearLayout) view.findViewById(R.id.ll_businfo);
        holder.busInfoIcon = (ImageView) view.findViewById(R.id.img_businfo_icon);
        holder.busInfoTitleTv = (TextView) view.findViewById(R.id.tv_businfo_title);
        holder.busInfoContentTv = (TextView) view.findViewById(R.id.tv_businfo_content);
        holder.busInfoMetaTv = (TextView) view.findViewById(R.id.tv_businfo_meta);
        holder.busInfoFromTv = (TextView) view.findViewById(R.id.tv_businfo_from);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, CustomMessage_01 content, UIMessage message) {
        // Relies on newView having stored the holder as the tag; a view not created there would
        // make this cast fail.
        final ViewHolder holder = (ViewHolder) v.getTag();

        showWelcomeInfoView(content, holder);

        // Each direction has its own flag: sent messages use isSendshow and everything else uses
        // isReceiveshow. GONE rather than INVISIBLE means a hidden card takes no space.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            if (content.isSendshow()) {
                holder.busInfoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.busInfoLayout.setVisibility(View.GONE);
            }
        } else {
            if (content.isReceiveshow()) {
                holder.busInfoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.busInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showWelcomeInfoView(final CustomMessage_01 message, ViewHolder holder) {
        // Clearing the image when the URL is empty stops a recycled view from showing the previous
        // message's picture.
        if (!TextUtils.isEmpty(message.getImage())) {
            Glide.with(MApplication.getApplication()).load(message.getImage()).into(holder.busInfoIcon);
        } else {
            Glide.clear(holder.busInfoIcon);
        }

        holder.busInfoTitleTv.setText(message.getTitle());
        holder.busInfoContentTv.setText(message.getContent());
        holder.busInfoMetaTv.setText(message.getMeta());
        holder.busInfoFromTv.setText(message.getFrom());
        // A new listener is set on every bind, so the captured message is always the one currently
        // shown.
        holder.busInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent("rong.click.welcome.action");
                // The whole message is serialised to JSON and sent as the "welcome" extra, so a
                // local receiver can rebuild it.
                intent.putExtra("welcome", new Gson().toJson(message));
                LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                // Runs after the broadcast is sent; ConversationFragment.getFragment() must return
                // a fragment here or this call throws.
                ConversationFragment.getFragment().onFinish();
            }
        });
    }

    @Override
    public Spannable getContentSummary(CustomMessage_01 data) {
        // Returns null, so no summary text is supplied for this message type.
        return null;
    }

    @Override
    public void onItemClick(View view, int position, CustomMessage_01 content, UIMessage message) {
        // Unlike the card click, this broadcast carries no extras.
        LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(new Intent("rong.click.businfo.action"));
        ConversationFragment.getFragment().onFinish();
    }

    @Override
    public void onItemLongClick(View view, int position, CustomMessage_01 content, UIMessage message) {

    }
}
