package app.util;

import android.content.Context;
import android.util.Base64;

import app.server.ServerSession;
import download.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Simple connection factory for using basic authentication
 */

public class AuthConnectionFactory extends ConnectionFactory {
    public AuthConnectionFactory(Context ctx, int conn, int readTimeout) {
        super(ctx, conn, readTimeout);
    }

    @Override
    protected HttpURLConnection openConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.openConnection(url, extra);

        // Credentials are read from ServerSession on every connection, so a change applies from
        // the next request. The value is "Basic " plus Base64 of "username:password".
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(
                        (ServerSession.getInstance().getUsername() + ":" +
                                ServerSession.getInstance().getPassword()).getBytes(), Base64.DEFAULT)
        );

        return connection;
    }
}
