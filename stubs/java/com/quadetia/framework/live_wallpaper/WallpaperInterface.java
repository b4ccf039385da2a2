/*
 * Stand-in for the host framework's plug-in contract: the calls that a wallpaper service hands on
 * to the wallpaper it loads.
 */
package com.quadetia.framework.live_wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public interface WallpaperInterface
{
	void onCreate(String name, WallpaperService wallpaperService);

	void onCreate_Engine(SurfaceHolder surfaceHolder);

	void onDestroy_Engine();

	void onDestroy();

	void onVisibilityChanged(boolean visibility);

	void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset);

	void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height);

	void onSurfaceCreated(SurfaceHolder holder);

	void onSurfaceDestroyed(SurfaceHolder holder);

	void onSurfaceRedrawNeeded(SurfaceHolder holder);

	void onDesiredSizeChanged(int desiredWidth, int desiredHeight);

	void onTouchEvent(MotionEvent event);

	boolean onChangeWallpaper();
}
