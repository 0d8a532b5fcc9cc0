/*
 * Resolves resource ids by reflection. Each getter picks the nested drawable or string class of
 * the generated R and reads the named static int field from it.
 */
package com.ralnevan.global.android;

/** Looks up the SDK's resource ids by name in the R class that aapt makes. */
public class RalnevanResource {

    public static int getResourceDrawable(String name) {
        return getResourceId(R.drawable.class, name);
    }

    public static int getResourceString(String name) {
        return getResourceId(R.string.class, name);
    }

    private static int getResourceId(Class<?> type, String name) {
        try {
            // getInt(null) reads a static field, and getField sees only public ones. An unknown
            // name fails with IllegalArgumentException naming both the class and the name, rather
            // than returning some id.
            return type.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " resource named " + name, e);
        }
    }
}
