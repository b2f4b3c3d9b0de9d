/*
 * Message content pairing two strings, send and receive, carried as a UTF-8 JSON object. The byte
 * constructor parses it and encode rebuilds it, logging JSON errors only.
 */
package io.rong.imkit.custom_message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.model.MessageContent;

/**
 * 业务卡片加附加提示消息，内容以 JSON 传输：send、receive 分别是发送方、接收方看到的卡片 JSON
 */
public class CustomMessage_03 extends MessageContent {

    private String send;
    private String receive;

    public CustomMessage_03(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            send = json.optString("send");
            receive = json.optString("receive");
        } catch (JSONException e) {
            Log.e("CustomMessage_03", "decode", e);
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // The card JSON is kept as text, so it is written as an escaped string value, not as a
            // nested object.
            json.put("send", send).put("receive", receive);
        } catch (JSONException e) {
            Log.e("CustomMessage_03", "encode", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getSend() {
        return send;
    }

    public String getReceive() {
        return receive;
    }
}
