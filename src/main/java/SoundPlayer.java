import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This class handles sound playing and storage (only 1 sound is played at a time).
 * It keeps the players of the loaded sounds, indexed by the value returned from load().
 */
public final class SoundPlayer {
	private static ResourceLoader resourceLoader = new ResourceLoader();
	private Player[] players;

	//index of the sound that is playing
	private int playingIndex = -1;

	//type of accepted files
	private static final String[] mimeTypes 
		= new String[]{ "audio/midi", "audio/amr", "audio/mpeg","audio/x-wav","audio/x-mmf"};
	//compatible "extensions":
	private static final String[] extensions 
		= new String[]{ ".mid", ".amr", ".mp3",".wav",".mmf"};

	//stop just the current sound
	private final void stopPlayback() {
		// -1 means nothing is playing.
		if (playingIndex < 0) return;
		// The index is cleared even if stop throws.
		try { players[playingIndex].stop(); } catch (Exception e) {}
		playingIndex = -1;
	}

	
	/*find sound mime type based on file name and load a player for it*/
	private final int loadPlayer(final String szName) {
		int i;
		//find empty space
		for(i=0;i<players.length&&players[i]!=null;i++);
		if (i==players.length)return -1; //not enough slots

		//find type of file extension to locate correct index for mime array
		for(int mimeTypeIndex=0;mimeTypeIndex<extensions.length;mimeTypeIndex++)
		{
			// The match is case-sensitive, so ".MID" falls through to the untyped player below.
			if (szName.endsWith(extensions[mimeTypeIndex]))
			{
				InputStream is = null;
				try {
					is = ResourceLoader.open(szName);
					// Once created, the player holds the slot even if realize or prefetch fail.
					players[i] = Manager.createPlayer(is, mimeTypes[mimeTypeIndex]);
					try{
					players[i].realize();
					players[i].prefetch();
					}catch(Exception e)
					{
						//ignore, the player is kept anyway
					}

					//return ID of sound:
					return i;

				} catch (Exception exception) {
					// If open or createPlayer throws, the slot stays empty for the next load.
					try { is.close(); } catch (Exception e) {}
					return -1;
				}
			}
		}
		//else format not found:
		InputStream is = null;
		try {
			is = ResourceLoader.open(szName);
			// A null type leaves the content type to Manager.
			players[i] = Manager.createPlayer(is, null);
			try{
			players[i].realize();
			players[i].prefetch();
			}catch(Exception e)
			{
				//ignore, the player is kept anyway
			}
			return i;
		} catch (Exception exception) {
			try { is.close(); } catch (Exception e) {}
			return -1;
		}
	}
	
	

	/**Create a new sound handler
	 @param maxSounds not used; storage for 26 sounds is always allocated
	*/
	public SoundPlayer(int maxSounds)
	{
		// maxSounds is ignored; there are always 26 slots.
		players = new Player[26];
	}

	/**Load any sound, based on extension, returns index of that sound
	 @param szName full path and filename of sound to load
	*/
	public final int load(String szName)
	{
		return loadPlayer(szName);
	}


	/**Pass an index of a sound to play. Plays back until it is stopped or finished.
	@param index position in list. This index is automatically assigned when loading the sound;
	@param loop -1 or 0=loop, n=number of times.
	*/
	public final void play(int index,int loop)
	{
		if (muted)return;
		// The index must come from a successful load; -1 from a failed one throws here, outside
		// the try.
		if (players[index] == null) return;
		// MMAPI rejects a loop count of 0, and -1 loops forever.
		if (loop==0)loop=-1;
		/* be sure no sound is playing */
		try{
				stopPlayback();
			//stop it, just in case it's playing, retrigger
			try { players[index].stop(); } catch (Exception e) {}
			// Rewinding makes a replay start from the beginning.
			try { players[index].setMediaTime(0); } catch (Exception e) {}
			try { players[index].setLoopCount(loop);} catch(Exception e){}
			// This is set before start, so a failed start still leaves this index to be stopped
			// later.
			playingIndex = index;
			//play it
			players[index].start();

		} catch (Exception exception) {
		}
	}
	
	/**Stop any sound that is playing
	 * 
	 */
	public final void stop()
	{
		stopPlayback();
	}
	
	/*sets mute flag - if set, the current sound is also stopped (in case it's looping)*/
	private boolean muted;
	public final void setMuted(boolean b)
	{
		// Unmuting does not resume the stopped sound.
		if (b) stopPlayback();
		muted = b;
	}

}
