package com.ixmedex.download;

import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.plugins.ServicePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties describing particular download.
 */
public class DownloadDescriptor {

    /**
     * Common param constants.
     */
    public static final String CLEAN_URL = "cleanUrl";

    /**
     * Origin URL.
     */
    private String originUrl;

    /**
     * Target URL.
     */
    private String url;

    /**
     * Target title.
     */
    private String title;

    /**
     * Optional parameters.
     */
    private final Map<String, String> params = new HashMap<String,String>();

    /**
     * Tag list.
     */
    private Map<TagType, String> tags = new HashMap<TagType, String>();

    /**
     * Tags state.
     */
    private TagState tagState = TagState.UNDEFINED;

    /**
     * Media/service plugin handling this download.
     */
    private ServicePlugin plugin;

    /**
     * Gets url.
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the url.
     *
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets plugin.
     *
     * @return the plugin
     */
    public ServicePlugin getPlugin() {
        return plugin;
    }

    /**
     * Sets the plugin.
     *
     * @param plugin
     *            the plugin to set
     */
    public void setPlugin(ServicePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets originUrl.
     *
     * @return the originUrl
     */
    public String getOriginUrl() {
        return originUrl;
    }

    /**
     * Sets the originUrl.
     *
     * @param originUrl
     *            the originUrl to set
     */
    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // Declared final, so subclasses cannot change this summary.
        return new StringBuffer().append("Title: ").append(title).append(", URL: ").append(url)
            .toString();
    }

    /**
     * Sets tag value.
     *
     * @param type
     *             tag type
     * @param tag
     *            tag value
     */
    public void setTag(TagType type, String tag) {
        // Overwrites any earlier value for the same type.
        tags.put(type, tag);
    }

    /**
     * Gets tags.
     *
     * @return the tags
     */
    public Map<TagType, String> getTags() {
        // Returns the live map; changes made by the caller change this descriptor.
        return tags;
    }

    /**
     * Sets the tags.
     *
     * @param tags
     *            the tags to set
     */
    public void setTags(Map<TagType, String> tags) {
        // Keeps the given map by reference, so later setTag calls write into the caller's map.
        // Passing null makes setTag and getTag throw.
        this.tags = tags;
    }

    /**
     * Gets tag value by type.
     *
     * @param type
     *             tag type
     * @return tag value
     */
    public String getTag(TagType type) {
        return tags.get(type);
    }

    /**
     * Gets tagState.
     *
     * @return the tagState
     */
    public TagState getTagState() {
        return tagState;
    }

    /**
     * Sets the tagState.
     *
     * @param tagState the tagState to set
     */
    public void setTagState(TagState tagState) {
        this.tagState = tagState;
    }

    /**
     * Sets an optional parameter.
     *
     * @param key parameter name
     * @param value parameter value
     */
    public void setParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Gets an optional parameter.
     *
     * @param key parameter name
     * @return parameter value
     */
    public String getParam(String key) {
        // Returns null when the parameter was never set or was set to null.
        return params.get(key);
    }

    /**
     * Tells if a parameter is set.
     *
     * @param key parameter name
     * @return is set
     */
    public boolean is(String key) {
        // True only for a non-null value; an empty string counts as set, setParam(key, null)
        // counts as unset.
        return params.get(key) != null;
    }

}
