package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The third audio screen, started from the launcher and used as a user uses it. */
public class Audio215670Test extends PlayerScreenJobs {
    public Audio215670Test() {
        super(Audio215670.class, "Playlist 3", Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"),
                "A middle tone");
    }
}
