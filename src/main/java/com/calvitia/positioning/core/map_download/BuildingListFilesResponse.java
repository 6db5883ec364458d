package com.calvitia.positioning.core.map_download;

import java.util.ArrayList;
import java.util.List;

/** The server's answer to a BuildingListFilesRequest: the data files each building needs. */
public class BuildingListFilesResponse {

    public List<BuildingDataItem> buildingDataItems = new ArrayList<>();

    /** The files of one building; each filerId is "<buildingId>_<dataType>_<version>". */
    public static class BuildingDataItem {
        public int buildingId;
        public int totalSizeKb;
        public List<DataItem> dataItems = new ArrayList<>();

        public static class DataItem {
            public String filerId;
        }
    }
}
