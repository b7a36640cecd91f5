/*
 * Read-only record of ten String fields, exposed through getters only. It holds an id, community,
 * city and area names, a name, door type, status, address, code and update time. Because status
 * and updateTime are plain Strings, any status comparison or date parsing is left to the caller.
 */
package bean;

public class Patroltask {

	private String id;
	private String communityName;
	private String updateTime;
	private String cityName;
	private String areaName;
	private String name;
	private String doorType;
	private String status;
	private String addr;
	private String code;

	public String getId() {
		return id;
	}
	public String getCommunityName() {
		return communityName;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public String getCityName() {
		return cityName;
	}
	public String getAreaName() {
		return areaName;
	}
	public String getName() {
		return name;
	}
	public String getDoorType() {
		return doorType;
	}
	public String getStatus() {
		return status;
	}
	public String getAddr() {
		return addr;
	}
	public String getCode() {
		return code;
	}
}
