/*
 * Static helpers for the page bridge: connectivity state, the default locale's language code, an
 * MD5 hex pass, and escaping of text placed in a single-quoted JavaScript string inside a
 * javascript: URL.
 */
package cz.cybenex.reader.android.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.Locale;

public class Utils
{
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A null active network counts as offline, as does a network that exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The pass sent to the page: lowercase hex MD5 of the UTF-8 bytes of magic.
     */
    public static String getPass(String magic)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(magic.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a negative Byte as unsigned, so -1 gives "ff"; the 16 digest
                // bytes yield 32 lowercase hex digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Escapes data for the single-quoted string of a javascript: URL; '%' survives the URL's decoding.
     */
    public static String escapeData(String data)
    {
        if (data == null) {
            return "";
        }

        // Backslashes are replaced first, so the backslashes added by later replacements are not
        // doubled. For example, it's 100% becomes it\'s 100%25.
        return data.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("%", "%25");
    }
}
