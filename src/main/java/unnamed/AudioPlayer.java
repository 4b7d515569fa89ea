/*
 * Plays sound data through the MIDP media API on top of SoundManager, which stores each sound as a
 * Player. The first byte of the data picks the MIME type. load realizes and prefetches a player
 * ahead of time. startPlayer rewinds the player, sets its volume and starts it, while stop and
 * isPlaying use activeId to track the player last started. Media errors are caught and ignored, so
 * a failed step leaves the sound silent.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer extends SoundManager
{
    /**
     * True only if the device lists audio/x-wav; createPlayer then uses that type instead of
     * audio/wav.
     */
    private boolean wavSupported;
    /**
     * Id of the player last started, or -1 when none is marked active.
     */
    private int activeId = -1;

    AudioPlayer()
    {
        String[] supportedTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (supportedTypes[i].equals("audio/x-wav"))
            {
                this.wavSupported = true;
                return;
            }
        }
    }

    protected final Object createPlayer(byte[] data)
    {
        // The first data byte decides the type; an unmatched value returns null and no player is
        // built.
        byte type = data[0];
        String mimeType = null;
        switch (type)
        {
            case 77:
                mimeType = "audio/midi";
                break;
            case 82:
                if (this.wavSupported)
                    mimeType = "audio/x-wav";
                else
                    mimeType = "audio/wav";
                break;
            case 35:
                mimeType = "audio/amr";
        }
        if (mimeType == null)
            return null;

        Player player = null;
        try
        {
            ByteArrayInputStream in;
            player = Manager.createPlayer(in = new ByteArrayInputStream(data),
                    mimeType);
            in.close();
        }
        catch (Exception e)
        {
        }
        // Stays null when Manager.createPlayer throws.
        return player;
    }

    public final void load(int id)
    {
        super.load(id);
        Player player;
        try
        {
            (player = (Player)getSound(id)).realize();
            try
            {
                player.prefetch();
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e2)
        {
        }
    }

    protected final void startPlayer(int id)
    {
        Player player;
        if ((player = (Player)getSound(id)) == null)
            return;
        try
        {
            // loopCount is inherited from SoundManager, and the media time is reset so each start
            // plays from the beginning.
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
        }
        catch (Exception e)
        {
        }
        try
        {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(getVolume());
        }
        catch (Exception e)
        {
        }
        try
        {
            player.start();
            // Set only after start() returns without an exception.
            this.activeId = id;
        }
        catch (Exception e)
        {
        }
    }

    protected final void stop(int id)
    {
        // Does nothing unless some player is marked active; the player stopped is the one for id,
        // which need not be activeId.
        if (this.activeId == -1)
            return;
        Player player;
        if ((player = (Player)getSound(id)) == null)
            return;
        try
        {
            // 400 is Player.STARTED, so a player that is not running is left as it is but still
            // clears activeId.
            if (player.getState() == 400)
                player.stop();
        }
        catch (Exception e)
        {
            // activeId stays set if the state query or stop throws.
            return;
        }
        this.activeId = -1;
    }

    public final void vibrateDevice()
    {
        // Vibrates for 250 milliseconds on the display of Renderer.midlet.
        Display.getDisplay(Renderer.midlet).vibrate(250);
    }

    protected final boolean isPlaying()
    {
        if (this.activeId == -1)
            return false;
        if (((Player)getSound(this.activeId)).getState() == 400)
            return true;
        return false;
    }
}
