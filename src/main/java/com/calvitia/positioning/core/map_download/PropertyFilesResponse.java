package com.calvitia.positioning.core.map_download;

import java.util.ArrayList;
import java.util.List;

/** The server's answer to a PropertyFilesRequest: the property's data files to download. */
public class PropertyFilesResponse {

    public List<DataItem> dataItems = new ArrayList<>();

    /** One file; dataId is "<propertyId>_<dataType>_<version>". */
    public static class DataItem {
        public String dataId;
    }
}
