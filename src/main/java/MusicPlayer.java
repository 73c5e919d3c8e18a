import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: loads the MIDI tracks, plays one at a time and
 * restarts playback after the audio device becomes available again.
 */
public final class MusicPlayer implements PlayerListener {
    private static MusicPlayer instance = null;

    /** Track table: [0] menu, [1] to [4] city themes, [5] ending. */
    private static Player[] players = new Player[6];

    public static VolumeControl volumeControl = null;

    /** Volume step; the player level is {@code volume * 20}. */
    public static short volume = 3;

    /** 1 playing, 0 stopped, -1 stopping failed, -10 waiting to resume after a device problem. */
    private static int playState = 0;

    private static int currentTrack = -1;

    private static int loopCount = 0;

    /** Counts the first calls to {@link #playAreaMusic}, which are ignored. */
    public static short skipCounter = 0;

    /**
     * Lazily created and not synchronised; the instance is also the listener for every player.
     */
    public static MusicPlayer getInstance() {
        if (instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    /** Load all six tracks. */
    public final void loadTracks() {
        try {
            players[0] = loadPlayer(0, "/menu.mid");
            players[1] = loadPlayer(1, "/city_YuZhou.MID");
            players[2] = loadPlayer(1, "/city_QingYun.MID");
            players[3] = loadPlayer(1, "/city_KuangDong.MID");
            players[4] = loadPlayer(1, "/city_KunLun.mid");
            // The ending theme is also loaded with index 1, so it is created as MIDI.
            players[5] = loadPlayer(1, "/end_1.mid");
            playState = 0;
            currentTrack = -1;
            loopCount = 0;
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; each loadPlayer already catches its own
            // failures and can return null.
            e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Load + realize + prefetch one Player + attach listener.
     * Type index below 5 selects MIDI, otherwise WAV.
     */
    public final Player loadPlayer(int typeIdx, String resourcePath) {
        Player p = null;
        try {
            // Only index 5 or above selects WAV; loadTracks never passes such an index.
            if (typeIdx < 5) {
                p = Manager.createPlayer(
                        BattleCanvas.openResource("".getClass(), resourcePath),
                        "audio/midi");
            } else {
                p = Manager.createPlayer(
                        BattleCanvas.openResource("".getClass(), resourcePath),
                        "audio/x-wav");
            }
            // Realize and prefetch before first use, so start later plays without load delay.
            p.realize();
            p.prefetch();
            p.addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Stop all tracks and start the given one with the given loop count and
     * the current volume, if music is enabled and the track is not already
     * playing.
     */
    public static void playTrack(int trackIdx, int loops) {
        if (!Game.instance.ready) return;
        if (Game.instance.modes[0] == 21) return;
        if (!Game.instance.musicEnabled) return;
        if (GameMap.getInstance().nightMode != 0) return;
        if (trackIdx < 0) return;
        try {
            if (players[trackIdx] == null) return;
            // An already started track is left alone, so calling again does not restart it.
            if (players[trackIdx].getState() == Player.STARTED) return;
            // Stopping all players resets the state, which is set again below for the new track.
            stopAll();
            playState = 1;
            currentTrack = trackIdx;
            loopCount = loops;
            volumeControl = (VolumeControl) players[trackIdx]
                    .getControl("VolumeControl");
            // The volume scale is 0 to 100, so volume must stay between 0 and 5 to map to a valid
            // level.
            volumeControl.setLevel(volume * 20);
            players[trackIdx].setLoopCount(loops);
            players[trackIdx].start();
        } catch (MediaException ex) {
            // A failed start marks the track for resuming when the device comes back.
            playState = -10;
            ex.toString();
            ex.printStackTrace();
        }
    }

    /** Stop every loaded track and clear the playback state. */
    public static void stopAll() {
        playState = 0;
        currentTrack = -1;
        loopCount = 0;
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null)
                    players[i].stop();
            }
        } catch (MediaException me) {
            playState = -1;
            me.printStackTrace();
        }
    }

    /** PlayerListener callback — device recovery logic. */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (Game.instance.activeView == null) {
                if (playState != 0) stopAll();
                return;
            }
            // Events are compared by identity, which works because the listener receives the
            // PlayerListener constants.
            if (event == PlayerListener.DEVICE_AVAILABLE) {
                // Device recovered after being unavailable — replay if needed.
                if (playState == 1) {
                    playTrack(currentTrack, loopCount);
                } else if (playState == -1) {
                    stopAll();
                } else if (playState == -10) {
                    // In scene 7, playback resumes only while the game is not suspended.
                    if (Game.getScene() == 7) {
                        if (!Game.suspended) {
                            playTrack(currentTrack, loopCount);
                        } else {
                            stopAll();
                        }
                    } else {
                        playTrack(currentTrack, loopCount);
                    }
                }
            } else if (event == PlayerListener.DEVICE_UNAVAILABLE
                    || event == PlayerListener.ERROR) {
                if (playState == -1) {
                    stopAll();
                } else if (playState != 0) {
                    // Keep the track and loop count so playback can resume later.
                    int track = currentTrack;
                    int loops = loopCount;
                    // stopAll clears the track and loop count, so they are saved here and restored
                    // after it.
                    stopAll();
                    playState = -10;
                    currentTrack = track;
                    loopCount = loops;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start the looping city theme for the given area; the first four calls
     * are ignored.
     */
    public static void playAreaMusic(short areaId) {
        // Calls with a skipCounter of 0 to 3 are consumed; the fifth call is the first to play.
        if (skipCounter <= 3) {
            skipCounter++;
            return;
        }
        switch (areaId) {
            case 0:
            case 5:
                // A loop count of -1 loops the track indefinitely.
                playTrack(1, -1);
                break;
            case 1:
            case 4:
                playTrack(4, -1);
                break;
            case 2:
                playTrack(2, -1);
                break;
            case 3:
                playTrack(3, -1);
                break;
        }
    }
}
