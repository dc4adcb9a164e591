/*
 * Keeps two media players and their input streams, a state table and a table of channel flags, all
 * static, so init must run before any other call. states holds three bytes per player, read and
 * written as states[player * 3 + type] by getSlot and setSlot. The stop and volume calls skip any
 * player that is null.
 */
import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    public static String basePath;
    public static Player[] players;
    public static InputStream[] streams;
    public static byte[] channelFlags;
    private static byte[] states = null;

    public static void setSlot(int player, int type, int value) {
        // Setting type 0 to 1 is refused while the player's type 2 slot is 0; for example,
        // setSlot(1, 0, 1) with states[5] equal to 0 changes nothing.
        if (type == 0 && value == 1 && getSlot(player, 2) == 0) {
            return;
        }
        states[player * 3 + type] = (byte) value;
    }

    public static int getSlot(int player, int type) {
        return states[player * 3 + type];
    }

    public static void init(String basePath, int count) {
        players = new Player[2];
        streams = new InputStream[2];
        // Six bytes give three slots for each of the two players.
        states = new byte[6];
        channelFlags = new byte[4];
        MusicPlayer.basePath = basePath;
    }

    /** Stops every player that exists. */
    public static void stopAll() throws MediaException {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].stop();
            }
        }
    }

    /** Stops one player; a player that could not be made (no sound device) has nothing to stop. */
    public static void stop(int sid) throws MediaException {
        if (players[sid] != null) {
            players[sid].stop();
        }
    }

    public static void setChannelVolume(int sid, int vol) {
        VolumeControl vc;
        // Volume changes only reach a player that is playing.
        if (players[sid] != null && players[sid].getState() == Player.STARTED && (vc = (VolumeControl) players[sid].getControl("VolumeControl")) != null) {
            vc.setLevel(vol);
        }
    }

    public static void play() {
        // Player 0's slot 0 only becomes 1 if its slot 2 is not 0.
        setSlot(0, 0, 1);
        setSlot(0, 1, -1);
    }

    public static void setVolume(int level) {
        // The level is stored in channelFlags[1] before it is applied to player 0.
        channelFlags[1] = (byte) level;
        setChannelVolume(0, channelFlags[1]);
    }
}
