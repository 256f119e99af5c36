package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The fifth audio screen, started from the launcher and used as a user uses it. */
public class Audio215677Test extends PlayerScreenJobs {
    public Audio215677Test() {
        super(Audio215677.class, "Playlist 5", Arrays.asList("Tone 1", "Tone 2", "Tone 3", "Tone 4"),
                "A middle tone");
    }

    @Override
    int playedRow() {
        return 2;
    }

    /** Also when the device turns just as a stream's status arrives. */
    @Override
    void lookupWithoutATrackFails() throws Exception {
        super.lookupWithoutATrackFails();
        turningJustAsTheStatusArrivesFails(() -> ((Audio215677) screen.activity).pendingTrackItem);
    }
}
