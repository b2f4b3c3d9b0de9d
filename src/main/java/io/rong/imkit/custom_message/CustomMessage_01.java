/*
 * Message content that carries card fields as one UTF-8 JSON object. The byte constructor parses
 * the fields and encode writes the same keys back. A failed parse is only logged, leaving the
 * strings null and both flags false.
 */
package io.rong.imkit.custom_message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.model.MessageContent;

/**
 * 业务信息卡片消息，内容以 JSON 传输；sendshow/receiveshow 决定发送方、接收方是否显示卡片
 */
public class CustomMessage_01 extends MessageContent {

    private String image;
    private String title;
    private String content;
    private String meta;
    private String from;
    private boolean sendshow;
    private boolean receiveshow;

    public CustomMessage_01(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Missing keys read as empty strings and missing flags read as false, so a decoded
            // message re-encodes with every key present.
            image = json.optString("image");
            title = json.optString("title");
            content = json.optString("content");
            meta = json.optString("meta");
            from = json.optString("from");
            sendshow = json.optBoolean("sendshow");
            receiveshow = json.optBoolean("receiveshow");
        } catch (JSONException e) {
            Log.e("CustomMessage_01", "decode", e);
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // A null string field removes its key from the object instead of writing null. For
            // example, after a failed parse, encode yields only the two flags.
            json.put("image", image).put("title", title).put("content", content).put("meta", meta)
                    .put("from", from).put("sendshow", sendshow).put("receiveshow", receiveshow);
        } catch (JSONException e) {
            Log.e("CustomMessage_01", "encode", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMeta() {
        return meta;
    }

    public String getFrom() {
        return from;
    }

    public boolean isSendshow() {
        return sendshow;
    }

    public boolean isReceiveshow() {
        return receiveshow;
    }
}
