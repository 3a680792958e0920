package com.belvotor.laguexolengkap;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    static boolean areEqual(Object a, Object b) {
        // A null a is never dereferenced; a non-null a decides through its own equals.
        return a == null ? b == null : a.equals(b);
    }
}
