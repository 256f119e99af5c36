package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The sixth audio screen, started from the launcher and used as a user uses it. */
public class Audio215678Test extends PlayerScreenJobs {
    public Audio215678Test() {
        super(Audio215678.class, "Playlist 6", Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"),
                "A brighter tone");
    }
}
