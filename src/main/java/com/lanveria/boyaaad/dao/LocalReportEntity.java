/*
 * Holds one cached ad report event in the shape of a row of the local report table. LocalEventDao
 * copies the event type, the time and the three ad ids to and from columns. app_id has no column,
 * so it stays null on rows read back. clear does nothing.
 */
package com.lanveria.boyaaad.dao;

/**
 * 上报事件本地缓存sqlite entity
 */
public class LocalReportEntity extends EntityModel {
    private String event_type;
	private	String app_id; 
	private	String adcampaign_id; 
	private	String adset_id; 
	private	String adgroup_id; 
	private	long event_time;
	
	public String getEvent_type() {
		return event_type;
	}

	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getAdcampaign_id() {
		return adcampaign_id;
	}

	public void setAdcampaign_id(String adcampaign_id) {
		this.adcampaign_id = adcampaign_id;
	}

	public String getAdset_id() {
		return adset_id;
	}

	public void setAdset_id(String adset_id) {
		this.adset_id = adset_id;
	}

	public String getAdgroup_id() {
		return adgroup_id;
	}

	public void setAdgroup_id(String adgroup_id) {
		this.adgroup_id = adgroup_id;
	}
	
	public long getEvent_time() {
		return event_time;
	}

	public void setEvent_time(long event_time) {
		this.event_time = event_time;
	}

	@Override
	public void clear() {

	}

}
