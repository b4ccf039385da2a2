package com.quadetia.live_wallpaper;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Mutes while ringing or in a call and, when idle, restores the volume that loadVideo gives outside
 * a call. inCall also sets the starting volume of the next loaded video.
 */
final class CallStateListener extends PhoneStateListener
{
	private VideoWallpaperInterfaceImpl owner;
	CallStateListener(VideoWallpaperInterfaceImpl owner)
	{
		// Calls arrive on the main thread, since the copy thread that may create this has no looper.
		super(owner.context.getMainExecutor());
		this.owner  = owner;
	}
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		switch (state)
		{
			// 通话状态为正在接听
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				owner.setVolume(0);
				owner.inCall = true;
				break;
			// 通话状态为空闲，主要指通话结束
			case TelephonyManager.CALL_STATE_IDLE:
				owner.setVolume(owner.voiceEnabled && !owner.musicActive ? 1 : 0);
				owner.inCall = false;
		}
	}
}
