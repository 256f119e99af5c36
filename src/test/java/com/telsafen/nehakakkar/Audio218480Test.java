package com.telsafen.nehakakkar;

import java.util.Arrays;

/** The seventh audio screen, started from the launcher and used as a user uses it. */
public class Audio218480Test extends PlayerScreenJobs {
    public Audio218480Test() {
        super(Audio218480.class, "Playlist 7", Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"),
                "A higher tone");
    }

    @Override
    int playedRow() {
        return 2;
    }

    /** Also when the device turns just as a stream's status arrives. */
    @Override
    void lookupWithoutATrackFails() throws Exception {
        super.lookupWithoutATrackFails();
        turningJustAsTheStatusArrivesFails(() -> ((Audio218480) screen.activity).trackInfoItem);
    }
}
