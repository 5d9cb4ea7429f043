/*
 * Immutable value holding a phone, route, name and expiry. Equality and hashing cover all four
 * fields, and toString lists them in that order.
 */
package app.wallet;

import kotlin.jvm.internal.Intrinsics;

public final class RecipientResolution {
    public final long expiresAt;
    public final String name;
    public final String phone;
    public final String route;

    public RecipientResolution(String phone, String route, String name, long expiresAt) {
        this.phone = phone;
        this.route = route;
        this.name = name;
        this.expiresAt = expiresAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecipientResolution)) {
            return false;
        }
        RecipientResolution recipientResolution = (RecipientResolution) obj;
        // Intrinsics.areEqual compares the strings null-safely, and expiresAt is compared exactly.
        return Intrinsics.areEqual(this.phone, recipientResolution.phone) && Intrinsics.areEqual(this.route, recipientResolution.route) && Intrinsics.areEqual(this.name, recipientResolution.name) && this.expiresAt == recipientResolution.expiresAt;
    }

    public final long getExpiresAt() {
        return this.expiresAt;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final String getRoute() {
        return this.route;
    }

    @Override
    public final int hashCode() {
        // Combines fields with multiplier 31 as phone, route, name, expiresAt. The three strings
        // must be non-null here because hashCode is called on them directly.
        int hash = (this.route.hashCode() + this.phone.hashCode() * 31) * 31;
        // The long is folded to an int by XORing its high and low halves, the same value
        // Long.hashCode gives.
        return ((this.name.hashCode() + hash) * 31) + ((int) (this.expiresAt ^ (this.expiresAt >>> 32)));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RecipientResolution(phone=");
        sb.append(this.phone);
        sb.append(", route=");
        sb.append(this.route);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(")");
        return sb.toString();
    }
}
