/*
 * Extends the image downloader so that every HTTP connection it creates carries a Basic
 * Authorization header. The header is built from the ServerSession username and password, which
 * are read again for each connection.
 */
package app.util;

import android.content.Context;
import android.util.Base64;

import app.server.ServerSession;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Simple connection factory for using basic authentication
 */

public class AuthConnectionFactory extends BaseImageDownloader {
    public AuthConnectionFactory(Context ctx, int conn, int readTimeout) {
        super(ctx, conn, readTimeout);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);

        // The value is "Basic " followed by base64 of "username:password"; NO_WRAP keeps the
        // encoding free of line breaks, as a header value requires.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(
                        (ServerSession.getInstance().getUsername() + ":" +
                                ServerSession.getInstance().getPassword()).getBytes(), Base64.NO_WRAP)
        );

        return connection;
    }
}
