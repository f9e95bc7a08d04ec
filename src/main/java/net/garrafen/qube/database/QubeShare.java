/*
 * Immutable value object for one ShareKey row: an int idx and four nullable strings, set once in
 * the constructor and read through getters. ShareDao_Impl binds these getters into its insert
 * statement. equals, hashCode and toString all cover the five fields, so two instances with the
 * same values are equal and hash alike.
 */
package net.garrafen.qube.database;

import kotlin.jvm.internal.Intrinsics;

public final class QubeShare {

    private final int idx;
    private final String version;
    private final String memKey;
    private final String encKey;
    private final String messageVisible;

    public QubeShare(int idx,
            String version,
            String memKey,
            String encKey,
            String messageVisible) {

        this.idx = idx;
        this.version = version;
        this.memKey = memKey;
        this.encKey = encKey;
        this.messageVisible = messageVisible;
    }

    public final String getEncKey() {
        return this.encKey;
    }

    public final int getIdx() {
        return this.idx;
    }

    public final String getMemKey() {
        return this.memKey;
    }

    public final String getMessageVisible() {
        return this.messageVisible;
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
	public boolean equals(Object other) {
        // The same reference returns true at once. Otherwise every field must match, and
        // Intrinsics.areEqual treats two nulls as equal and a null against a string as different.
        if (this != other) {
            if ((other instanceof QubeShare)
                    && this.idx == ((QubeShare)other).idx
                    && Intrinsics.areEqual(this.version, ((QubeShare)other).version)
                    && Intrinsics.areEqual(this.memKey, ((QubeShare)other).memKey)
                    && Intrinsics.areEqual(this.encKey, ((QubeShare)other).encKey)
                    && Intrinsics.areEqual(this.messageVisible, ((QubeShare)other).messageVisible)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
	}

	@Override
	public int hashCode() {
        // Each step multiplies the running result by 31 and adds the next field's hash, with null
        // adding 0. For idx 3 and all four strings null the result is 3·31⁴ = 3·923521 = 2770563.
        int result = this.idx;
        String value0 = this.version;
        result = result * 31 + (value0 != null ? value0.hashCode() : 0);
        value0 = this.memKey;
        result = result * 31 + (value0 != null ? value0.hashCode() : 0);
        value0 = this.encKey;
        result = result * 31 + (value0 != null ? value0.hashCode() : 0);
        value0 = this.messageVisible;
        result = result * 31 + (value0 != null ? value0.hashCode() : 0);
        return result;
	}

	@Override
	public String toString() {
        return "QubeShare(idx=" + this.idx + ", version=" + this.version + ", memKey=" + this.memKey + ", encKey=" + this.encKey + ", messageVisible=" + this.messageVisible + ")";
    }
}
