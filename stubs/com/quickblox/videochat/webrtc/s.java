/*
 * Stand-in for the video-chat service's client (a host service, not rebuilt): it keeps the signed-in
 * user, makes sessions and keeps the pushes handed to it. No media.
 */
package com.quickblox.videochat.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class s {
    private static final s CLIENT = new s();
    private User currentUser;
    private final List<String> pushes = new ArrayList<>();

    public static s a(Context context) {
        return CLIENT;
    }

    public x a(ArrayList<Integer> opponents, z.a_2 type) {
        return new x(opponents, type);
    }

    public void signIn(User user) {
        currentUser = user;
    }

    public void signOut(User user) {
        if (currentUser != null && currentUser.getId() == user.getId()) {
            currentUser = null;
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void sendPush(List<Integer> recipients, String message) {
        for (Integer recipient : recipients) {
            pushes.add(recipient + ": " + message);
        }
    }

    public List<String> getPushes() {
        return pushes;
    }
}
