package com.ixmedex.download.tag;

/**
 * Kinds of ID3 tags. Artist and title come first: the tag editor swaps its first two fields.
 */
public enum TagType {
    ARTIST, TITLE, ALBUM, GENRE, TRACK, YEAR, COMMENT, UNKNOWN
}
