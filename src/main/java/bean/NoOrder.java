/*
 * Read-only record of seven String fields, exposed through getters only. Even the fields named as
 * numbers or counts are Strings, so callers must parse them before doing any arithmetic.
 */
package bean;

public class NoOrder {

	private String id;
	private String name;
	private String type;
	private String pointNum;
	private String uploadNum;
	private String communityCount;
	private String creatorCity;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getPointNum() {
		return pointNum;
	}
	public String getUploadNum() {
		return uploadNum;
	}
	public String getCommunityCount() {
		return communityCount;
	}
	public String getCreatorCity() {
		return creatorCity;
	}
}
