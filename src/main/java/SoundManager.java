/*
 * Plays up to 20 sounds read from pack "/2" through two MMAPI channels. init creates a realized
 * Player for each non-empty entry, and initChannels gives ids 0..4 endless looping with priority 0
 * and every other id a single play with priority 2. playSound routes ids 0..4 to channel 0 under
 * sfxEnabled and higher ids to channel 1 under musicEnabled, and channelSound records which id
 * owns each channel. refreshQueue and playQueued stop and later restart whatever was playing, and
 * onTick drives a timed trigger and cut-off on channel 1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final public class SoundManager implements DrawingConstants{

    private static Player[] players;
    private static byte[][] soundData;
    private static int[] loopCounts;
    private static int[] priorities;
    private static int currentChannel;
    /**
     * Id currently owning each channel, -1 when free; init sets both to -1.
     */
    private static int[] channelSound;
    private static int[] queuedSounds;
    private static boolean initialized;
    public static boolean sfxEnabled;
    public static boolean musicEnabled;

    static
    {
        currentChannel = -1;
        channelSound = new int[2];
        queuedSounds = new int[2];
        initialized = false;
        sfxEnabled = false;
        musicEnabled = false;
    }
    
    private static Player loadPlayer(byte[] data)
    {
        try
        {
            String mime_type = "audio/midi";
            // The first bytes are compared with two fixed signatures to choose the WAV or AMR MIME
            // type, otherwise MIDI; any failure, including data too short for the check, is caught
            // and yields null.
            boolean sound_wav = data[0] == 82 && data[1] == 73
                    && data[2] == 70 && data[3] == 70;
            boolean sound_amr = data[0] == 35 && data[1] == 33
                    && data[2] == 65 && data[3] == 77 && data[4] == 82;
            if(sound_wav)
                mime_type = "audio/x-wav";
            else if(sound_amr)
                mime_type = "audio/amr";
            Player player = Manager.createPlayer(
                    new ByteArrayInputStream(data), mime_type);
            player.realize();
            return player;
        } catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * After a successful run, later calls return at once. Entries of length 0 leave their Player
     * null. An exception leaves the manager uninitialized so every play call returns early, yet
     * the pack is still closed and initChannels still runs.
     */
    public static void init()
    {
        if(initialized)
            return;
        if(!initialized)
        {
            players = new Player[20];
            soundData = new byte[20][];
        }
        Clock.openPack("/2");
        try
        {
            for(int j = 0; j < 20; j++)
            {
                if(players[j] != null)
                    continue;
                soundData[j] = Clock.readEntry(j);
                if(soundData[j].length <= 0)
                    continue;
                players[j] = loadPlayer(soundData[j]);
            }

            for(int k = 0; k < 2; k++)
                channelSound[k] = -1;

            initialized = true;
        }
        catch(Exception exception) {
            initialized = false;
        }
        Clock.closePack();
        initChannels();
    
    }
    
    private static void initChannels()
    {
        loopCounts = new int[20];
        priorities = new int[20];
        for(int i = 0; i < 20; i++)
        {
            loopCounts[i] = 1;
            priorities[i] = 2;
        }

        // the first five sounds loop forever with top priority
        for(int i = 0; i < 5; i++)
        {
            if(i >= 0)
                loopCounts[i] = -1;
            if(i >= 0)
                priorities[i] = 0;
        }
    }

    /**
     * Records a channel's id only if its player is STARTED, then stops both channels, so a later
     * playQueued restarts just what was audible.
     */
    public static void refreshQueue()
    {
        for(int i = 0; i < 2; i++)
        {
            queuedSounds[i] = -1;
            if(isPlaying(channelSound[i]))
                queuedSounds[i] = channelSound[i];
        }
        stopAll();

    }

    /**
     * Has effect only after refreshQueue filled queuedSounds; free entries are -1, which playSound
     * ignores, and each entry is cleared after one try.
     */
    public static void playQueued()
    {
        // playSound gates each channel by its own setting
        if(!sfxEnabled && !musicEnabled)
            return;
        for(int i = 0; i < 2; i++)
        {
            int j = queuedSounds[i];
            playSound(j, false);
            queuedSounds[i] = -1;
        }

    }

    private static void stopChannel(int snd)
    {
        if(snd > -1 && players[snd] != null)
        {
            try
            {
                // Stopping and then deallocating leaves the player REALIZED, ready to start again.
                if(players[snd].getState() == Player.STARTED)
                    players[snd].stop();
                if(players[snd].getState() == Player.PREFETCHED)
                    players[snd].deallocate();
            }
            catch(Exception e)
            {
                Game.debugLog(false, "Stop sound exception");
                e.printStackTrace();
                if(players[snd] != null)
                    players[snd].close();
            }
            return;
        } else
        {
            return;
        }
    }

    private static void releaseChannel(int chl)
    {
        stopChannel(channelSound[chl]);
        channelSound[chl] = -1;
    }

    public static void stopAll()
    {
        if(!initialized)
        {
            return;
        }
        for(int i = 0; i < 2; i++)
        {
            releaseChannel(i);
        }

    }

    /**
     * Only the STARTED state counts; paused, prefetched or failing players report false.
     */
    private static boolean isPlaying(int snd)
    {
        if(snd > -1 && players[snd] != null)
        {
            try
            {
                if(players[snd].getState() == Player.STARTED)
                    return true;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return false;
        } else
        {
            return false;
        }
    }

    public static void play(int snd)
    {
        playSound(snd, false);
    }

    /**
     * Decides whether snd takes over its channel. Without force, a sound starts only when the
     * channel is free, when its current player is not STARTED, or when the current sound has a
     * larger priority number than snd; otherwise the call does nothing. For example, with id 7
     * playing on channel 1, play(8) is dropped, while playForced(8) stops 7 and starts 8.
     */
    private static void playSound(int snd, boolean forceRestart)
    {
        if(snd < 0)
            return;
        if(!initialized)
            return;
        // an empty sound entry left its slot null: that sound id is never played
        if(players[snd] == null)
            return;
        if(snd <= 4 && !sfxEnabled)
            return;
        if(snd > 4 && !musicEnabled)
            return;
        int chl = 1;
        if(snd <= 4)
            chl = 0;
        if(chl > 1)
            chl = -1;
        currentChannel = chl;
        int slot = channelSound[currentChannel];
        // A looping effect already running on channel 0 is left alone instead of being restarted.
        if(chl == 0 && slot == snd)
        {
            try
            {
                if(players[slot].getState() == Player.STARTED)
                    return;
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        boolean higherPriority = false;
        if(slot >= 0)
            higherPriority = priorities[slot] > priorities[snd];
        if(slot < 0)
            forceRestart = true;
        else if(higherPriority)
            forceRestart = true;
        else
            try
            {
                if(players[slot] == null || players[slot].getState() != Player.STARTED)
                    forceRestart = true;
            }
            catch(Exception e)
            {
                forceRestart = true;
            }
        // The previous owner is stopped only when it is a different id; forcing the same id again
        // just calls start on its player.
        if(slot >= 0 && forceRestart && slot != snd)
            stopChannel(slot);
        try
        {
            if(forceRestart)
            {
                if(slot != snd)
                {
                    channelSound[currentChannel] = snd;
                    try
                    {
                        if(players[snd].getState() == Player.UNREALIZED)
                            players[snd].realize();
                    }
                    catch(Exception e)
                    {
                        players[snd].realize();
                    }
                    try
                    {
                        if(players[snd].getState() == Player.REALIZED)
                            players[snd].realize();
                    }
                    catch(Exception e2)
                    {
                        players[snd].prefetch();
                    }
                    // A loop count of -1, which initChannels gives ids 0..4, makes the player
                    // repeat indefinitely.
                    players[snd].setLoopCount(loopCounts[snd]);
                }
                players[snd].start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void playForced(int snd, int l, int m)
    {
        playSound(snd, true);
    }

    /**
     * While repeating, each call advances counter; from the call where counter reaches triggerAt,
     * triggerSound is requested on every tick, and once counter reaches repeatLimit channel 1 is
     * released and repeating ends.
     */
    public static void onTick()
    {
        if(!repeating)
            return;
        counter++;
        if(counter >= repeatLimit)
        {
            releaseChannel(1);
            repeating = false;
            return;
        }
        if(triggerAt <= counter)
            playSound(triggerSound, false);
    }

    private static int repeatLimit;
    private static int counter;
    private static int triggerAt;
    private static int triggerSound;
    private static boolean repeating;
}
