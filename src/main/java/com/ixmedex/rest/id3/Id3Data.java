package com.ixmedex.rest.id3;

import com.ixmedex.download.tag.TagType;

import java.util.Map;

/**
 * Tags of one page URL as the ID3 service stores them, with the kind of client that sent them.
 */
public class Id3Data {

    private Map<TagType, String> tags;

    private String url;

    private String client;

    public Map<TagType, String> getTags() {
        return tags;
    }

    public void setTags(Map<TagType, String> tags) {
        this.tags = tags;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
