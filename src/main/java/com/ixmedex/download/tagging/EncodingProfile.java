/*
 * Describes an mp3 encoding setting as sample rate, bitrate and channel mode, plus a type string,
 * an mp3-source flag and an optional display name. The static arrays hold the allowed choices, and
 * fromSettings checks configuration values against them, returning null when any value is not
 * listed. CUSTOM and AUTO are shared instances that carry only a type, with empty rate strings and
 * a channel mode of code 0, which is not in CHANNEL_MODES. Equality and hashing cover rate,
 * bitrate, channel mode, display name and type, but not the mp3-source flag.
 */
package com.ixmedex.download.tagging;

import java.util.Arrays;

/**
 * Represents encoding profile.
 */
public final class EncodingProfile {

    /**
     * Rates are kept as strings so that fromSettings can compare them directly with configuration
     * values.
     */
    public static final String[] SAMPLE_RATES;
    public static final String[] BITRATES;
    public static final ChannelMode[] CHANNEL_MODES;
    public static final EncodingProfile CUSTOM;
    public static final EncodingProfile AUTO;

    private String sampleRate;
    private String bitrate;
    private ChannelMode channelMode;
    private String type;
    private boolean sourceMp3;
    private String displayName;

    static {
        SAMPLE_RATES = new String[] { "22050", "24000", "32000", "44100", "48000" };
        BITRATES = new String[] { "128", "160", "192", "224", "256", "320" };
        // fromSettings accepts only these codes; findChannelMode walks this array in order.
        CHANNEL_MODES = new ChannelMode[] { new ChannelMode("Stereo", 2), new ChannelMode("Joint Stereo", 3),
                new ChannelMode("Forced Joint Stereo", 4), new ChannelMode("Dual Channels", 5), };
        // These two profiles differ only in their type, so equals tells them apart by that field
        // alone.
        CUSTOM = new EncodingProfile("custom");
        AUTO = new EncodingProfile("auto");
    }

    private EncodingProfile() {

    }

    private EncodingProfile(String type) {
        // Empty strings and a ChannelMode with a null label and code 0 stand for "no setting";
        // channelMode is non-null, so equals and hashCode compare it by code 0.
        this("", "", new ChannelMode(null, 0), type);
    }

    /**
     * Creates profile without type.
     *
     * @param sampleRate  from SAMPLE_RATES array
     * @param bitrate     from BITRATES array
     * @param channelMode value from CHANNEL_MODES array
     */
    public EncodingProfile(String sampleRate, String bitrate, ChannelMode channelMode) {
        // Type stays null here; loadProfile sets it afterwards on the profiles it builds.
        this(sampleRate, bitrate, channelMode, null);
    }

    /**
     * Full constructor.
     *
     * @param sampleRate  from SAMPLE_RATES array
     * @param bitrate     from BITRATES array
     * @param channelMode value from CHANNEL_MODES array
     * @param type        custom/predefined
     */
    public EncodingProfile(String sampleRate, String bitrate, ChannelMode channelMode, String type) {
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.channelMode = channelMode;
        this.type = type;
    }

    /**
     * Returns the first entry with the given code, or null when none matches; for example, code 3
     * gives "Joint Stereo" and code 0 gives null.
     */
    private static ChannelMode findChannelMode(int code) {
        for (ChannelMode cm : CHANNEL_MODES) {
            if (cm.getCode() == code) {
                return cm;
            }
        }

        return null;
    }

    /**
     * Creates new profile based on given configuration options.
     *
     * @param sampleRate  sample rate
     * @param bitrate     bitrate
     * @param channelMode channel mode Code
     * @return profile instance or null if parameters are illegal
     */
    public static EncodingProfile fromSettings(String sampleRate, String bitrate, int channelMode) {
        // contains uses String.equals, so "44100" passes, while "44100.0" or a null value finds no
        // match and the method returns null.
        if (!Arrays.asList(SAMPLE_RATES).contains(sampleRate)) {
            return null;
        }
        if (!Arrays.asList(BITRATES).contains(bitrate)) {
            return null;
        }
        if (findChannelMode(channelMode) == null) {
            return null;
        }

        // findChannelMode runs a second time here; both calls return the same array element.
        return new EncodingProfile(sampleRate, bitrate, findChannelMode(channelMode));
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public final String getSampleRate() {
        return sampleRate;
    }

    public final String getBitrate() {
        return bitrate;
    }

    public final ChannelMode getChannelMode() {
        return channelMode;
    }

    public final boolean isSourceMp3() {
        return sourceMp3;
    }

    /**
     * The flag is left out of equals and hashCode, so two profiles that differ only in this flag
     * are equal.
     */
    public final void markSourceMp3(boolean sourceMp3) {
        this.sourceMp3 = sourceMp3;
    }

    @Override
    public final String toString() {
        if (displayName != null) {
            return displayName;
        } else {
            // Example: rate "44100" and bitrate "128" give "Sample rate 44100, Bitrate 128k".
            return "Sample rate " + sampleRate + ", Bitrate " + bitrate + "k";
        }
    }

    /**
     * Type and display name take part in the hash, so calling setType or setDisplayName changes
     * it. Also, a "predefined" profile never equals a "custom" one with the same audio values.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bitrate == null) ? 0 : bitrate.hashCode());
        result = prime * result + ((channelMode == null) ? 0 : channelMode.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((sampleRate == null) ? 0 : sampleRate.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Compares the same fields as hashCode, so equal profiles hash alike; null fields match only
     * null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EncodingProfile other = (EncodingProfile) obj;
        if (bitrate == null) {
            if (other.bitrate != null)
                return false;
        } else if (!bitrate.equals(other.bitrate))
            return false;
        if (channelMode == null) {
            if (other.channelMode != null)
                return false;
        } else if (!channelMode.equals(other.channelMode))
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (sampleRate == null) {
            if (other.sampleRate != null)
                return false;
        } else if (!sampleRate.equals(other.sampleRate))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
