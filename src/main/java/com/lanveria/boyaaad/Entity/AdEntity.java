/*
 * Holds one ad as a bean with paired getters and setters, plus download progress fields that the
 * adapters change while drawing. The adapters match an ad against the shared download map by
 * adgroup_id. They turn downSize and totalSize into a percent, and ClassifyAdapter sets downState
 * when a matching package file is found on disk.
 */
package com.lanveria.boyaaad.Entity;

public class AdEntity {
    /**
     * ClassifyAdapter compares this to each download folder file name, with the ".apk" part cut
     * off, to tell whether the app is already downloaded.
     */
    private String name;
    private String adcampaign_id;
    private String title;
    private String description;
    private String link_url;
    /**
     * ClassifyAdapter picks one of the three URLs by screen density: ldpi below 1.4, mdpi from 1.4
     * up to 1.8, hdpi otherwise. ImageAdapter always uses the hdpi one.
     */
    private String mdpiImageurl;
    private String hdpiImageurl;
    private String ldpiImageurl;
    private String adset;
    private String[] imageSize;
    private String package_name;
    private String report_mode;
    /**
     * Key used to pair this ad with an entry in the download map.
     */
    private int adgroup_id;
    /**
     * Stays 0 until an adapter copies it from a matching download map entry, and the copy only
     * happens while it is still 0.
     */
    private double downSize;
    /**
     * Starts at 1 rather than 0, so the percent downSize / totalSize * 100 gives 0 before any
     * sizes are copied in, not NaN from 0/0.
     */
    private double totalSize = 1;
    /**
     * The shown adapter code only ever sets this to 1, meaning a matching file was found;
     * otherwise it stays at the default 0.
     */
    private int downState;

    public int getDownState() {
        return downState;
    }

    public void setDownState(int downState) {
        this.downState = downState;
    }

    public String getReport_mode() {
        return report_mode;
    }

    public void setReport_mode(String report_mode) {
        this.report_mode = report_mode;
    }

    public double getDownSize() {
        return downSize;
    }

    public void setDownSize(double downSize) {
        this.downSize = downSize;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getAdgroup_id() {
        return adgroup_id;
    }

    public void setAdgroup_id(int adgroup_id) {
        this.adgroup_id = adgroup_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdcampaign_id() {
        return adcampaign_id;
    }

    public void setAdcampaign_id(String adcampaign_id) {
        this.adcampaign_id = adcampaign_id;
    }

    public String getAdset() {
        return adset;
    }

    public void setAdset(String adset) {
        this.adset = adset;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getMdpiImageurl() {
        return mdpiImageurl;
    }

    public void setMdpiImageurl(String mdpiImageurl) {
        this.mdpiImageurl = mdpiImageurl;
    }

    public String getHdpiImageurl() {
        return hdpiImageurl;
    }

    public void setHdpiImageurl(String hdpiImageurl) {
        this.hdpiImageurl = hdpiImageurl;
    }

    public String getLdpiImageurl() {
        return ldpiImageurl;
    }

    public void setLdpiImageurl(String ldpiImageurl) {
        this.ldpiImageurl = ldpiImageurl;
    }

    /**
     * Hands back the stored array itself, so changes through it show up in this entity.
     */
    public String[] getImageSize() {
        return imageSize;
    }

    public void setImageSize(String[] imageSize) {
        this.imageSize = imageSize;
    }

}
