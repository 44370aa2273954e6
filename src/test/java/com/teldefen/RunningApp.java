package com.teldefen;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The app started behind the gate in a music folder, for the tests of its jobs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    AndroidHost host;
    File music;
    TeldeFenActivity activity;

    /**
     * Makes the music folder with the given files and the folders on their paths (a name ending
     * in "/" is a folder), starts the app in it, and moves the clock past the app's "just
     * happened" guards, whose times start at 0.
     */
    void start(String... names) throws IOException {
        music = temp.newFolder("music");
        for (String name : names) {
            File file = new File(music, name);
            file.getParentFile().mkdirs();
            if (name.endsWith("/")) {
                file.mkdirs();
            } else {
                file.createNewFile();
            }
        }
        host = new AndroidHost();
        host.passGate();
        activity = host.startIn(music);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    }
}
