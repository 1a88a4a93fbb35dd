/* Stand-in for the video-chat service's user (a host service, not rebuilt). */
package com.quickblox.videochat.webrtc;

public class User {
    private final int id;

    public User(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
