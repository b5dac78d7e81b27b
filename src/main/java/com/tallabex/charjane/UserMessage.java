package com.tallabex.charjane;

/**
 * One row of MessageListAdapter. The arguments follow the keys of a messenger row: the message
 * text, the sender's name, typ_r ("1" marks the user's own message, anything else a message from
 * someone else), the sender's avatar as a local file path (may be empty) and the send time as
 * shown text.
 */
public class UserMessage {
    private final String message;
    private final String senderName;
    private final String typ;
    private final String icon;
    private final String sendDateTime;

    public UserMessage(String message, String senderName, String typ, String icon, String sendDateTime) {
        this.message = message;
        this.senderName = senderName;
        this.typ = typ;
        this.icon = icon;
        this.sendDateTime = sendDateTime;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    /** True for the user's own message (typ_r "1"). */
    public boolean isMine() {
        return "1".equals(typ);
    }

    public String getIcon() {
        return icon;
    }

    public String getSendDateTime() {
        return sendDateTime;
    }
}
