/*
 * Checks ffmpeg conversion with each kind of encoding profile, the parsing of durations, how a
 * profile is built from settings, and how title tagging splits a title into artist and title.
 * setUp makes a 20-second 440 Hz MP3 at 32 kHz and 48 kb/s that every conversion starts from, and
 * probe reads the codec, sample rate and bit rate back with ffprobe. convert and titleTag wrap a
 * step in a worker, execute it directly, and then check what it left on the worker.
 */
package com.ixmedex.download.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.config.Configuration;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The conversion profiles and the title split that the download chain rests on. */
public class TaggingRulesTest {

    static File dir = new File(TestApp.HOME, "rules");

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.setUp();
        dir.mkdirs();
        TestApp.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=20", "-ar", "32000", "-b:a", "48k",
                        new File(dir, "source.mp3").getPath());
    }

    static String probe(File f) throws Exception {
        // With csv=p=0, ffprobe prints just the values, for example "mp3,44100,192000", and only
        // that first line is read.
        Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "stream=codec_name,sample_rate,bit_rate", "-of",
                        "csv=p=0", f.getPath()).start();
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    static List<Object> convert(EncodingProfile profile, String target) throws Exception {
        FfmpegConverter converter = new FfmpegConverter(new File(dir, "source.mp3").getPath(), new File(dir, target).getPath(),
                        false, profile);
        // The converter reports through its worker, so it is enqueued first, and a listener
        // collects every value sent.
        DownloadWorker worker = new DownloadWorker(new DownloadDescriptor(), null);
        worker.enqueue(converter);
        List<Object> values = new ArrayList<>();
        worker.addListener((event, value) -> values.add(value));
        assertTrue(converter.execute());
        // A successful conversion sets the worker's finished file to the target file.
        assertEquals(new File(dir, target), worker.getFinishedFile());
        return values;
    }

    @Test
    public void convertsWithEachProfileType() throws Exception {
        List<Object> progress = convert(FfmpegConverter.getPresets()[2], "predefined.mp3");
        // Preset 2 resamples to 24 kHz at 160 kb/s.
        assertEquals("mp3,24000,160000", probe(new File(dir, "predefined.mp3")));
        // Progress opens with "started" and "max". Among the values after these, leaving out the
        // last, is a percentage above 95, which shows that a time= line near the end was read
        // against the duration.
        assertEquals(List.of("started", "max"), progress.subList(0, 2));
        assertTrue("a time= line was read as per cent of the duration",
                        progress.subList(2, progress.size() - 1).stream().anyMatch(v -> (Double) v > 95 && (Double) v <= 100));

        // A custom profile of 44100 Hz and 192 kb/s with CHANNEL_MODES[0] gives exactly those
        // values on output.
        convert(new EncodingProfile("44100", "192", EncodingProfile.CHANNEL_MODES[0], "custom"), "custom.mp3");
        assertEquals("mp3,44100,192000", probe(new File(dir, "custom.mp3")));

        convert(EncodingProfile.AUTO, "auto.mp3");
        // The AUTO profile copies an MP3 source, so the source's 32000 Hz and 48 kb/s come through
        // unchanged.
        assertEquals("an mp3 source is copied", "mp3,32000,48000", probe(new File(dir, "auto.mp3")));

        File noMedia = new File(dir, "no-media.tmp");
        Files.write(noMedia.toPath(), "not audio".getBytes());
        // Text that is not audio makes ffmpeg fail; the step then returns false and the source
        // file is still there.
        FfmpegConverter failing = new FfmpegConverter(noMedia.getPath(), new File(dir, "failed.mp3").getPath(), true,
                        FfmpegConverter.getPresets()[2]);
        new DownloadWorker(new DownloadDescriptor(), null).enqueue(failing);
        assertFalse("a failed ffmpeg fails the step", failing.execute());
        assertTrue("and keeps its source", noMedia.exists());
    }

    @Test
    public void readsDurations() throws Exception {
        Method parse = FfmpegConverter.class.getDeclaredMethod("parseDuration", String.class);
        parse.setAccessible(true);
        // Hours, minutes and whole seconds count, so 4*60+23 gives 263 and the .53 is dropped; N/A
        // gives 0.
        assertEquals(263.0, parse.invoke(null, "  Duration: 00:04:23.53, start: 0.023034, bitrate: 221 kb/s"));
        assertEquals(0.0, parse.invoke(null, "  Duration: N/A, bitrate: N/A"));
    }

    @Test
    public void profilesComeFromTheSettings() {
        // Channel index 3 is Joint Stereo, while a bitrate of 190 or a channel index of 0 makes
        // fromSettings return null.
        EncodingProfile p = EncodingProfile.fromSettings("44100", "192", 3);
        assertEquals("44100", p.getSampleRate());
        assertEquals("Joint Stereo", p.getChannelMode().toString());
        assertNull(EncodingProfile.fromSettings("44100", "190", 3));
        assertNull(EncodingProfile.fromSettings("44100", "192", 0));

        Configuration config = Configuration.getInstance();
        config.setProperty("convert.encoding.type", "custom");
        config.setProperty("convert.encoding.samplerate", "48000");
        config.setProperty("convert.encoding.bitrate", "256");
        config.setProperty("convert.encoding.channel", 2);
        // loadProfile reads the convert.encoding keys, and with type custom it builds the profile
        // from the other three.
        EncodingProfile custom = FfmpegConverter.loadProfile(config);
        assertEquals("custom", custom.getType());
        assertEquals("256", custom.getBitrate());

        config.setProperty("convert.encoding.bitrate", "320");
        // The profile is not cached, so a second call sees the new bitrate.
        assertEquals("a changed setting is read again", "320", FfmpegConverter.loadProfile(config).getBitrate());

        config.setProperty("convert.encoding.type", "auto");
        // Type auto returns the AUTO instance itself.
        assertSame(EncodingProfile.AUTO, FfmpegConverter.loadProfile(config));

        config.setProperty("convert.encoding.type", "custom");
        // An empty sample rate makes the custom settings unusable. The fallback copies a preset at
        // 22050 Hz but keeps the type custom, and the preset array stays unchanged.
        config.setProperty("convert.encoding.samplerate", "");
        EncodingProfile fallback = FfmpegConverter.loadProfile(config);
        assertEquals("unusable settings give the first real preset", "22050", fallback.getSampleRate());
        assertEquals("custom", fallback.getType());
        assertEquals("and leave that preset as it is", "predefined", FfmpegConverter.getPresets()[1].getType());
        assertEquals("auto", EncodingProfile.AUTO.getType());
    }

    static DownloadDescriptor titleTag(String title) throws Exception {
        File file = new File(dir, "untagged.mp3");
        // A fresh 1-second tone is made on each call, so every split starts from the same untagged
        // file.
        TestApp.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", file.getPath());
        DownloadDescriptor descriptor = new DownloadDescriptor();
        descriptor.setTitle(title);
        DownloadWorker worker = new DownloadWorker(descriptor, null);
        worker.setFinishedFile(file);
        // Title tagging splits the descriptor's title and moves the finished file, so the file is
        // moved back afterwards to leave untagged.mp3 in place for the next call.
        TitleTagging tagging = new TitleTagging(file);
        worker.enqueue(tagging);
        assertTrue(tagging.execute());
        assertEquals(TagState.TITLE_TAGGED, descriptor.getTagState());
        assertTrue(worker.getFinishedFile().exists());
        Files.move(worker.getFinishedFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return descriptor;
    }

    @Test
    public void splitsTitlesIntoArtistAndTitle() throws Exception {
        // The split happens at the first " - ", and the rest, dash included, stays in the title.
        DownloadDescriptor d = titleTag("The Band - Song - Live");
        assertEquals("The Band", d.getTag(TagType.ARTIST));
        assertEquals("Song - Live", d.getTag(TagType.TITLE));
        // A bare hyphen with no spaces around it splits the title too.
        d = titleTag("Duo-Tune");
        assertEquals("Duo", d.getTag(TagType.ARTIST));
        assertEquals("Tune", d.getTag(TagType.TITLE));
        // With no dash, no artist is set and the whole text stays as the title.
        d = titleTag("Alone");
        assertNull(d.getTag(TagType.ARTIST));
        assertEquals("Alone", d.getTitle());
        assertNotNull(d.getTag(TagType.TITLE));
    }
}
