package com.quickblox.videochat.webrtc;

/** Stand-in for the video-chat service's user (a host service, not rebuilt). */
public class User {
    private final int id;
    private final String login;

    public User(int id, String login) {
        this.id = id;
        this.login = login;
    }

    public int getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }
}
