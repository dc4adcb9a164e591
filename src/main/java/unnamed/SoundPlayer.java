package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public static String basePath;
    public static Player[] players;
    public static InputStream[] streams;
    public static byte[] volumes;
    private static byte[] states = null;

    /**
     * Each player keeps 3 state bytes at player * 3 + type. Setting type 0 to 1 is ignored while
     * that player's type 2 is 0.
     */
    public static void setState(int player, int type, int value) {
        if (type == 0 && value == 1 && getState2(player, 2) == 0) {
            return;
        }
        states[player * 3 + type] = (byte) value;
    }

    public static int getState2(int player, int type) {
        return states[player * 3 + type];
    }

    /**
     * The arrays are always sized for two players, whatever count is.
     */
    public static void init(String basePath, int count) {
        players = new Player[2];
        streams = new InputStream[2];
        states = new byte[6];
        volumes = new byte[4];
        SoundPlayer.basePath = basePath;
    }

    public static void stop2(int sid) throws MediaException {
        players[sid].stop();
    }

    public static void setVolume(int sid, int vol) {
        VolumeControl vc;
        // 400 is Player.STARTED, so volume changes only reach a player that is playing.
        if (players[sid] != null && players[sid].getState() == 400 && (vc = (VolumeControl) ((Controllable) players[sid]).getControl("VolumeControl")) != null) {
            vc.setLevel(vol);
        }
    }

    public static void reset() {
        setState(0, 0, 1);
        setState(0, 1, -1);
    }

    public static void setMasterVolume(int level) {
        volumes[1] = (byte) level;
        setVolume(0, volumes[1]);
    }
}
