/*
 * Holds the library's build metadata as public static fields: creation stamp, package name,
 * version code and version name.
 */
package com.calvitia.ui;

public class LibraryInfo {
    public static String CREATED = "2022-12-21-13:57:28 EST";
    public static String PACKAGE_NAME = "com.calvitia.ui";
    public static long VERSION_CODE = 4082100L;
    public static String VERSION_NAME = "4.6.22.1.1";
}
