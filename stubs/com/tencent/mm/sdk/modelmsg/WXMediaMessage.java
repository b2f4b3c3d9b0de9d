/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the message a share sends.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

    public interface IMediaObject {
        void serialize(Bundle bundle);
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
