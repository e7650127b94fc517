// Stand-in for Paper's API: ProfileProperty, a named (optionally signed) value of a PlayerProfile.
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {

    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty other && name.equals(other.name) && value.equals(other.value)
                && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
