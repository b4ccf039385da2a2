/*
 * Plays a looping video as a live wallpaper on the engine's surface, with sound only when a marker
 * file sits in the wallpaper directory. onCreate sets up the screen-off receiver, the check
 * handler and, for voiced videos, call listening. onCreate_Engine starts a thread that copies the
 * manifest's video into private storage and then loads it. onVisibilityChanged loads the video
 * when shown, and destroyVideo releases it when hidden or when the screen turns off. The playing
 * flag and the mediaPlayer field are shared with the listeners, receiver, handler and copy thread,
 * and they stop a second player being built or one being released twice.
 */
package com.quadetia.live_wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ibimuyu.framework.cfg.FrameworkCfg;
import com.quadetia.common.util.FileUtil;
import com.quadetia.framework.live_wallpaper.WallpaperInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.xmlpull.v1.XmlPullParser;

public class VideoWallpaperInterfaceImpl implements WallpaperInterface
{
	private static final String TAG           = "VideoWallpaper";
	/**
	 * Set in onCreate and cleared at the end of onDestroy; the copy thread, the handler and the
	 * call listener read it.
	 */
	Context 					context;
	private MediaPlayer 		mediaPlayer;
	/**
	 * Path of the private copy once CopyMediaThread or getCopyVideoPath resolves it; while it is
	 * null, loadVideo tries to resolve it again.
	 */
	String 						videoPath;
	/**
	 * Set before the focus request is made, so it is true even when focus was not granted; pause
	 * and destroyVideo clear it.
	 */
	private boolean 			focusHeld;
	/**
	 * Whether other audio was playing when the last player was built; while it is true, the video
	 * stays muted and asks for no focus.
	 */
	boolean 					musicActive;
	private AudioManager 		audioManager;
	private TelephonyManager 	telephonyManager;
	private CallStateListener 	phoneListener;
	/**
	 * Written by CallStateListener; loadVideo starts a new player muted while it is true.
	 */
	boolean 					inCall = false;
	boolean 					visible = false;
	/**
	 * True from the start of a load until destroyVideo or a playback error; loadVideo returns
	 * early while it is set.
	 */
	boolean 					playing = false;
	boolean voiceEnabled;

	private static final String videoDirName = "video";
	/**
	 * Milliseconds between screen-on checks by ScreenCheckHandler.
	 */
	static long 				 checkDelayMillis = 3000;
	private BroadcastReceiver 	 screenReceiver = null;
	private SurfaceHolder surfaceHolder;
	private Handler handler;

	@Override
	public void onCreate(String name, WallpaperService wallpaperService)
	{
		Log.d(TAG, "onCreate");
		context = wallpaperService;
		// Call and audio listeners are built only for voiced videos.
		voiceEnabled = haveVideoVoice();
		if (voiceEnabled)
		{
			initListener();
		}
		
		if (screenReceiver == null)
		{
			screenReceiver = new ScreenOffReceiver(this);
			// screenReceiver is assigned before registering, so it stays non-null even if
			// registration throws.
			try
			{
				IntentFilter filter  = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
				context.registerReceiver(screenReceiver,filter);
			}
			catch (Throwable e)
			{
				Log.e(TAG, "Screen receiver Throwable:" + e.getMessage());
			}
		}
		handler = new ScreenCheckHandler(this, Looper.getMainLooper());
	}

	@Override
	public void onCreate_Engine(SurfaceHolder surfaceHolder)
	{
		Log.d(TAG, "onCreate_Engine");
		this.surfaceHolder = surfaceHolder;
		copyMediaFile();
	}

