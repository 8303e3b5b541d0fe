/*
 * Reads and writes files in a "cache" folder under the application's local path, with each file
 * named by the caller. The readers return null, or false, when the file is absent or an exception
 * is raised; they print the stack trace and never throw. Both writers return true only after the
 * whole write has finished.
 */
package com.ralrorio.baseproject.app.content;

import android.net.Uri;

import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheManager
{
	public static boolean fileExists(String md5)
	{
		File f = new File(CustomApplication.instance.localPath+"/cache/"+md5);
		return f.exists();
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream getStream(String fileName)
	{
		try
		{
			File f = new File(CustomApplication.instance.localPath+"/cache/"+fileName);
			if(f.exists())
				return new FileInputStream(f);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	public static Uri getAsUri(String fileName)
	{
		try
		{
			File f = new File(CustomApplication.instance.localPath+"/cache/"+fileName);
			if(f.exists())
				return Uri.fromFile(f);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The bytes are decoded with the platform default charset, because no charset is passed to new
	 * String.
	 */
	public static String getAsString(String fileName)
	{
		try
		{
			File f = new File(CustomApplication.instance.localPath+"/cache/"+fileName);
			if(f.exists())
			{
				byte[] b = Util.readFile(new FileInputStream(f));
				return new String(b);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. Any existing file is truncated by
	 * FileOutputStream. The output is closed in the finally block, but the input stream is closed
	 * only after a successful copy.
	 */
	public static boolean add(InputStream is, String name)
	{
		try
		{
			File f = new File(CustomApplication.instance.localPath+"/cache/"+name);
			OutputStream out= new FileOutputStream(f);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			}
			finally
			{
				out.close();
			}
			is.close();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes any existing file first, then writes content.getBytes() in the default charset.
	 */
	public static boolean add(String content, String name)
	{
		try
		{
			File f = new File(CustomApplication.instance.localPath+"/cache/"+name);
			if(f.exists())
				f.delete();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
			dos.write(content.getBytes());
			dos.flush();
			dos.close();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
