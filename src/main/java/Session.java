/*
 * Wraps one prefetched MMAPI Player per instance and keeps the shared volume settings. The
 * constructor, and the switching play, build the player from a resource name and kind. play
 * restarts the clip from the beginning at the music or effects volume, and stop halts it. init
 * fills the name tables, and adjust changes whichever volume row is selected.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound or music clip, played through javax.microedition.media, and the sound settings.
 */
public class Session {

    public static String[] musicNames;
    public static String[] sfxNames;
    public static String musicKind;
    public static String[] tracks;
    public static int musicVolume = 100;
    public static int sfxVolume = 100;
    public static boolean musicRowSelected = true;

    private byte loops;
    private boolean music;
    private Player player;

    public static void init() {
        musicNames = new String[]{"m0"};
        sfxNames = new String[]{"s0", "s1", "s2", "s3"};
        musicKind = "wav";
        tracks = new String[]{"t0", "t1", "t2"};
    }

    /** Left lowers and right raises the volume of the selected row (music while musicRowSelected is set). */
    public static void adjust(boolean left) {
        // Steps of 10, clamped to 0..100: from 95 a raise gives 100, and from 5 a lowering gives
        // 0.
        int step = left ? -10 : 10;
        if (musicRowSelected) {
            musicVolume = Math.max(0, Math.min(100, musicVolume + step));
        } else {
            sfxVolume = Math.max(0, Math.min(100, sfxVolume + step));
        }
    }

    public Session(String name, String kind, byte loops, boolean music, byte priority) {
        this.set(name, kind, loops, music, priority);
    }

    private void set(String name, String kind, byte loops, boolean music, byte priority) {
        this.loops = loops;
        this.music = music;
        // Kind "midi" maps to a .mid file and audio/midi. Any other kind serves as both the file
        // extension and the audio/x- type, so name "s0" with kind "wav" gives /s0.wav as
        // audio/x-wav.
        boolean midi = kind.equals("midi");
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + name + (midi ? ".mid" : "." + kind));
            this.player = Manager.createPlayer(in, midi ? "audio/midi" : "audio/x-" + kind);
            // Realizing and prefetching here acquire the media up front, so play only has to start
            // it. Any failure leaves player null.
            this.player.realize();
            this.player.prefetch();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public void play() {
        // A volume of zero skips playing altogether instead of starting a silent player.
        int volume = this.music ? musicVolume : sfxVolume;
        if (volume == 0) {
            return;
        }
        try {
            // Stopping first is needed because MMAPI accepts setLoopCount only on a player that is
            // not started. Rewinding to 0 makes every call replay from the beginning, and a loop
            // count of -1 plays endlessly.
            this.player.stop();
            this.player.setLoopCount(this.loops);
            this.player.setMediaTime(0);
            // Devices without a VolumeControl play at their default level.
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            this.player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    /** Switches this clip to another one and plays it. */
    public void play(String name, String kind, byte loops, boolean music, byte priority) {
        // The old player is closed to free its resources before set builds the new one.
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.set(name, kind, loops, music, priority);
        this.play();
    }
}