	@Override
	public void onDestroy_Engine()
	{
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// Pending checks are removed first, so no check runs after context is cleared below.
		if (handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		destroyVideo();
		if (audioManager != null)
		{
			audioManager = null;
		}
		if (telephonyManager != null)
		{
			// Listening with 0, which is LISTEN_NONE, unregisters the call listener.
			telephonyManager.listen(phoneListener, 0);
			telephonyManager = null;
		}
		if (screenReceiver != null)
		{
			try
			{
				// This can throw if registration had failed in onCreate; the exception is ignored.
				context.unregisterReceiver(screenReceiver);
			}
			catch (Exception e)
			{
			}
			screenReceiver = null;
		}
		context = null;
	}

	// Synchronized with destroyVideo, since the copy thread calls this too: one load at a time builds
	// one player.
	@Override
	public synchronized void onVisibilityChanged(boolean visibility)
	{
		Log.d(TAG, "onVisibilityChanged :"+visibility);
		// visible is stored first, so the copy thread can reapply it when its copy finishes.
		visible = visibility;
		if (visibility)
		{
			loadVideo(videoPath);
		}
		else
		{
			destroyVideo();
		}
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset)
	{
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public void onSurfaceRedrawNeeded(SurfaceHolder holder)
	{
	}

	@Override
	public void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
	{
	}

	@Override
	public void onTouchEvent(MotionEvent event)
	{
	}
	
	/**
	 * The null checks make repeated calls from onChangeWallpaper do nothing once the services
	 * exist.
	 */
	private void initListener()
	{
		if (audioManager == null && telephonyManager == null) 
		{
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneListener = new CallStateListener(this);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Sets both channels to one gain, where 0 mutes and 1 is full. It does nothing before a player
	 * exists, which is why the call listener also records inCall for the next load.
	 */
	final void setVolume(float volume)
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.setVolume(volume, volume);
		}
	}

	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);

	/**
	 * Rereads the voice marker for the current video and starts listeners if the video now has
	 * sound; it always returns false.
	 */
	@Override
	public boolean onChangeWallpaper()
	{
		if (videoPath != null)
		{
			voiceEnabled = haveVideoVoice();
			if (voiceEnabled)
			{
				initListener();
			}
		}
		return false;
	}

	private void copyMediaFile()
	{
		new CopyMediaThread(this).start();
	}
	
	/**
	 * Finds an existing private copy without copying. It hashes the source, and if
	 * files/video/<digest> exists, stores that path in videoPath and returns it. Otherwise it
	 * returns an empty string, which loadVideo treats as no video. A missing source hashes to
	 * err_file_null, so normally no copy matches.
	 */
	private String getCopyVideoPath()
	{
		String path = getVideoPath();
		if (path != null && !path.isEmpty())
		{
			File originVideo = new File(path);
			String videoName = getFileMD5Digest(originVideo);
			File destBasePath = new File(context.getFilesDir().getPath() + File.separator + videoDirName);
			String destPath = destBasePath.getPath();
			if (!destPath.endsWith("/"))
			{
				destPath += "/";
			}
			File dest = new File(destPath+videoName);
			if (destBasePath.exists() && dest.exists())
			{
				videoPath = destPath + videoName;
				return videoPath;
			}
		}
		return "";
	}
	/**
	 * Runs from onPrepared. Focus is requested only with sound on, audio services built, and no
	 * other music at load time.
	 */
	final void startMediaPlayer()
	{
		try
		{
			mediaPlayer.start();
			if (voiceEnabled
					&& audioManager != null
					&& !musicActive )
			{
				requestAudioFocus();
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG,"startMediaPlayer Throwable :"+e.getMessage());
		}
	}
	
	/**
	 * Called by destroyVideo before release; it drops audio focus if it was requested.
	 */
	private void pauseMediaPlayer()
	{
		try
		{
			mediaPlayer.pause();
			if (focusHeld && audioManager != null)
			{
				abandonAudioFocus();
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG,"pauseMediaPlayer Throwable :"+e.getMessage());
		}
	}

	/**
	 * Asks for lasting music-stream focus and returns whether it was granted.
	 */
	private boolean requestAudioFocus()
	{
		boolean res = false;
		if (focusListener != null)
		{
			Log.d(TAG, "requestAudioFocus");
			focusHeld  = true;
			res =AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
							focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		}
		return res;
	}

	private boolean abandonAudioFocus()
	{
		boolean res = false;
		if (focusListener != null)
		{
			Log.d(TAG, "abandonAudioFocus");
			focusHeld  = false;
			res= AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(focusListener);
		}
		return res;
	}

	/**
	 * Builds a fresh looping player on the engine surface and prepares it asynchronously; playback
	 * starts in MediaPreparedListener. The parameter shadows the field, so a path resolved here
	 * via getCopyVideoPath also updates the field.
	 */
	private void loadVideo(String videoPath)
	{
		if(playing)
		{
			Log.d(TAG, "loadVideo,is playing ,return");
			return;
		}
		Log.d(TAG, "loadVideo,voice="+voiceEnabled);
		if (videoPath==null)
		{
			videoPath = getCopyVideoPath();
			Log.d(TAG, "loadVideo ,path is null,try to get again.");
			if ( videoPath==null || videoPath.isEmpty())
			{
				Log.d(TAG, "loadVideo path = null , return");
				return;
			}
		}
		// Set before any player work, so a concurrent load returns early; setup errors reset it.
		playing = true;
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (surfaceHolder != null)
		{
			try
			{
				if (audioManager != null)
				{
					// Sampled before building the player, so audio already playing keeps this
					// video muted.
					musicActive = audioManager.isMusicActive();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setSurface(surfaceHolder.getSurface());
				mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this));
				mediaPlayer.setOnErrorListener(new MediaErrorListener(this));
				mediaPlayer.reset();
				mediaPlayer.setDataSource(videoPath);
				mediaPlayer.setLooping(true);
				// Voice on, no music and no call gives volume 1; if any one of these fails, the
				// volume is 0.
				if (voiceEnabled
						&& !musicActive
						&& !inCall )
				{
					this.setVolume(1);
				}
				else
				{
					this.setVolume(0);
				}
				mediaPlayer.prepareAsync();
				// Each load restarts polling, with the first screen check checkDelayMillis (3000
				// ms) later.
				if (handler!=null)
				{
					handler.removeCallbacksAndMessages(null);
					handler.sendEmptyMessageDelayed(0, checkDelayMillis);//延时检验是否销毁video
				}
			}
			catch (Throwable e)
			{
				Log.e(TAG, "loadVideo Exception :"+e.getMessage());
				playing = false;
			}
		}
	}

