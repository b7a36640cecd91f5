/*
 * Read-only record of ten String fields, exposed through getters only. It holds an id, two image
 * fields, community and door names, a door code, a name and three count-named values. Every getter
 * returns the stored String as is, or null if the field was never filled.
 */
package bean;

public class OrderTaskDetail {

	private String id;
	private String img;
	private String img2;
	private String communityName;
	private String doorName;
	private String doorCode;
	private String name;
	private String pointNum;
	private String communityNum;
	private String uploadNum;

	public String getId() {
		return id;
	}
	public String getImg() {
		return img;
	}
	public String getImg2() {
		return img2;
	}
	public String getCommunityName() {
		return communityName;
	}
	public String getDoorName() {
		return doorName;
	}
	public String getDoorCode() {
		return doorCode;
	}
	public String getName() {
		return name;
	}
	public String getPointNum() {
		return pointNum;
	}
	public String getCommunityNum() {
		return communityNum;
	}
	public String getUploadNum() {
		return uploadNum;
	}
}
