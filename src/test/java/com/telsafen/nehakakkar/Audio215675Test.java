package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The fourth audio screen, started from the launcher and used as a user uses it. */
public class Audio215675Test extends PlayerScreenJobs {
    public Audio215675Test() {
        super(Audio215675.class, "Playlist 4", Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"),
                "A slightly higher tone");
    }
}
