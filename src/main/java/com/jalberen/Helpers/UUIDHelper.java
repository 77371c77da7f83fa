package com.jalberen.Helpers;

import java.util.UUID;

/**
 * Full UUID strings in either case become a UUID; a UUID goes back in the lowercase form of
 * UUID.toString().
 */
public class UUIDHelper {

    public static UUID uuidFromString(String uuidString) {
        return UUID.fromString(uuidString.toLowerCase());
    }

    public static String uuidToString(UUID uuid) {
        return uuid.toString();
    }
}
