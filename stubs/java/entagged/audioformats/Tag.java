package entagged.audioformats;

import java.util.EnumMap;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Stand-in for entagged audioformats (served by no registry): the values set here replace the
 * file's fields when its {@link AudioFile} is committed; an empty value removes the field.
 */
public final class Tag {

    final Map<FieldKey, String> fields = new EnumMap<>(FieldKey.class);

    public void setAlbum(String value) {
        fields.put(FieldKey.ALBUM, value);
    }

    public void setArtist(String value) {
        fields.put(FieldKey.ARTIST, value);
    }

    public void setGenre(String value) {
        fields.put(FieldKey.GENRE, value);
    }

    public void setTitle(String value) {
        fields.put(FieldKey.TITLE, value);
    }

    public void setTrack(String value) {
        fields.put(FieldKey.TRACK, value);
    }

    public void setYear(String value) {
        fields.put(FieldKey.YEAR, value);
    }

    public void setComment(String value) {
        fields.put(FieldKey.COMMENT, value);
    }
}
