/*
 * Holds one door or ad-point record as a plain bean: community, city, area and point identifiers
 * and names, point type, size, visible area, two status fields, request and finish times, account
 * and address. Every field is a String and starts as null until set. The id and status fields each
 * have a second setter taking an int, which stores String.valueOf of it, so callers can set either
 * a number or text while the getters return text either way.
 */
package bean;

public class DoorInformation {
 
    /**
     * Stored as text even when set through the int overload.
     */
    private String id;
	private String communityId;
	private String cityId;
	private String comName; //社区名字
	private String cityName;
	private String areaName; //区域名字
	private String adPointId;
	private String adPointName; //点位名字
	private String adPointType; //点位类型
	private String adPointSize; //点位尺寸
	/**
	 * A separate field from status below; both have String and int setters.
	 */
	private String adPointStatus;
	private String status; //状态
	/**
	 * Kept exactly as given; no format is checked or converted here.
	 */
	private String reqTime;
	private String adPointCode; //点位编码
	private String areaId; //区域编码
	/**
	 * A separate field from adPointSize; each has its own getter and setter.
	 */
	private String adPointViewSize; //可视化面积
	private String finTime; //完成时间
	private String account; //帐号
	private String address; //地址
	public void setId(String id) {
		this.id = id;
	}
	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public void setAdPointId(String adPointId) {
		this.adPointId = adPointId;
	}
	public void setAdPointStatus(String adPointStatus) {
		this.adPointStatus = adPointStatus;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	public String getAdPointCode() {
		return adPointCode;
	}
	public void setAdPointCode(String adPointCode) {
		this.adPointCode = adPointCode;
	}
	public String getId() {
		return id;
	}
	/**
	 * Overloads setId(String): setId(12) stores "12", the same value that setId("12") stores.
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}
	public String getCommunityId() {
		return communityId;
	}
	/**
	 * An int community id is stored in its decimal text form, e.g. 7 becomes "7".
	 */
	public void setCommunityId(int communityId) {
		this.communityId = String.valueOf(communityId);
	}
	public String getComName() {
		return comName;
	}
	public void setComName(String comName) {
		this.comName = comName;
	}
	public String getCityId() {
		return cityId;
	}
	/**
	 * The int overload replaces any text value set earlier through setCityId(String).
	 */
	public void setCityId(int cityId) {
		this.cityId = String.valueOf(cityId);
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public String getAdPointId() {
		return adPointId;
	}
	/**
	 * Converts the int point id to text so getAdPointId always returns a String.
	 */
	public void setAdPointId(int adPointId) {
		this.adPointId = String.valueOf(adPointId);
	}
	public String getAdPointName() {
		return adPointName;
	}
	public void setAdPointName(String adPointName) {
		this.adPointName = adPointName;
	}
	public String getAdPointType() {
		return adPointType;
	}
	public void setAdPointType(String adPointType) {
		this.adPointType = adPointType;
	}
	public String getAdPointSize() {
		return adPointSize;
	}
	public void setAdPointSize(String adPointSize) {
		this.adPointSize = adPointSize;
	}
	public String getAdPointStatus() {
		return adPointStatus;
	}
	/**
	 * The int form of the point status is stored as text, e.g. 1 becomes "1", so callers compare
	 * it as a String.
	 */
	public void setAdPointStatus(int adPointStatus) {
		this.adPointStatus = String.valueOf(adPointStatus);
	}
	public String getStatus() {
		return status;
	}
	/**
	 * Same conversion as setAdPointStatus(int), but for the general status field.
	 */
	public void setStatus(int status) {
		this.status = String.valueOf(status);
	}

	public String getReqTime() {
		return reqTime;
	}
	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}
	public String getAreaId() {
		return areaId;
	}
	/**
	 * The int area id is stored as text; the String overload above stores it unchanged.
	 */
	public void setAreaId(int areaId) {
		this.areaId = String.valueOf(areaId);
	}
	public String getAdPointViewSize() {
		return adPointViewSize;
	}
	public void setAdPointViewSize(String adPointViewSize) {
		this.adPointViewSize = adPointViewSize;
	}
	public String getFinTime() {
		return finTime;
	}
	public void setFinTime(String finTime) {
		this.finTime = finTime;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * The address has only the String setter; there is no int overload for it.
	 */
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
}
