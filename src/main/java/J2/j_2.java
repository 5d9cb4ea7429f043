package J2;

/**
 * Tells the pilot build apart: only the manifest package with the suffix ".pilot" is the pilot.
 */
public final class j_2 {
    public static final String PILOT_PACKAGE = "com.cydevia.somipay_mobile.pilot";

    public static boolean a(String packageName) {
        return PILOT_PACKAGE.equals(packageName);
    }
}
