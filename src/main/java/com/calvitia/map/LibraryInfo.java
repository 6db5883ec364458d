/*
 * Build metadata for this module: package name, creation time, version code and version name.
 */
package com.calvitia.map;

public class LibraryInfo
{
  public static String CREATED = "2022-12-21-13:56:52 EST";
  public static String PACKAGE_NAME = "com.calvitia.map";
  public static long VERSION_CODE = 4082100L;
  public static String VERSION_NAME = "4.6.22.1.1";
}
