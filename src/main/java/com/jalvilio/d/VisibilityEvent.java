/*
 * Each event carries a fixed type and room id, and each subclass decides in onVisibilityChanged
 * what showing or hiding means.
 */
package com.jalvilio.d;

/**
 * Posted once a room id is verified; whoever receives it shows or hides the poster's video-call banner.
 */
public abstract class VisibilityEvent {
    private final int type;
    private final String roomId;

    public VisibilityEvent(int type, String roomId) {
        this.type = type;
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public String getRoomId() {
        return roomId;
    }

    public abstract void onVisibilityChanged(boolean isShow);
}
