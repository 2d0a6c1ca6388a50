package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Each constructor call replaces the static table. load must therefore run after a SoundPlayer
 * exists, and sounds loaded before a new one is built are dropped.
 */
public final class SoundPlayer {

	// hash table of MIDI players, keyed by sound name:
	private static Hashtable players = null;
	// player that plays the sounds:
	private AudioPlayer playback = null;

	public SoundPlayer()
	{
		// hash table for holding our jukebox:
		players = new Hashtable();
	}

	public static void load(String filename)
	{
		InputStream i = null;
		Player p = null;
		Class c = Runtime.getRuntime().getClass();

	try
	{
		i = c.getResourceAsStream("/spaceship/midi/" + filename + ".mid");
		// sounds without a MIDI file are skipped
		if (i != null) {
			p = Manager.createPlayer(i, "audio/midi" );
			// Stored before realize, so a sound whose realize or prefetch fails still stays in the
			// table.
			players.put(filename, p);
			p.realize();
			p.prefetch();
			p.setLoopCount(1);
		}
	} catch (IOException ioe)
	{
		ioe.printStackTrace();

	} catch (MediaException me)
	{
		me.printStackTrace();
	}
    }


	public final void play(String filename)
	{
		// (no sound is played if sound is switched off)
		if(!GameCanvas.soundOn)
			return;
                
            if (!players.containsKey(filename))
			return;
                
		Player p = (Player) players.get(filename);

		// The first sound creates the AudioPlayer with its player, and later sounds reuse that
		// AudioPlayer.
		if(playback == null)
		{
			playback = new AudioPlayer(p);
		} else
		{
			playback.play(p);
		}

	}

	// shuts down the playback player; the players stored in the
	// "players" table are kept
	public final void stop()
	{
		if (playback != null)
			playback.shutdown();
	}
}
