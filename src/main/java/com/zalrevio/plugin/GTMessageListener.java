package com.zalrevio.plugin;

/**
 * DemoIntentService calls these with the raw payload string, choosing one by its isPush and isShow
 * flags.
 */
public interface GTMessageListener {

    /**
     * @param jsonString jsonString
     * isPush == true  消息回调
     */
    void onNotificationClicked(String jsonString);

    /**
     * @param jsonString jsonString
     * isShow == true  消息回调
     */
    void onReceive(String jsonString);

    /**
     * @param jsonString jsonString
     * isPush == false 且 isShow == false 透传消息回调
     */
    void onTransparentMessage(String jsonString);
}
