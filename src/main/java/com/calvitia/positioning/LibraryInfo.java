package com.calvitia.positioning;

public class LibraryInfo {
    /**
     * VERSION_NAME is the version name of the core build aar.
     */
    public static String VERSION_NAME = "4.6.22.1.1";
    /**
     * These fields are public and non-final, so any code can overwrite them at runtime.
     */
    public static long VERSION_CODE = 4082100;
    public static String PACKAGE_NAME = "com.calvitia.positioning";
    public static String CREATED = "2022-12-21-13:56:12 EST";
}
