/*
 * Holds up to 14 tone sounds, whose bytes are fetched once through SoundLoader and whose Sound
 * objects are built on first play. initialize must run first, since preload and play index its
 * arrays. Effect and music requests each check their own enable flag, then share play, which
 * applies the priority table, stops all sounds and starts the requested one. Exceptions are
 * swallowed throughout.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer {

    /**
     * Stays -1 until a sound has been played, and stopBackground does nothing until then.
     */
    public static int currentSound = -1;
    private static int lastSound = -1;
    private static Sound[] sounds;
    private static byte[][] soundData;
    /**
     * Indexed by sound ID. A playing sound blocks any request whose number here is equal or
     * higher. For example, with slot 11 (5) playing, slot 6 (4) interrupts it, but a repeated slot
     * 11 does not.
     */
    private static final int[] priorities = {
        1, 1, 1, 1, 1, 1,
        4, 2, 3, 3, 4, 5,
        3, 4
    };

    static void initialize() {
        soundData = new byte[14][];
        sounds = new Sound[14];
    }

    /**
     * An already-loaded slot is not fetched again, and a failed load leaves the slot null.
     */
    static void preload( int sound ) {
        if( sound < 0 ) {
            return;
        }

        try {
            // the sound had not been loaded before
            if( soundData[ sound ] == null ) {
                // load the sound
                soundData[ sound ] = SoundLoader.load( sound );
            }
        }
        catch( Exception e ) {
        }
    }

    // Verifica se os efeitos sonoros estao habilitados ou desabilitados
    static void playEffect( int sound ) {
        if( sound < 0 || !SoundLoader.effectsEnabled ) {
            return;
        }
        play( sound );
    }

    /**
     * Plays a sound.
     *
     * @param sound the sound's ID
     */
    static void playMusic( int sound ) {
        if( sound < 0 || !SoundLoader.musicEnabled ) {
            return;
        }
        play( sound );
    }

    /**
     * Stops all sounds.
     */
    static void stopAll() {
        if( sounds == null ) {
            return;
        }

        try {
            for( int i = 0; i < sounds.length; ++i ) {
                if( sounds[ i ] != null && isPlaying( i ) ) {
                    sounds[ i ].stop();
                }
            }
        }
        catch( Exception e ) {
        }
    }

    /**
     * Stops all sounds.
     */
    static void stop() {
        stopAll();
    }

    // stops the sound in slot 11
    static void stopBackground() {
        try {
            if( currentSound >= 0 && sounds != null
                    && sounds[ 11 ] != null
                    && isPlaying( 11 ) ) {
                sounds[ 11 ].stop();
            }
        }
        catch( Exception e ) {
        }
    }

    private static boolean isPlaying( int sound ) {
        if( sound < 0 || sounds == null ) {
            return false;
        }

        return sounds[ sound ] != null ? sounds[ sound ].getState() == Sound.SOUND_PLAYING : false;
    }

    private static void play( int sound ) {
        try {
            if( lastSound != -1 && isPlaying( lastSound ) && priorities[ lastSound ] <= priorities[ sound ] ) {
                return;
            }

            SoundPlayer.stopAll();

            // The first play of a slot builds its Sound at gain 150, and later plays re-init the
            // same object.
            if( sounds[ sound ] == null ) {
                try {
                    sounds[ sound ] = new Sound( soundData[ sound ], Sound.FORMAT_TONE );
                }
                catch( Exception e ) {
                }

                // If construction threw, the slot is still null, so this throws and the outer
                // catch ends the call.
                sounds[ sound ].setGain( 150 );
            }
            else {
                sounds[ sound ].init( soundData[ sound ], Sound.FORMAT_TONE );
            }

            SoundPlayer.currentSound = sound;

            lastSound = sound;

            sounds[ sound ].play( 1 );
        }
        catch( Exception e ) {
        }
    }

}
