/*
 * Plays MIDI tracks packed into one resource archive. On first use, play parses the archive
 * header, reads the requested track's bytes into a nine-slot cache, then replaces any current
 * player with a new one built from those bytes. The archive starts with a big-endian 16-bit track
 * count and a table of big-endian 32-bit offsets, followed by the track data. Playback errors are
 * appended to GameCanvas.errorLog with a numeric prefix instead of being thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static String archiveName = "";
    private static int trackCount  = 0;
    private static int dataOffset  = 0;
    private static InputStream stream;
    private static int[] trackOffsets;
    private static int[] trackSizes;
    private static byte[][] trackData;
    private static Player player;
    private static int volume = 100;

    public static boolean enabled = false;

    private static boolean loadArchive(String file) {
        // This is a reference comparison. The only caller passes the same string literal, which
        // Java interns, so the header is parsed once.
        if (file == archiveName) {
            return true;
        }
        archiveName = file;

        int i;
        int j;
        try {
            stream = archiveName.getClass().getResourceAsStream(file);

            j = stream.read() & 0xff;
            i = stream.read() & 0xff;
            trackCount = j << 8 | i;
            // Data starts after the 2-byte count and 4 bytes per offset: with 9 tracks, dataOffset
            // is 2 + 36 = 38.
            dataOffset = 2 + (trackCount << 2);
            trackOffsets = new int[trackCount];
            trackSizes = new int[trackCount];

            for (i = 0; i < trackCount; i++) {
                j = stream.read() & 0xff;
                int b = stream.read() & 0xff;
                int c = stream.read() & 0xff;
                int d = stream.read() & 0xff;
                trackOffsets[i] = j << 24 | b << 16 | c << 8 | d;

                if (i != 0) {
                    // Each size is the gap to the next track's offset.
                    trackSizes[i - 1] = trackOffsets[i] - trackOffsets[i - 1];
                }
            }

            stream.close();
            stream = null;

            System.gc();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    private static byte[] readTrack(int index) {
        if (index >= 0 && index < trackCount) {
            byte[] data = null;
            try {
                stream = archiveName.getClass().getResourceAsStream(archiveName);
                // Offsets count from the end of the table, so in a 9-track archive a track at
                // offset 100 is read after skipping 138 bytes.
                stream.skip(trackOffsets[index] + dataOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                data = new byte[trackSizes[index]];
                stream.read(data);
                stream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            System.gc();

            return data;
        } else {
            return null;
        }
    }

    public static void play(int track, int loops) {
        // Nothing plays unless enabled is set. Track numbers outside 0 to 8 are ignored, because
        // the cache has nine slots.
        if (enabled && track >= 0 && track < 9) {
            try {
                if (trackData == null || trackData[track] == null) {
                    if (trackData == null) {
                        trackData = new byte[9][];
                    }

                    loadArchive("/Music.pak");
                    trackData[track] = readTrack(track);
                }

                // The previous player is closed before the next one is created.
                if (player != null) {
                    player.stop();
                    player.close();
                    player = null;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(trackData[track]);
                player = Manager.createPlayer(bais, "audio/midi");
                player.realize();
                player.prefetch();

                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);

                player.setLoopCount(loops);
                player.start();
            } catch (Throwable e) {
                GameCanvas.errorLog = GameCanvas.errorLog + "1-" + e.toString();
            }
        }
    }

    public static void stop() {
        try {
            if (player != null) {
                player.stop();
                // stop deallocates the player but keeps the object, so isStopped then sees a
                // non-null player whose state is not STARTED.
                player.deallocate();
            }
        } catch (Throwable e) {
            GameCanvas.errorLog = GameCanvas.errorLog + "3-" + e.toString();
        }
    }

    public static boolean isStopped() {
        try {
            return player == null || player.getState() != Player.STARTED;
        } catch (Exception e) {
            GameCanvas.errorLog = GameCanvas.errorLog + "31-" + e.toString();
            return true;
        }
    }
}
