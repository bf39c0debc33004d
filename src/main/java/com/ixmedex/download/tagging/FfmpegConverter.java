package com.ixmedex.download.tagging;

import com.ixmedex.config.Configuration;
import com.ixmedex.config.Configuration.ConfigurationChangeListener;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.Localization;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Downloaded media files encoding task. Converts the source file to mp3 with ffmpeg; when the
 * profile was detected automatically and the source is already mp3, the audio stream is copied.
 * <p/>
 * Executed cmd command:
 * <pre>
 * ffmpeg -i source -vn -acodec copy target.mp3
 * ffmpeg -i source -vn -acodec libmp3lame -ab 128k -ar 44100 target.mp3
 * </pre>
 */
public class FfmpegConverter extends DownloadTask implements ConfigurationChangeListener {

    private static final Logger logger = Logger.getLogger(FfmpegConverter.class.getName());
    /**
     * Index 0 is AUTO and the last entry is CUSTOM. Between them are 22050 Hz/128k/Stereo and
     * 24000 Hz/160k/Joint Stereo, built from the first two entries of each EncodingProfile array.
     */
    private static final EncodingProfile[] PRESETS = new EncodingProfile[] { EncodingProfile.AUTO,
            new EncodingProfile(EncodingProfile.SAMPLE_RATES[0], EncodingProfile.BITRATES[0],
                    EncodingProfile.CHANNEL_MODES[0], "predefined"),
            new EncodingProfile(EncodingProfile.SAMPLE_RATES[1], EncodingProfile.BITRATES[1],
                    EncodingProfile.CHANNEL_MODES[1], "predefined"), EncodingProfile.CUSTOM };
    /**
     * Encoding profile loaded from settings.
     */
    private static EncodingProfile cachedProfile;
    /**
     * Whether encoding settings were changed since the profile was loaded.
     */
    private static boolean settingsDirty = false;
    /**
     * Groups: 1 codec, 2 sample rate digits, 3 channel layout, 4 bitrate digits or null when there
     * is no kb/s value. 'Stream #0.0(und): Audio: mp3, 44100 Hz, stereo, s16p, 128 kb/s' gives
     * mp3, 44100, stereo, 128.
     */
    private static final Pattern STREAM_PATTERN = Pattern.compile(
            "^\\s*Stream.*Audio\\s*:\\s*([^,]*?)\\s*,\\s*(\\d+)[^,]+?,([^,]+?)(?:.*?(\\d+)[^,]kb/s|.*?$)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private final File source;
    private final File target;
    private boolean deleteSource;
    private EncodingProfile profile;
    private static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SS");
    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); // Default timezone affects how time is parsed
        // One listener for the whole class: settingsDirty is static.
        Configuration.getInstance().addConfigurationChangeListener(new FfmpegConverter((File) null, null, false, null));
    }

    /**
     * Creates instance of converter task.
     *
     * @param source       source file path
     * @param target       target file path
     * @param deleteSource delete source file
     * @param profile      conversion profile
     */
    public FfmpegConverter(String source, String target, boolean deleteSource, EncodingProfile profile) {
        this(new File(source), new File(target), deleteSource, profile);
    }

    private FfmpegConverter(File source, File target, boolean deleteSource, EncodingProfile profile) {
        this.source = source;
        this.target = target;
        this.deleteSource = deleteSource;
        this.profile = profile;
    }

    /**
     * Runs ffmpeg with only an input, which prints the stream info to stderr. Each matching line
     * replaces the profile, so the last audio stream wins. The rate is kept as printed and need
     * not be in SAMPLE_RATES. The channel mode is null, and a missing bitrate becomes 128. Returns
     * null when nothing matches.
     */
    private EncodingProfile detectProfile() {
        EncodingProfile profile = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder(AppUtils.getRelativeToHomeOrAppDirectory("lib/ffmpeg/win/ffmpeg")
                    .getAbsolutePath(), "-i", source.getAbsolutePath());
            final Process process = pb.start();
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Stream #0.0(und): Audio: mp3, 32000 Hz, stereo, s16p, 64 kb/s
            // Stream #0.0(und): Audio: mp3, 32000 Hz, stereo, s16p, 48 kb/s
            // Stream #0.0(und): Audio: mp3, 32000 Hz, stereo, s16p, 96 kb/s
            // Stream #0.0(und): Audio: mp3, 32000 Hz, stereo, s16p, 96 kb/s (VBR)
            // Stream #0.0(und): Audio: mp3, 44100 Hz, stereo, s16p, 128 kb/s
            // Stream #0.1(eng): Audio: aac, 13416 Hz, 1 channels, s16, 11 kb/s (default)
            // Stream #0.0(und): Audio: aac, 22050 Hz, stereo, s16, 102 kb/s (default)
            // Stream #0:0: Audio: pcm_f32le (fl32 / 0x32336C66), 48000 Hz, stereo, flt, 1536 kb/s
            for (String line; (line = br.readLine()) != null; ) {
                final Matcher matcher = STREAM_PATTERN.matcher(line);
                if (matcher.find()) {
                    profile = new EncodingProfile(matcher.group(2).trim(),
                            matcher.group(4) == null ? "128" : matcher.group(4).trim(), null);
                    if (matcher.group(1).trim().toLowerCase().contains("mp3")) {
                        profile.markSourceMp3(true);
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            logger.error("Auto encoding failed:", e);
        }
        return profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean execute() {
        // Fires 'started', then 'max' once the duration is known, then percentages, then 100.0
        // when ffmpeg's output ends. Returns false on an IOException or when ffmpeg fails. The
        // source is deleted and the download moved to the target only after ffmpeg succeeded.
        try {
            boolean autoDetected = false;
            DownloadEvent event = new DownloadEvent(this, 4);
            download.fireEvent(event, "started");
            download.setState(DownloadState.CONVERTING);
            // A stale target is removed first. If it cannot be deleted now, it is only removed
            // when the JVM exits.
            if (target.exists() && !target.delete()) {
                target.deleteOnExit();
            }
            // This is value equality: only empty rates, a code-0 channel and type 'auto' match, so
            // CUSTOM never does.
            if (profile.equals(EncodingProfile.AUTO)) {
                autoDetected = true;
                profile = detectProfile();
                if (profile == null) {
                    profile = PRESETS[1];
                }
            }

            final List<String> commands = new ArrayList<String>();
            commands.add(AppUtils.getRelativeToHomeOrAppDirectory("lib/ffmpeg/win/ffmpeg").getAbsolutePath());
            commands.add("-i");
            commands.add(source.getAbsolutePath());
            commands.add("-vn");
            commands.add("-acodec");
            // The stream is copied only for a detected mp3 source. This condition and the next
            // must stay opposite, so -ab and -ar never accompany copy. A 192/44100 profile adds
            // '-ab 192k -ar 44100'.
            commands.add(profile.isSourceMp3() && autoDetected ? "copy" : "libmp3lame");
            if (!profile.isSourceMp3() || !autoDetected) {
                commands.add("-ab");
                commands.add(profile.getBitrate() + "k");
                commands.add("-ar");
                commands.add(profile.getSampleRate());
            }
            commands.add(target.getAbsolutePath());

            final ProcessBuilder pb = new ProcessBuilder(commands);
            final Process process = pb.start();
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            double durationSeconds = -1;
            double progress = 0;
            // Duration: 00:04:23.53, start: 0.023034, bitrate: 221 kb/s
            // Stream #0:0: Audio: mp3, 22050 Hz, stereo, s16p, 32 kb/s
            // Output #0, mp3, to 'test.mp3':
            // Stream #0:0: Audio: libmp3lame, 22050 Hz, stereo, s16p, 64 kb/s
            // size=     2kB time=00:00:00.28 bitrate=  82.3kbits/s
            // size=   139kB time=00:00:19.97 bitrate=  57.0kbits/s
            for (String line; (line = br.readLine()) != null;) {
                if (line.contains("Duration")) {
                    durationSeconds = parseDuration(line);
                    logger.debug("Duration: " + durationSeconds + "s");
                    download.fireEvent(event, "max");
                }
                if (line.contains("time=")) {
                    // Relies on 'time=' being the third whitespace-separated token. 'size=   139kB
                    // time=00:00:19.97 ...' gives 19 s, which against a 263 s duration is about
                    // 7.2%.
                    final String currentTime = line.split("\\s+")[2].substring(5);
                    try {
                        final Date time = TIME_FORMAT.parse(currentTime);
                        final long timeSeconds = time.getTime() / 1000;
                        progress = (100.0 / durationSeconds) * timeSeconds;
                        logger.debug("Current step: " + timeSeconds + "s, " + progress + "%");
                        download.fireEvent(event, progress);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            download.fireEvent(event, 100.0);

            br.close();
            if (process.waitFor() != 0) {
                logger.error("Converting file " + source.getName() + " failed: ffmpeg exit code " + process.exitValue());
                return false;
            }
        } catch (IOException e) {
            logger.error("Converting file " + source.getName() + " failed:", e);
            return false;
        } catch (InterruptedException e) {
            logger.error("Converting file " + source.getName() + " interrupted:", e);
            return false;
        }

        if (deleteSource && !source.delete()) {
            source.deleteOnExit();
        }

        download.setFinishedFile(target);
        return true;
    }

    private static double parseDuration(String line) {
        // 'Duration:' is 9 characters, so +10 also skips the space, and the first comma ends the
        // value. 'Duration: 00:04:23.53, start: ...' yields 263 whole seconds. Unparsable text
        // yields 0.
        final String duration = line.substring(line.indexOf("Duration:") + 10, line.indexOf(","));
        try {
            final Date date = TIME_FORMAT.parse(duration);
            return date.getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public final String getName() {
        return Localization.translate("download.status.converting");
    }

    /**
     * Converter profile according to current declarations in settings.
     *
     * @param config configuration
     * @return profile
     */
    public static EncodingProfile loadProfile(Configuration config) {
        // The profile is rebuilt only on the first call or after a 'convert' setting changed. For
        // 'auto', the shared AUTO instance is returned without caching it or clearing
        // settingsDirty, so settings are re-read on every call.
        if (cachedProfile == null || settingsDirty) {
            final String type = config.getString("convert.encoding.type", "predefined");
            if (type.equals("auto")) {
                return EncodingProfile.AUTO;
            }
            final String sampleRate = config.getString("convert.encoding.samplerate", null);
            final String bitrate = config.getString("convert.encoding.bitrate", null);
            final int channel = config.getInt("convert.encoding.channel", -1);
            cachedProfile = EncodingProfile.fromSettings(sampleRate, bitrate, channel);
            if (cachedProfile == null) {
                // A copy, so setting its type leaves the shared preset as it is.
                cachedProfile = new EncodingProfile(PRESETS[1].getSampleRate(), PRESETS[1].getBitrate(), PRESETS[1].getChannelMode());
            }
            if (type.equals("custom")) {
                cachedProfile.setType("custom");
            } else {
                cachedProfile.setType("predefined");
            }

            settingsDirty = false;
        }
        return cachedProfile;
    }

    /**
     * Provides list of available encoding presets.
     *
     * @return encoding profiles
     */
    public static EncodingProfile[] getPresets() {
        return PRESETS;
    }

    @Override
    public void propertyChanged(String property, Object value) {
        // Any change under a 'convert' key makes the next loadProfile re-read the settings.
        if (property.startsWith("convert")) {
            settingsDirty = true;
        }
    }

}
