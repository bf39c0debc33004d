package plugins.services;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.plugins.Responsibility;
import com.ixmedex.plugins.ServicePlugin;
import com.ixmedex.utils.NetUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in service plug-in (the real ones come from the maker's update server): takes the pages
 * of this machine's web servers. A page's title is its &lt;title&gt;, its media is the first link
 * to a media file or an rtmp:// stream; a page without media lists its links to other pages of
 * its host.
 */
@Responsibility(name = "Local media", host = { "localhost", "127.0.0.1" })
public class LocalMedia extends ServicePlugin {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LINK = Pattern.compile("(?:href|src)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEDIA = Pattern.compile("\\.(mp3|wav|ogg|m4a|mp4|flv)$", Pattern.CASE_INSENSITIVE);

    @Override
    public DownloadDescriptor getDownloadDescriptor(String url) {
        final String page = urlToString(url);
        if (page == null) {
            return null;
        }
        for (String link : links(url, page)) {
            final boolean rtmp = link.startsWith("rtmp://");
            if (rtmp || MEDIA.matcher(URI.create(link).getPath()).find()) {
                final DownloadDescriptor descriptor = new DownloadDescriptor();
                final Matcher title = TITLE.matcher(page);
                descriptor.setTitle(title.find() ? title.group(1).trim() : link.substring(link.lastIndexOf('/') + 1));
                descriptor.setUrl(link);
                descriptor.setOriginUrl(url);
                if (rtmp) {
                    descriptor.setParam("rtmp", "true");
                    // plain RTMP (librtmp protocol 0), where the download otherwise asks for RTMPTE
                    descriptor.setParam("rtmpProtocol", "0");
                }
                descriptor.setParam(DownloadDescriptor.CLEAN_URL, url);
                descriptor.setPlugin(this);
                return descriptor;
            }
        }
        return null;
    }

    @Override
    public List<DownloadDescriptor> getGrabbedLinks(String url) {
        final String page = urlToString(url);
        if (page == null) {
            return null;
        }
        final List<DownloadDescriptor> found = new ArrayList<DownloadDescriptor>();
        for (String link : links(url, page)) {
            if (link.startsWith("http") && !link.equals(url) && NetUtils.getHost(link).equals(NetUtils.getHost(url))
                            && !MEDIA.matcher(URI.create(link).getPath()).find()) {
                final DownloadDescriptor descriptor = new DownloadDescriptor();
                descriptor.setOriginUrl(link);
                descriptor.setPlugin(this);
                found.add(descriptor);
            }
        }
        return found.isEmpty() ? null : found;
    }

    /** The page's links made absolute, in page order, each once. */
    private static Set<String> links(String url, String page) {
        final Set<String> links = new LinkedHashSet<String>();
        final Matcher m = LINK.matcher(page);
        while (m.find()) {
            try {
                links.add(URI.create(url).resolve(m.group(1).trim()).toString());
            } catch (IllegalArgumentException e) {
                // not a link to follow
            }
        }
        return links;
    }
}
