/*
 * Stand-in for the RongCloud push SDK (not served): a chat push notification.
 */
package io.rong.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only a push flag, written to a Parcel and read back from it as one string.
 */
public class PushNotificationMessage implements Parcelable {

    private final String pushFlag;

    public PushNotificationMessage(String pushFlag) {
        this.pushFlag = pushFlag;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushFlag);
    }

    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel source) {
            return new PushNotificationMessage(source.readString());
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
