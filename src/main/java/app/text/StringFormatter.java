package app.text;

public abstract class StringFormatter {
    /**
     * Appends the decimal form, so ("n=", 5) gives "n=5" and null text gives "null5".
     */
    public static String concat(String text, int value) {
        return text + value;
    }
}
