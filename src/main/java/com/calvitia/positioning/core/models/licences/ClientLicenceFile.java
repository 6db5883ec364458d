package com.calvitia.positioning.core.models.licences;

/** The client licence file's content: the licence key. */
public class ClientLicenceFile {

    private String key;

    public ClientLicenceFile(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
