/*
 * Polls the screen state while a video plays. loadVideo posts the first message, and each check
 * re-posts itself after checkDelayMillis while the screen is on. Once the screen is off, it
 * destroys the video; destroyVideo removes pending checks.
 */
package com.quadetia.live_wallpaper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ScreenCheckHandler extends Handler
{
	private VideoWallpaperInterfaceImpl owner;
	ScreenCheckHandler(VideoWallpaperInterfaceImpl owner, Looper looper)
	{
		super(looper);
		this.owner  = owner;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		Log.d("VideoWallpaper", "mCheckScreenOffHandler,check");
		boolean isScreenOn = owner.isScreenOn(owner.context);
		if (isScreenOn)
		{
			sendEmptyMessageDelayed(0, VideoWallpaperInterfaceImpl.checkDelayMillis);
		}
		else
		{
			Log.d("VideoWallpaper", "destroyVideo by mCheckScreenOffHandler");
			owner.destroyVideo();
		}
	}
}
