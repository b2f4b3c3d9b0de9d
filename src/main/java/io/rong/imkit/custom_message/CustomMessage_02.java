/*
 * Message content holding an HTML body, a portrait URI and a tip line, carried as UTF-8 JSON. The
 * byte constructor parses it and encode rebuilds it. Parse errors are only logged.
 */
package io.rong.imkit.custom_message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.model.MessageContent;

/**
 * HTML 气泡消息，内容以 JSON 传输：content（HTML）、portraitUri（发送者头像）、tip（提示行）
 */
public class CustomMessage_02 extends MessageContent {

    private String content;
    private String portraitUri;
    private String tip;

    public CustomMessage_02(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            content = json.optString("content");
            // Unlike the other two fields, a missing portraitUri stays null. encode then leaves
            // the key out instead of writing an empty string.
            portraitUri = json.optString("portraitUri", null);
            tip = json.optString("tip");
        } catch (JSONException e) {
            Log.e("CustomMessage_02", "decode", e);
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content).put("portraitUri", portraitUri).put("tip", tip);
        } catch (JSONException e) {
            Log.e("CustomMessage_02", "encode", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getContent() {
        return content;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public String getTip() {
        return tip;
    }
}
