import java.io.IOException;
import java.io.InputStream;

// game sound manager
public final class SoundManager {

    // sounds container
    static com.nokia.mid.sound.Sound[] sounds;
    private static int volume = 9;

    /**
     * Fills the static array, so this must run before playSound or stopSound. Each clip /0.wav and
     * /1.wav is read with one read call into a 3688-byte buffer.
     */
    SoundManager() {
        // new array of sounds
        sounds = new com.nokia.mid.sound.Sound[2];
        // put each sound to the array
        InputStream stream = null;
        byte[] soundData;
        for (int i = 0; i < sounds.length; i++) {
            soundData = new byte[3688];
            stream = getClass().getResourceAsStream("/" + i + ".wav");
            try {
                stream.read(soundData);
                stream.close();
                sounds[i] = new com.nokia.mid.sound.Sound(soundData, com.nokia.mid.sound.Sound.FORMAT_WAV);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    // play with playloop given

    public static void playSound(int index, int playLoop) {
        // A clip that is already playing is not restarted.
        if (sounds[index].getState() != com.nokia.mid.sound.Sound.SOUND_PLAYING) {
            sounds[index].play(playLoop);
        }
    }
    // stop, INDEX to specify which index to stop (Not entire sounds array)

    public static void stopSound(int index) {
        for (int n = 0; n < sounds.length; n++) {
            if (sounds[n].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING) {
                sounds[index].stop();
            }
        }
        volume = 9;
    }

    public static int getVolume() {
        return volume;
    }
}