	//只有屏幕熄屏才可销毁video
	final boolean isScreenOn(Context context)
	{
		// Returns false if the power service lookup throws, which makes ScreenCheckHandler destroy
		// the video.
		boolean isScreenOn = false;
		try
		{
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			isScreenOn = powerManager.isScreenOn();
		}
		catch (Throwable e)
		{
			Log.e(TAG,"isScreenOn Throwable:"+e.getMessage());
		}
		return isScreenOn;
	}
	
	//屏幕变黑时，关闭video占用的surfaceview的mediaplayer
	final synchronized void destroyVideo()
	{
		// This may be called by the screen receiver, the check handler and visibility changes;
		// only the first call after a load, or while a failed load still holds a player, does any
		// work.
		if (!playing && mediaPlayer == null)
		{
			Log.d(TAG, "video destroyed,return");
			return;
		}
		
		// Cleared first, so the next visible load is allowed even if release fails.
		playing = false;

		if (handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		Log.d(TAG, "destroyVideo");
		try
		{
			if (mediaPlayer != null)
			{
				// Pause also drops focus; the surface is detached before release.
				pauseMediaPlayer();
				mediaPlayer.seekTo(0);
				mediaPlayer.setSurface(null);
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "destroy video excepiton:"+e.getMessage());
			// Cleared even on failure, so the next load builds a new player.
			mediaPlayer = null;
		}
		
		try
		{
			// Covers a pause that threw before abandoning focus; if pauseMediaPlayer already
			// released focus, focusHeld is false here.
			if (focusHeld && audioManager != null)
			{
		    	focusHeld  = false;
				audioManager.abandonAudioFocus(focusListener);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "abandonAudioFocus excepiton:"+e.getMessage());
		}
	}
	
	/**
	 * Reads manifest.xml in the framework's wallpaper directory and returns that directory plus
	 * the src attribute of the first VideoWallpaper tag; for src "clip.mp4" that is folder +
	 * "clip.mp4". Returns null when the manifest is absent, has no such tag, or fails to parse.
	 */
	final String getVideoPath() 
	{
		String path = null;
		String folder = FrameworkCfg.getDirGetter().
						getDir(context, "wallpaper").
						getAbsolutePath()+"/";
		InputStream is = null; 
		try 
		{
			XmlPullParser xmlParser = Xml.newPullParser(); 
			is = FileUtil.openInputStream(folder+"manifest.xml");
			if (is==null)
			{
				return path;
			}
			xmlParser.setInput(is, "utf-8"); 
			int evtType = xmlParser.getEventType(); 
			while(evtType != XmlPullParser.END_DOCUMENT) 
			{ 
				switch(evtType) 
				{ 
					case XmlPullParser.START_TAG:
						String tag = xmlParser.getName(); 
						if(tag.equals("VideoWallpaper")) 
						{ 
							String src = xmlParser.getAttributeValue(null, "src");
							path = folder+src;
							// The finally block still closes the stream on this early return.
							return path; 
						} 
						break; 
				} 
				evtType = xmlParser.next(); 
			} 
		} 
		catch (Throwable e) 
		{ 
			Log.e(TAG, "getVideoPath Throwable :" + e.getMessage());
		}
		finally
		{
			if (is!=null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					Log.e(TAG, "getVideoPath Exception :"+e.getMessage());
				}
			}
		}
		return path; 
	}

	/**
	 * Sound is on exactly when a file named video_have_voice exists in the wallpaper directory;
	 * its contents are never read.
	 */
	private boolean haveVideoVoice()
	{
		String wallpaperPath = FrameworkCfg.getDirGetter().
				getDir(context, "wallpaper").getAbsolutePath();
		if (!wallpaperPath.endsWith("/"))
		{
			wallpaperPath += "/";
		}
		String filePath = wallpaperPath + "video_have_voice";
		File fv = new File(filePath);
		return fv.exists();
	}
	
	/**
	 * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex digits.
	 * BigInteger drops leading zeros, so a digest starting with byte 0x0a prints 31 digits
	 * beginning "a", and padding restores "0a". A missing or non-regular file gives
	 * "err_file_null", and a read error gives "err_" plus the message.
	 */
	static String getFileMD5Digest(File file)
	{
		if (null == file || !file.exists() || !file.isFile())
		{
			return "err_file_null";
		}
		FileInputStream in = null;
		String result = "";
		try
		{
			in = new FileInputStream(file);
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[1024];
			int byteCount;
			while ((byteCount = in.read(bytes, 0, 1024)) != -1)
			{
				digester.update(bytes, 0, byteCount);
			}
			in.close();
			result = new BigInteger(1 , digester.digest()).toString(16);
			if (result.length()<32)
			{
				StringBuilder sb = new StringBuilder(result);
				while (sb.length()<32)
				{
					sb.insert(0,'0');
				}
				result = sb.toString();
			}
			return result;
		}
		catch (Throwable e)
		{
			result = "err_"+e.getMessage();
		}
		finally 
		{
			 try
			 {
				 if (in != null)
				{
					in.close();
				 }
			 }
			 catch (Throwable  e)
			 {
			 }
		}
		return result;
	}
}
