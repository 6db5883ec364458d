/*
 * Parses the library's version name once, at construction, into numeric system, API and module
 * parts, and exposes them alongside the raw name.
 */
package com.calvitia.positioning.util;

import com.calvitia.positioning.LibraryInfo;

@SuppressWarnings("unused")
public class CalvitiaLibraryVersion {

    /**
     * Each part stays -1 when the version name has too few segments to fill it.
     */
    private int systemVersion = -1;
    private int apiVersion = -1;
    private int moduleVersion = -1;
    private int revision = -1;
    private final String versionName = LibraryInfo.VERSION_NAME;

    public CalvitiaLibraryVersion() {

        // Splits the version name on '.' and '-rc-' into its numeric parts
        String[] splitVers = versionName.split("\\.|-rc-");

        if (splitVers.length > 0){
            systemVersion = Integer.parseInt(splitVers[0]);
        }
        if (splitVers.length > 1){
            apiVersion = Integer.parseInt(splitVers[1]);
        }
        if (splitVers.length > 2){
            // For a name such as "2.5.1-rc-3" the split gives 2, 5, 1 and 3. The third and fourth
            // parts have non-digits stripped first. parseInt still throws if nothing numeric is
            // left, or if the first two parts are not plain numbers.
            moduleVersion = Integer.parseInt(splitVers[2].replaceAll("[^0-9]", ""));
        }
        if (splitVers.length > 3){
            revision = Integer.parseInt(splitVers[3].replaceAll("[^0-9]", ""));
        }

    }

    public String getVersionName() {
        return versionName;
    }

    public int getModuleVersion() {
        return moduleVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public int getSystemVersion() {
        return systemVersion;
    }
}
