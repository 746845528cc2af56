package net.zenlevik.vpn;

public final class Version {

    /** The public Release Name of this version 
	 * X.XX(Major-Minor)
     */
    public static final String VERSION = "2.0";

    /**
     * The build date
     */
    public static final String BUILD_DATE = "@DATE@";

    /**
     * Private constructor so the class holds only constants.
     */
    private Version(){}
}
