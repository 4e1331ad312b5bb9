/*
 * Message text with a system flag and a creation time.
 */
package de.talrafen.model;

import java.util.Date;

public class Notification {

    private String message;
    private Date timestamp;
    private boolean systemMessage;

    public Notification(String message, boolean systemMessage, Date timestamp) {
        this.message = message;
        this.systemMessage = systemMessage;
        // Copies the given Date, so later changes to the caller's Date do not affect this
        // notification.
        this.timestamp = new Date(timestamp.getTime());
    }

    public String getMessage() {
        return message;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public Date getTimestamp() {
        return timestamp;
    }

}
