package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, the phone's sound device, which no registry serves. It plays
 * nothing aloud: it keeps whether it is playing.
 */
public class Sound {

    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
