package text;

import kotlin.text.StringsKt;

public final class StringHelpers {
    /** The first n characters of s. */
    public static String limit(String s, int n) {
        return StringsKt.take(s, n);
    }

    /** The local form of a number: a leading country code 242 is dropped, others are unchanged. */
    public static String localNumber(String phone) {
        return StringsKt.removePrefix(phone, "242");
    }

    /** The number masked but for its last two digits. */
    public static String toHint(String phone) {
        int shown = Math.min(2, phone.length());
        return StringsKt.repeat("•", phone.length() - shown) + phone.substring(phone.length() - shown);
    }
}
