package com.syvono.app.huawei2.bean;

/**
 * Update information with the version number, name, status and package path; apkUrlPath is ""
 * rather than null when not given.
 */
public class VersionModel {
	private int newversion;
	private String updateStatus,newversionName;
	private String apkUrlPath = "";
	
	public VersionModel(){
		
	}

	/**
	 * Sets all four fields; apkUrlPath may end up null if null is passed.
	 */
	public VersionModel(int newversion, String updateStatus,
			String newversionName,String apkUrlPath) {
		super();
		this.newversion = newversion;
		this.updateStatus = updateStatus;
		this.newversionName = newversionName;
		this.apkUrlPath = apkUrlPath;
	}
	
	/**
	 * @return the apkUrlPath
	 */
	public String getApkUrlPath() {
		return apkUrlPath;
	}
	/**
	 * @return the newversion
	 */
	public int getNewversion() {
		return newversion;
	}
	/**
	 * @return the newversionName
	 */
	public String getNewversionName() {
		return newversionName;
	}
	/**
	 * @return the updateStatus
	 */
	public String getUpdateStatus() {
		return updateStatus;
	}
	/**
	 * @param apkUrlPath the apkUrlPath to set
	 */
	public void setApkUrlPath(String apkUrlPath) {
		this.apkUrlPath = apkUrlPath;
	}
	/**
	 * @param newversion the newversion to set
	 */
	public void setNewversion(int newversion) {
		this.newversion = newversion;
	}
	/**
	 * @param newversionName the newversionName to set
	 */
	public void setNewversionName(String newversionName) {
		this.newversionName = newversionName;
	}
	/**
	 * @param updateStatus the updateStatus to set
	 */
	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}
	
}
