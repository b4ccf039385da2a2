/*
 * Passes Android's wallpaper lifecycle to a single WallpaperInterface object. The service builds
 * it in onCreate and frees it in onDestroy. Each engine Android asks for hands that same object
 * its creation, surface, visibility, offset, size and touch callbacks. The engine is an inner
 * class, so it reads the service's field, and engines alive at the same time all reach one
 * wallpaper. Each callback runs the platform's own handling first and then passes the call on,
 * except the two destroys, which tell the wallpaper first.
 */
package com.quadetia.live_wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quadetia.framework.live_wallpaper.WallpaperInterface;

/**
 * The wallpaper service that Android binds. It creates the video wallpaper and hands it every
 * service and engine callback.
 */
public class VideoWallpaperService extends WallpaperService
{
	/**
	 * Android runs onCreate before it binds the service and asks for engines, so engines find this
	 * set.
	 */
	private WallpaperInterface wallpaper;

	@Override
	public void onCreate()
	{
		super.onCreate();
		wallpaper = new VideoWallpaperInterfaceImpl();
		wallpaper.onCreate(getPackageName(), this);
	}

	@Override
	public void onDestroy()
	{
		wallpaper.onDestroy();
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine()
	{
		// Each request gets a fresh engine, but none holds wallpaper state of its own; all state
		// stays behind the shared field.
		return new VideoEngine();
	}

	private final class VideoEngine extends Engine
	{
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			wallpaper.onCreate_Engine(surfaceHolder);
		}

		@Override
		public void onDestroy()
		{
			wallpaper.onDestroy_Engine();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			wallpaper.onVisibilityChanged(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			wallpaper.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			wallpaper.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			wallpaper.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			wallpaper.onSurfaceDestroyed(holder);
		}

		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder)
		{
			super.onSurfaceRedrawNeeded(holder);
			wallpaper.onSurfaceRedrawNeeded(holder);
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
		{
			super.onDesiredSizeChanged(desiredWidth, desiredHeight);
			wallpaper.onDesiredSizeChanged(desiredWidth, desiredHeight);
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);
			wallpaper.onTouchEvent(event);
		}
	}
}
