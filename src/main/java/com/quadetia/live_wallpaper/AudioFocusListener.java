/*
 * Turns each audio focus change the system reports into a volume call on the wallpaper that owns
 * this listener: 0 for every kind of loss, 1 for a gain.
 */
package com.quadetia.live_wallpaper;

import android.media.AudioManager;
import android.util.Log;

/**
 * Mutes while another app holds audio focus, in any of its kinds of loss, and restores full volume
 * when focus comes back.
 */
final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	private VideoWallpaperInterfaceImpl owner;
	AudioFocusListener(VideoWallpaperInterfaceImpl owner)
	{
		this.owner  = owner;
	}
	@Override
	public final void onAudioFocusChange(int focusChange)
	{
		Log.d("VideoWallpaper", "onAudioFocusChange="+focusChange);
		// Any code without a case here leaves the volume as it is.
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				owner.setVolume(0);
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				owner.setVolume(1);
		}
	}
}
