package com.ixmedex.utils;

import com.ixmedex.config.Configuration;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers that follow the proxy settings.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * A new client; with "network.proxy.enabled" it goes through the configured proxy and its
     * credentials.
     */
    @SuppressWarnings("deprecation")
    public static DefaultHttpClient getHttpClient() {
        final DefaultHttpClient client = new DefaultHttpClient();
        final Configuration config = Configuration.getInstance();
        if (config.getBoolean("network.proxy.enabled")) {
            final HttpHost proxy = new HttpHost(config.getString("network.proxy.hostname"),
                            config.getInt("network.proxy.port", 8080));
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            final String user = config.getString("network.proxy.cred.username", "");
            if (!user.isEmpty()) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()),
                                new UsernamePasswordCredentials(user, config.getString("network.proxy.cred.password", "")));
            }
        }
        return client;
    }

    /**
     * The host of a URL in lower case, or "" when it has none.
     */
    public static String getHost(final String url) {
        try {
            final String host = new URI(url.trim()).getHost();
            return host == null ? "" : host.toLowerCase();
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * The body of a URL as text.
     *
     * @throws IOException when the URL cannot be read
     */
    public static String readUrl(final String url) throws IOException {
        final DefaultHttpClient client = getHttpClient();
        try {
            return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity(), "UTF-8");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
