/*
 * Resets the player on a playback error and clears the owner's playing flag so a later load is not
 * skipped; returning true marks the error handled.
 */
package com.quadetia.live_wallpaper;

import android.media.MediaPlayer;
import android.util.Log;

final class MediaErrorListener implements MediaPlayer.OnErrorListener
{
	private VideoWallpaperInterfaceImpl owner;
	MediaErrorListener(VideoWallpaperInterfaceImpl owner)
	{
		this.owner  = owner;
	}
	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.d("VideoWallpaper", "loadVideo onError what ="+what);
		mediaPlayer.reset();
		owner.playing = false;
		return true;
	}
}
