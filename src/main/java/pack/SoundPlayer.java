/*
 * Holds one AudioClip per file name and defers playback: play only records a request, and
 * startPlayingAll later plays a single requested clip at the current volume. Requests do nothing
 * for null file entries or while sound is switched off.
 */
package pack;

import com.samsung.util.AudioClip;

import java.util.Timer;

public class SoundPlayer {
	private AudioClip[]
	              mAudioClips;

	private boolean mbActivate = true;

    private int mVolume = 3;

    boolean[] mbPlay;

    public SoundPlayer(String[] files,
    		Timer timer) {
        try {
            mAudioClips = new AudioClip[files.length];
            mbPlay      = new boolean [files.length];

	    	for (int i = 0; i < mAudioClips.length; i++) {
				mbPlay[i] = false;
	    		if (files[i] == null) {
		    		mAudioClips[i] = null;
	    		} else {
					// If any clip fails to construct, the loop stops, later slots stay null and
					// the constructor returns before System.gc.
					mAudioClips[i] = new AudioClip(1, files[i]);
	    		}
	    	}
		} catch(Exception e) {
		    e.printStackTrace();
		    return;
		}

		System.gc();
	}

	public void play(int index) {
		if (mAudioClips[index] == null) {
			return;
		}
		if (!mbActivate) {
			return;
		}

		if (mAudioClips.length == 0) {
			return;
		}

        mbPlay[index] = true;
	}

	public void setVolume(int volume) {
		mVolume = volume;
	}

	public void activateSound(boolean bOnOff) {
		mbActivate = bOnOff;
	}

// Clears all pending requests and plays only the one with the highest index
public void startPlayingAll() {
  boolean bPlayGot = false;
  int highest = -1;
  // With requests at 1 and 3, both flags are cleared and highest ends at 3, so only clip 3 plays.
  for (int i = 0;i < mAudioClips.length;i++) {
    if (mbPlay[i]) {
      bPlayGot = true;
      mbPlay[i] = false;
      highest = i;
    }
  }
  if (!bPlayGot) {
    return;
  }

  mAudioClips[highest].play(1 , mVolume);
}
}
