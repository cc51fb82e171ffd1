package com.garvefen.iwoc.utils;

public class Utils {

    /**
     * The build flavour and build type are settings that a run chooses:
     * -Diwoc.flavor=development and -Diwoc.debug=true. Without them this is a production release.
     */
    public static boolean isDevelopmentBuild() {
        return "development".equals(System.getProperty("iwoc.flavor"));
    }

    public static boolean isDebugBuild() {
        return Boolean.getBoolean("iwoc.debug");
    }

    public static String convertIntToString(int value) {
        return Integer.toString(value);
    }

    public static boolean isInstanceOf(Object object, Class<?> type) {
        return type.isInstance(object);
    }

    /**
     * True when the first version is the same as the second or newer. The dot-separated parts are
     * compared as numbers, so "1.10" is newer than "1.9"; a missing part counts as 0.
     */
    public static boolean compareFirmwareVersions(String version, String otherVersion) {
        String[] parts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int difference = Long.compare(versionPart(parts, i), versionPart(otherParts, i));
            if (difference != 0) {
                return difference > 0;
            }
        }
        return true;
    }

    /**
     * The leading digits of a part, so "3-beta" counts as 3; none count as 0.
     */
    private static long versionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String buildFirmwareTypeFilename(String fwType) {
        return fwType + ".B64";
    }
}
