package com.lanveria.boyaaad.Entity;

import java.util.List;

/**
 * 分类广告: one category and its ads
 */
public class ClassifyAdEntity {
	private int id;
	private String name;
	private String description;
	// 分类标题的背景色
	private String bgcolor;
	private int status;
	private List<AdEntity> listAd;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(String bgcolor) {
		this.bgcolor = bgcolor;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<AdEntity> getListAd() {
		return listAd;
	}

	public void setListAd(List<AdEntity> listAd) {
		this.listAd = listAd;
	}
}
