package J2;

import kotlin.text.StringsKt;

/**
 * Phone number forms.
 */
public final class b_2 {
    /** The local form of a number: a leading country code 242 is dropped, others are unchanged. */
    public static String f(String phone) {
        return StringsKt.removePrefix(phone, "242");
    }
}
