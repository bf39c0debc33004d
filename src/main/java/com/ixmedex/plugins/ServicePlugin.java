/*
 * Base class for service plugins. It reads the Responsibility annotation from the concrete
 * subclass and uses it for URL matching, the host list, the icon, the name and equality.
 * Subclasses turn URLs into DownloadDescriptors or grab links from content, fetching pages through
 * urlToString. Each instance registers as a configuration listener so its HTTP client is rebuilt
 * when the proxy setting changes.
 */
package com.ixmedex.plugins;

import com.ixmedex.config.Configuration;
import com.ixmedex.config.Configuration.ConfigurationChangeListener;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.NetUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class ServicePlugin implements ConfigurationChangeListener {

	private static final Logger logger = Logger.getLogger(ServicePlugin.class.getName());
	
	protected HttpClient client = NetUtils.getHttpClient();
	
	private boolean preferHighQuality;

	/**
	 * Read from the runtime class, so each subclass must carry the annotation itself; a
	 * "NULL_RESP" value marks a member left at its default.
	 */
	private final Responsibility responsibility = getClass().getAnnotation(Responsibility.class);
	
	private Pattern pattern;
	
	public ServicePlugin() {
		if (responsibility == null) {
			throw new NoResponsibilityException("Missing responsibility description.");
		}
		Configuration.getInstance().addConfigurationChangeListener(this);
	}
	
	public abstract DownloadDescriptor getDownloadDescriptor(final String url);
	
	public abstract List<DownloadDescriptor> getGrabbedLinks(String content);

	protected synchronized String urlToString(String url) {
		return urlToString(url, "UTF-8");
	}

	/**
	 * Synchronized, so one plugin instance sends one request at a time over its client. A null
	 * charset leaves decoding to EntityUtils, and any protocol or I/O failure is logged and
	 * returns null.
	 */
	protected synchronized String urlToString(String url, String charset) {
		try {
			HttpGet hg = new HttpGet(url);
			HttpResponse response = client.execute(hg);
			HttpEntity entity = response.getEntity();
			String content = charset == null ? EntityUtils.toString(entity)
					: EntityUtils.toString(entity, charset);
			// Aborting after the body is read releases the request's connection.
			hg.abort();
			return content;
		} catch (ClientProtocolException e) {
			logger.error("Reading url (" + url + ") to string failed:", e);
		} catch (IOException e) {
			logger.error("Reading url (" + url + ") to string failed:", e);
		}
		return null;
	}
	
	/**
	 * Configuration listener method. Do not call directly!
	 */
	@Override
	public void propertyChanged(String key, Object value) {
		// Only the proxy switch triggers a new client; other keys are ignored.
		if ("network.proxy.enabled".equals(key)) {
			client = NetUtils.getHttpClient();
		}
	}
	
	public boolean isResponsible(String url) {
		if (responsibility == null) {
			return false;
		}		
		boolean isResponsible = false;
		
		// The pattern is compiled once, case-insensitively, and matched with find, so it may hit
		// anywhere in the URL.
		if (!responsibility.pattern().equals("NULL_RESP")) {
			if (pattern == null) {
				pattern = Pattern.compile(responsibility.pattern(), Pattern.CASE_INSENSITIVE);
			}
			isResponsible = pattern.matcher(url).find();
		}
		
		// The default host is the one-element array {"NULL_RESP"}, hence the array comparison. An
		// entry matches if it equals the URL's host ignoring case or occurs inside it, so a bare
		// domain also matches its www form.
		if (!isResponsible && !Arrays.equals(responsibility.host(), new String[] {"NULL_RESP"})) {
			String host = NetUtils.getHost(url).toLowerCase();
			for (String h : responsibility.host()) {
				if (h.equalsIgnoreCase(host) || host.contains(h.toLowerCase())) {	
					return true;
				} 
			}
		}
		
		return isResponsible;
	}
	
	public String[] getHosts() {
		// Null when no host list was given in the annotation.
		if (responsibility == null || Arrays.equals(responsibility.host(), new String[] {"NULL_RESP"})) {
			return null;
		} else {
			return responsibility.host();
		}
	}
	
	public ImageIcon getIcon() {
		if (responsibility.icon().equals("NULL_RESP")) {
			return null;
		}
		return IconLoader.getIcon("plugins/services/" + "/icons/" + responsibility.icon());
	}
	
	public String getServiceName() {
		if (responsibility == null) {
			return null;
		} else {
			return responsibility.name();
		}
	}
	
	public boolean isPreferHighQuality() {
		return preferHighQuality;
	}

	public void setPreferHighQuality(boolean hq) {
		preferHighQuality = hq;
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getServiceName() == null) ? 0 : getServiceName().hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ServicePlugin)) {
			return false;
		}
		ServicePlugin other = (ServicePlugin) obj;
		if (getServiceName() == null) {
			if (other.getServiceName() != null) {
				return false;
			}
		} else if (!getServiceName().equals(other.getServiceName())) {
			return false;
		}
		return true;
	}
	
}
