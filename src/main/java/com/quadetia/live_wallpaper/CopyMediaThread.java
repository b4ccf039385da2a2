/*
 * Copies the video named by the wallpaper manifest into the app's files/video folder on a
 * background thread, naming the copy by its MD5 hex digest. It then points the owner's videoPath
 * at the copy and reapplies the current visibility, so playback starts from the copy. A copy with
 * the same digest is reused, and any other content in the folder is deleted first, so the folder
 * holds one video at a time. Errors are only logged.
 */
package com.quadetia.live_wallpaper;

import android.util.Log;

import com.quadetia.common.util.FileUtil;

import java.io.File;

final class CopyMediaThread extends Thread
{
	private VideoWallpaperInterfaceImpl owner;
	
	CopyMediaThread(VideoWallpaperInterfaceImpl owner)
	{
		this.owner  = owner;
	}

	@Override
	public final void run()
	{
		long start = System.currentTimeMillis();
		String path = owner.getVideoPath();
		if (path == null || path.isEmpty())
		{
			return;
		}
			
		File originFile = new File(path);
		if (!originFile.exists())
		{
			return;
		}
		
		String fileName = "";
		try
		{
			fileName = VideoWallpaperInterfaceImpl.getFileMD5Digest(originFile);
			File destBasePath = new File(owner.context.getFilesDir().getPath() + File.separator + "video");
			String destPath = destBasePath.getPath();
			if (!destPath.endsWith("/"))
			{
				destPath += "/";
			}
			File dest = new File(destPath+fileName);
			if (destBasePath.exists())
			{
				if (dest.exists())
				{
					owner.videoPath = destPath + fileName;
					Log.d("VideoWallpaper", "same video,return.");
					owner.onVisibilityChanged(owner.visible);
					return;
				}
				else
				{
					//different video, delete old,copy new
					FileUtil.deleteFile(destBasePath);
				}
			}
			if(FileUtil.copyFile(originFile, destBasePath, fileName,true,false))
			{
				owner.videoPath = destPath+fileName;
				// Rereads the voice marker now that videoPath is set.
				owner.onChangeWallpaper();
				owner.onVisibilityChanged(owner.visible);
				long end = System.currentTimeMillis();
				Log.d("VideoWallpaper", "copyMediaFile usetime= "+(end-start));
			}
		}
		catch (Throwable e)
		{
			Log.e("VideoWallpaper", "copyMediaFile Throwable :"+e.getMessage());
		}
	}
}
