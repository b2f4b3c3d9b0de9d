/*
 * Stand-in for the GrowingIO analytics SDK's start configuration (the SDK is not served).
 * It keeps the options it is given.
 */
package com.growingio.android.sdk.collection;

public class Configuration {

    boolean useID;
    boolean trackAllFragments;

    public Configuration useID() {
        useID = true;
        return this;
    }

    public Configuration trackAllFragments() {
        trackAllFragments = true;
        return this;
    }
}
