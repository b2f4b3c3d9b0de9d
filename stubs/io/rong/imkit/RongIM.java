/*
 * Stand-in for the RongCloud IM kit (not served): the registration of the app's message types
 * and their providers.
 */
package io.rong.imkit;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;

public class RongIM {

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongContext.getInstance().registerMessageType(type);
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        RongContext.getInstance().registerMessageTemplate(provider);
    }
}
