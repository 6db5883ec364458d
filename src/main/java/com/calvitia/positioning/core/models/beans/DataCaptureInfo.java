package com.calvitia.positioning.core.models.beans;

/** One entry of the server's data-capture package list; its fields come with the server format. */
public class DataCaptureInfo {
}
