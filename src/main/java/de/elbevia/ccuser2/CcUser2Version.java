package de.elbevia.ccuser2;

/**
 * Version of the user management, e.g. "1.6 (2018.06.28)".
 */
public class CcUser2Version {

    private final int major;

    private final int minor;

    private final String date;

    private final String build;

    private final boolean isBeta;

    /**
     * User and machine id of the build are accepted for completeness; they are not part of the
     * version string.
     */
    public CcUser2Version( int major, int minor, String date, String build, String buildUserId, String buildMachineId,
                           boolean isBeta ) {

        this.major = major;
        this.minor = minor;
        this.date = date;
        this.build = build;
        this.isBeta = isBeta;
    }

    /**
     * The build number is added only when a build step has replaced its ## placeholder.
     */
    public String getVersionString() {

        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor);
        // The beta mark comes before the date in brackets.
        if( isBeta ) {
            sb.append(" beta");
        }
        sb.append(" (").append(date).append(')');
        // A build that is null, empty or still begins with "##" is left out. Major 1, minor 6,
        // beta and build "42" give "1.6 beta (date) build 42".
        if( (build != null) && (build.length() > 0) && !build.startsWith("##") ) {
            sb.append(" build ").append(build);
        }
        return sb.toString();
    }

}
