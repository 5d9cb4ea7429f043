package E2;

import java.util.regex.Pattern;

/**
 * Holder whose use depends on kind. Kind 0 keeps the tracked network in Q. Kind 1 validates a
 * local Congolese mobile number: 0, one of 1/2/4/5/6, then seven digits.
 */
public final class k_2 {
    public final int kind;
    public Object Q;

    public k_2(int kind) {
        this.kind = kind;
    }

    public final boolean a(String phone) {
        return Pattern.compile("0[12456][0-9]{7}").matcher(phone).matches();
    }
}
