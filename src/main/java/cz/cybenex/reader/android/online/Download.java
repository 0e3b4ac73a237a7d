/*
 * Downloads a queue of URLs to local files on a background thread and reports one overall outcome.
 * Callers add source and destination pairs, optionally with a timestamp, then call execute().
 * doInBackground walks the queue in insertion order. For each entry it creates the parent folders,
 * copies the stream to disk, sets the modification time when a timestamp was given, and deletes a
 * partly written file on error. onPostExecute then tells the listener, on the UI thread, whether
 * every entry succeeded.
 */
package cz.cybenex.reader.android.online;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class Download extends AsyncTask<Void, Integer, Integer> {
    public static final String TAG = "Download";

    /**
     * Each entry is {url, destination path} or {url, destination path, timestamp}, and the array
     * length decides whether a timestamp is applied.
     */
    protected ArrayList<String[]> mQueue = new ArrayList<String[]>();

    public void add(String source, String folder)
    {
        mQueue.add(new String[]{source, folder});
    }

    public void add(String source, String folder, String ts)
    {
        mQueue.add(new String[]{source, folder, ts});
    }

    public interface DownloadFinished
    {
        void onFinished(boolean success);
    }

    private final DownloadFinished mListener;

    public Download(DownloadFinished listener)
    {
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... nothing)
    {
        InputStream input;
        OutputStream output;
        // Starts at 1 and drops to 0 on any failure, while later entries are still attempted, so
        // one failed file out of three still yields 0 and an empty queue yields 1.
        int result = 1;

        for (String[] element : mQueue) {
            input = null;
            output = null;

            try {
                Log.d(TAG, "Downloading" + element[0] + " to " + element[1]);

                URL url = new URL(element[0]);
                url.openConnection();

                new File(element[1]).getParentFile().mkdirs();

                input = new BufferedInputStream(url.openStream(), 8192);

                output = new FileOutputStream(element[1]);

                byte data[] = new byte[1024];

                int count;

                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);

                output.flush();

                output.close();
                input.close();

                Log.d(TAG, "Succesfully downloaded " + element[0]);

                // The timestamp must match yyyy-MM-dd HH:mm:ss and is read in the device's default
                // time zone; a parse failure is only printed and the download still counts as
                // successful.
                if (element.length == 3) {
                    Log.d(TAG, "Setting timestamp " + element[2] + " for " + element[1]);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        new File(element[1]).setLastModified(sdf.parse(element[2]).getTime());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG, "Failed downloading.");
                ex.printStackTrace();
                IOUtils.closeQuietly(input);
                // an incomplete file is not kept
                if (output != null) {
                    IOUtils.closeQuietly(output);
                    new File(element[1]).delete();
                }
                result = 0;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (mListener != null) {
            mListener.onFinished(result == 1);
        }
    }
}
