package cues;

/**
 * A caption cue shown by the player.
 */
public class Cue {
}
