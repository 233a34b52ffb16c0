package com.lanvilin.songs.miido;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Per intent, fetches FROM_URI over HTTP, with ACCEPT_HEADER, into TO_PATH. Answers DOWNLOADING,
 * then PROGRESS while reading and DOWNLOADED at the end; ERROR with ERROR_MESSAGE for an HTTP or
 * I/O error or a content type in UNACCEPTABLE_MIME_TYPES; CANCELLED, with the part file deleted,
 * when stopped before it finished.
 */
public class FileDownloader extends CacheHelperService
{
    private static final String BROADCAST = "com.example.songs.miido.FileDownloader.broadcast.";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);
            reply(intent, new Intent(BROADCAST + "DOWNLOADING"));

            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                for (int count; !stopped && (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                    read += count;
                    reply(intent, new Intent(BROADCAST + "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (stopped)
            {
                file.delete();
                reply(intent, new Intent(BROADCAST + "CANCELLED"));
            }
            else
                reply(intent, new Intent(BROADCAST + "DOWNLOADED"));
        }
        catch (IOException e)
        {
            file.delete();
            reply(intent, new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
