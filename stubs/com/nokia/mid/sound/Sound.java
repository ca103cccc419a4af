/*
 * Stand-in for the Nokia sound API class com.nokia.mid.sound.Sound, which no registry serves.
 * It holds the tone data it is given and keeps the playing state the callers ask for; the
 * emulator has no Nokia tone player, so nothing is heard.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException("type " + type);
        }
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = data != null && data.length > 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }
}
