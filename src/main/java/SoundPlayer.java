import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound through MMAPI players on the resources /s0.wav .. /s9.wav: 0 the menu tune,
 * 1 level won, 2 game over, 3 the music, 4 and 5 pickups, 6 to 9 blows and hits. Nothing plays
 * while sound is off; where the host cannot play, the failure is caught and the game goes on.
 */
public final class SoundPlayer
{
	private static final int CLIPS = 10;
	private static final int MUSIC = 3;
	private static Player players[] = new Player[CLIPS];
	/**
	 * Each clip is tried once; one that fails to load stays null and is never tried again.
	 */
	private static boolean tried[] = new boolean[CLIPS];
	private static boolean active = false;

	public static boolean isActive()
	{
		return active;
	}

	public static void enableSound()
	{
		active = true;
	}

	public static void disableSound()
	{
		// stop does not look at active, so every clip is stopped before sound goes off.
		silence();
		stopMusic();
		active = false;
	}

	/** Prepares the next player not yet tried; runs while the loading screen shows. */
	public static void update()
	{
		// Loads at most one clip per call, spreading the slow realize and prefetch over several
		// frames.
		for (int i = 0; i < CLIPS; i++)
		{
			if (!tried[i])
			{
				player(i);
				return;
			}
		}
	}

	private static Player player(int n)
	{
		if (!tried[n])
		{
			tried[n] = true;
			try
			{
				InputStream in = SoundPlayer.class.getResourceAsStream("/s" + n + ".wav");
				Player p = Manager.createPlayer(in, "audio/x-wav");
				p.realize();
				p.prefetch();
				players[n] = p;
			}
			catch (Throwable e)
			{
				System.out.println("E sound " + n + ": " + e);
			}
		}
		return players[n];
	}

	private static void start(int n, int loops)
	{
		if (!active)
			return;
		Player p = player(n);
		if (p == null)
			return;
		try
		{
			// A playing clip is stopped first so that it rewinds and starts again from its
			// beginning.
			if (p.getState() == Player.STARTED)
				p.stop();
			p.setMediaTime(0);
			// A loop count of -1 repeats until stopped.
			p.setLoopCount(loops);
			p.start();
		}
		catch (Throwable e)
		{
			System.out.println("E play " + n + ": " + e);
		}
	}

	private static void stop(int n)
	{
		Player p = players[n];
		if (p != null && p.getState() == Player.STARTED)
		{
			try
			{
				p.stop();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/** Plays clip n unless it is playing already. */
	public static void playClip(int n)
	{
		if (!isPlaying(n))
			start(n, 1);
	}

	public static boolean isPlaying(int n)
	{
		// Reads only a player already made; it never loads one.
		return players[n] != null && players[n].getState() == Player.STARTED;
	}

	/** A game sound: stops the clips that play and plays n from its start. */
	public static void play(int n)
	{
		if (!active)
			return;
		silence();
		start(n, 1);
	}

	/** Stops every clip but the music. */
	public static void silence()
	{
		for (int i = 0; i < CLIPS; i++)
			if (i != MUSIC)
				stop(i);
	}

	/** Loops the music while sound and the music option are on. */
	public static void startMusic()
	{
		if (SuslikCanvas.musicEnabled && !isPlaying(MUSIC))
			start(MUSIC, -1);
	}

	public static void stopMusic()
	{
		stop(MUSIC);
	}

	public static void resumeSound()
	{
		startMusic();
	}
}
