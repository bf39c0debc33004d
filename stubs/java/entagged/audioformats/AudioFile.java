/*
 * Its tag starts empty, not filled from the file as in entagged; commit writes only the fields
 * set.
 */
package entagged.audioformats;

import entagged.audioformats.exceptions.CannotWriteException;

import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Stand-in for entagged audioformats (served by no registry): an audio file whose tag is written
 * by jaudiotagger on {@link #commit()}.
 */
public final class AudioFile {

    private final org.jaudiotagger.audio.AudioFile file;
    private final Tag tag = new Tag();

    AudioFile(org.jaudiotagger.audio.AudioFile file) {
        this.file = file;
    }

    public Tag getTag() {
        return tag;
    }

    public void commit() throws CannotWriteException {
        try {
            org.jaudiotagger.tag.Tag target = file.getTagOrCreateAndSetDefault();
            for (Map.Entry<FieldKey, String> field : tag.fields.entrySet()) {
                if (field.getValue().isEmpty()) {
                    target.deleteField(field.getKey());
                } else {
                    target.setField(field.getKey(), field.getValue());
                }
            }
            file.commit();
        } catch (Exception e) {
            throw new CannotWriteException("Cannot write " + file.getFile(), e);
        }
    }
}
