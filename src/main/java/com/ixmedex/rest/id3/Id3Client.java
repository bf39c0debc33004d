package com.ixmedex.rest.id3;

import com.google.gson.Gson;
import com.ixmedex.update.UpdateUrls;
import com.ixmedex.utils.NetUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Client of the ID3 service under the update server's base URL: JSON over HTTP. A service that
 * cannot be reached counts as one that knows nothing.
 */
public class Id3Client {

    private static final Logger LOG = Logger.getLogger(Id3Client.class.getName());

    private final String clientId;

    private final Gson gson = new Gson();

    public Id3Client(String clientId) {
        this.clientId = clientId == null ? "" : clientId;
    }

    /**
     * The tags stored for a page URL, or null when none are stored.
     */
    public Id3Data lookup(String url) {
        final DefaultHttpClient client = NetUtils.getHttpClient();
        try {
            final HttpResponse response = client.execute(new HttpGet(UpdateUrls.randomUrl() + "id3/lookup?client="
                            + URLEncoder.encode(clientId, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8")));
            final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            return response.getStatusLine().getStatusCode() == 200 ? gson.fromJson(body, Id3Data.class) : null;
        } catch (Exception e) {
            LOG.error("ID3 lookup failed: " + e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends tags of a page URL to the service.
     */
    public void submit(Id3Data data) {
        final DefaultHttpClient client = NetUtils.getHttpClient();
        try {
            final HttpPost post = new HttpPost(UpdateUrls.randomUrl() + "id3/submit?client=" + URLEncoder.encode(clientId, "UTF-8"));
            post.setEntity(new StringEntity(gson.toJson(data), ContentType.APPLICATION_JSON));
            EntityUtils.consume(client.execute(post).getEntity());
        } catch (Exception e) {
            LOG.error("ID3 submit failed: " + e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
