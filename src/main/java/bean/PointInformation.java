/*
 * Read-only record with sixteen String fields and two List<String> fields, exposed through getters
 * only. Most field names are snake_case, while uploadNum, imgArr and picArr are camelCase. Each
 * getter mirrors its field's name, so renaming a field means renaming its getter too. The
 * date-named fields start_date, end_date and req_time are plain Strings.
 */
package bean;

import java.util.List;

public class PointInformation {

	private String id;
	private String type;
	private String status;
	private String all_name;
	private String city_name;
	private String area_name;
	private String community_name;
	private String order_name;
	private String req_time;
	private String start_date;
	private String end_date;
	private String ad_point_name;
	private String door_size;
	private String addr;
	private String user_id;
	private String uploadNum;
	/**
	 * The getters return these same list objects, so a caller that changes one changes this
	 * record. Either list is null if it was never filled.
	 */
	private List<String> imgArr;
	private List<String> picArr;

	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getStatus() {
		return status;
	}
	public String getAll_name() {
		return all_name;
	}
	public String getCity_name() {
		return city_name;
	}
	public String getArea_name() {
		return area_name;
	}
	public String getCommunity_name() {
		return community_name;
	}
	public String getOrder_name() {
		return order_name;
	}
	public String getReq_time() {
		return req_time;
	}
	public String getStart_date() {
		return start_date;
	}
	public String getEnd_date() {
		return end_date;
	}
	public String getAd_point_name() {
		return ad_point_name;
	}
	public String getDoor_size() {
		return door_size;
	}
	public String getAddr() {
		return addr;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getUploadNum() {
		return uploadNum;
	}
	public List<String> getImgArr() {
		return imgArr;
	}
	public List<String> getPicArr() {
		return picArr;
	}
}
