/*
 * Parses a Java version string into a major and minor number with an optional variant label, and
 * orders versions by major, then minor, so the running runtime can be compared against another
 * version.
 */
package com.ixmedex.utils;

public final class JavaVersion implements Comparable<JavaVersion> {
    private int major = 0;
    private int minor = 0;

    private String variant = null;

    public JavaVersion(final String version) {
        this(version, null);
    }

    /**
     * The first two numbers are read, e.g. "1.8.0_292" gives 1.8, "17.0.15" gives 17.0 and a bare
     * "21" or "21-ea" gives 21.0.
     */
    public JavaVersion(String version, String variant) {
        if (version.isEmpty()) throw new IllegalArgumentException("Unexpected java version format.");
        // Splitting on runs of non-digits leaves only the numeric groups, and later groups such as
        // the update number are ignored.
        final String[] numbers = version.split("\\D+");
        major = Integer.valueOf(numbers[0]);
        minor = numbers.length > 1 ? Integer.valueOf(numbers[1]) : 0;
        this.variant = variant;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }

    @Override
    public int compareTo(final JavaVersion o) {
        if (o == null) return 1;
        if (major == o.major && minor == o.minor) return 0;
        if (major != o.major) return major > o.major ? 1 : -1;
        return minor > o.minor ? 1 : -1;
    }

    public String getVariant() {
        return variant;
    }
}
