package com.lanveria.boyaaad.Entity;

import java.util.ArrayList;

/**
 * 深度激励广告: the ad and its tasks (install, play, invite, spree in that order)
 */
public class DepthGoldAdEntity {
	private AdEntity adEntity;
	private ArrayList<TaskEntity> listTask;

	public AdEntity getAdEntity() {
		return adEntity;
	}

	public void setAdEntity(AdEntity adEntity) {
		this.adEntity = adEntity;
	}

	public ArrayList<TaskEntity> getListTask() {
		return listTask;
	}

	public void setListTask(ArrayList<TaskEntity> listTask) {
		this.listTask = listTask;
	}
}
