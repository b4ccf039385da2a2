/*
 * Releases the video player when the system broadcasts screen-off; the owner's onCreate registers
 * it with high priority, and any other action is only logged.
 */
package com.quadetia.live_wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenOffReceiver extends BroadcastReceiver
{
	private VideoWallpaperInterfaceImpl owner;
	ScreenOffReceiver(VideoWallpaperInterfaceImpl owner)
	{
		super();
		this.owner  = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Log.d("VideoWallpaper", "mScreenReceiver="+intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			owner.destroyVideo();
		}
	}
}
