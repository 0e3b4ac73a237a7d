/*
 * Static file helpers used by the activity: locating the app's external files directory, reading a
 * whole file as UTF-8 text, listing files under a directory and deleting a directory tree. Errors
 * are printed and turned into a null result or no action instead of being thrown.
 */
package cz.cybenex.reader.android.online;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileSystem
{
    public static String getStoragePath(Context context)
    {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static String readToString(String filename)
    {
        try {
            FileInputStream is = new FileInputStream(filename);
            // The buffer is sized from available(), and the method returns null if opening or
            // reading throws.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Appends to the caller's list and returns that same list. With recursive set, directories are
     * descended into and only files are added; without it, immediate subdirectories are added as
     * entries. Returns null when the directory does not exist.
     */
    public static List<File> getFilesList(List<File> list, String directory, boolean recursive)
    {
        Log.d("tmp", "getFilesList " + directory);

        File file = new File(directory);

        if( !file.exists() )
        {
            return null;
        }

        File[] files = file.listFiles();

        for( File item : files )
        {
            if( item.isDirectory() )
            {
                if( recursive )
                {
                    getFilesList(list, item.getAbsolutePath(), recursive);
                }
                else
                {
                    list.add(item);
                }
            }
            else
            {
                list.add(item);
            }
        }

        return list;
    }

    public static void deleteRecursive(String pathStr)
    {
        try
        {
            FileUtils.deleteDirectory(new File(pathStr));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
