/*
 * Starts playback once the asynchronous prepare begun in loadVideo finishes, going through the
 * owner so that audio focus can be requested.
 */
package com.quadetia.live_wallpaper;

import android.media.MediaPlayer;
import android.util.Log;

final class MediaPreparedListener implements MediaPlayer.OnPreparedListener
{
	private VideoWallpaperInterfaceImpl owner;
	MediaPreparedListener(VideoWallpaperInterfaceImpl owner)
	{
		this.owner  = owner;
	}

	@Override
	public final void onPrepared(MediaPlayer mp)
	{
		Log.d("VideoWallpaper", "loadVideo onPrepared");
		owner.startMediaPlayer();
	}
}
