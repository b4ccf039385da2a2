/*
 * Stand-in for the host framework's file helpers: opening, deleting and copying files.
 */
package com.quadetia.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil
{
	/** Returns null when the file can't be opened. */
	public static InputStream openInputStream(String path)
	{
		try
		{
			return new FileInputStream(path);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteFile(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Copies src to destDir/name and returns whether it stands there. createDir makes a missing
	 * destDir; replace overwrites an existing file, which otherwise fails the copy.
	 */
	public static boolean copyFile(File src, File destDir, String name, boolean createDir, boolean replace)
	{
		if (createDir)
		{
			destDir.mkdirs();
		}
		CopyOption[] options = replace ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
		// The copy gets its name only when whole, so nobody finds a part of it.
		File part = new File(destDir, name + ".part");
		try
		{
			Files.copy(src.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), new File(destDir, name).toPath(), options);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
