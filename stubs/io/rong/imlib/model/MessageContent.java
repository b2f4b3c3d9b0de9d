/*
 * Stand-in for the RongCloud IM SDK (not served): the base of every message content; a content
 * travels as the bytes encode() gives.
 */
package io.rong.imlib.model;

public abstract class MessageContent {

    public abstract byte[] encode();
}
