package com.telsafen.nehakakkar;

/**
 * The kinds of player a screen can play its tracks with.
 */
public enum PlayerType {
    /** The playback service, which plays assets, files and streams. */
    STREAM
}
