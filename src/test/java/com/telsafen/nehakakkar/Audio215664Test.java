package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The second audio screen, started from the launcher and used as a user uses it. */
public class Audio215664Test extends PlayerScreenJobs {
    public Audio215664Test() {
        super(Audio215664.class, "Playlist 2", Arrays.asList("Tone 64 A", "Tone 64 B", "Tone 64 C", "Tone 64 D"),
                "A middle tone");
    }

    /** Also when the device turns just as a stream's status arrives. */
    @Override
    void lookupWithoutATrackFails() throws Exception {
        super.lookupWithoutATrackFails();
        turningJustAsTheStatusArrivesFails(() -> ((Audio215664) screen.activity).pendingTrackInfoItem);
    }
}
