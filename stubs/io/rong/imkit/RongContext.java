/*
 * Stand-in for the RongCloud IM kit (not served): keeps the registered message types and the
 * provider that draws each; a type not registered has no provider.
 */
package io.rong.imkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;

/**
 * Returns a type's provider only after the type is registered and a provider has named it in its
 * ProviderTag.
 */
public class RongContext {

    private static final RongContext sInstance = new RongContext();

    private final Set<Class<? extends MessageContent>> mTypes = new HashSet<>();
    private final Map<Class<? extends MessageContent>, IContainerItemProvider.MessageProvider> mTemplates = new HashMap<>();

    public static RongContext getInstance() {
        return sInstance;
    }

    void registerMessageType(Class<? extends MessageContent> type) {
        mTypes.add(type);
    }

    void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null) {
            throw new RuntimeException("ProviderTag not def MessageContent type");
        }
        mTemplates.put(tag.messageContent(), provider);
    }

    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        return mTypes.contains(type) ? mTemplates.get(type) : null;
    }
}
