package entagged.audioformats;

import entagged.audioformats.exceptions.CannotReadException;

import java.io.File;

/**
 * Stand-in for entagged audioformats (served by no registry); jaudiotagger does the reading.
 */
public final class AudioFileIO {

    private AudioFileIO() {
    }

    public static AudioFile read(File file) throws CannotReadException {
        try {
            return new AudioFile(org.jaudiotagger.audio.AudioFileIO.read(file));
        } catch (Exception e) {
            throw new CannotReadException("Cannot read " + file, e);
        }
    }
}
