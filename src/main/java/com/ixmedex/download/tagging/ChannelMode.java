package com.ixmedex.download.tagging;

/**
 * Represents ffmpeg channel mode combo box.
 */
public final class ChannelMode {

    private String label;
    private int code;

    /**
     * Channel mode.
     *
     * @param label label
     * @param code  ffmpeg code
     */
    public ChannelMode(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Equality and hash use only the code, so two modes with the same code are equal whatever
     * their labels.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChannelMode other = (ChannelMode) obj;
        if (code != other.code)
            return false;
        return true;
    }

    /**
     * The label is what the combo box shows.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Channel mode ffmpeg code
     *
     * @return ffmpeg code
     */
    public int getCode() {
        return code;
    }
}
