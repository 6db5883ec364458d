/*
 * Carries the parameters of a content request: the licence id is read from the private API once,
 * in the constructor, and cannot be changed afterwards. The version starts at -1 and the other
 * integer fields start at 0 until their setters are called.
 */
package com.calvitia.positioning.core.models.Requests;

import com.calvitia.positioning.CalvitiaPrivateApi;

public class ContentRequest
{
	private int contentType;
	private String licenceId;

	private int mapDataType;
	private int mapDataId;
	private int version;


	public ContentRequest(CalvitiaPrivateApi api){
		// Version stays at -1 unless setVersion is called before the request is used.
		this.version = -1;
		this.licenceId = api.getLicenceId();
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public String getLicenceId()
	{
		return licenceId;
	}

	public int getMapDataType() {
		return mapDataType;
	}

	public void setMapDataType(int mapDataType) {
		this.mapDataType = mapDataType;
	}

	public int getMapDataId() {
		return mapDataId;
	}

	public void setMapDataId(int mapDataId) {
		this.mapDataId = mapDataId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
