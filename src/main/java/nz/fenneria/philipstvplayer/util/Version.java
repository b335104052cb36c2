package nz.fenneria.philipstvplayer.util;

/**
 * A dotted-number version such as "10.07.001". Parts compare as numbers, left to right, and a
 * missing part counts as 0, so "10.07" equals "10.7.0".
 */
public class Version implements Comparable<Version> {

    private final String[] parts;

    public Version(String version) {
        this.parts = version.trim().split("\\.");
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < other.parts.length ? Integer.parseInt(other.parts[i]) : 0;
            if (thisPart != otherPart) {
                return thisPart < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
