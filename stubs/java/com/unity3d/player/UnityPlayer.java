/*
 * Stand-in for the Unity engine's player view (the engine itself is not available here). It is a
 * plain view that takes the lifecycle calls the activity makes and keeps every UnitySendMessage
 * (object, method, text) in order, so a run can read what the app asked the scene to do. The
 * scene's answers (initCallback, setBodyCallback, saveCallback on the activity) are the host's
 * part in a run.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Every message sent to the scene, as {object, method, text}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(ContextWrapper context) {
        super(context);
        setBackgroundColor(0xFF37474F);
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        messages.add(new String[]{gameObject, method, text});
    }

    public View getView() {
        return this;
    }

    public boolean injectEvent(InputEvent event) {
        return true;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void quit() {
    }
}
