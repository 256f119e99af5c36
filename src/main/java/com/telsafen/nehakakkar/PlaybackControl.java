/*
 * Lets callers ask a player whether it supports seeking before they call seekTo with a position in
 * ms.
 */
package com.telsafen.nehakakkar;

/**
 * A player of the playback service: what it can do, and seeking.
 */
public interface PlaybackControl {
    enum Command { SEEK_TO }

    boolean supports(Command command);

    void seekTo(int ms);
}
