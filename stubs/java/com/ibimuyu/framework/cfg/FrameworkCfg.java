/*
 * Stand-in for the host framework's settings: its folders are the app's private folders of the
 * same name.
 */
package com.ibimuyu.framework.cfg;

import android.content.Context;

import java.io.File;

public final class FrameworkCfg
{
	private static final DirGetter dirGetter = new DirGetter();

	public static DirGetter getDirGetter()
	{
		return dirGetter;
	}

	public static class DirGetter
	{
		public File getDir(Context context, String name)
		{
			return context.getDir(name, Context.MODE_PRIVATE);
		}
	}
}
