/*
 * Read-only record, exposed through getters only. It holds an order id and name, start and end
 * times and two count-named values, all as Strings, plus a list of city names and a
 * String-to-String map. getCityName and getAreaList return the held list and map themselves, not
 * copies.
 */
package bean;

import java.util.List;
import java.util.Map;

public class UpDownTask {

	private String orderId;
	private String orderName;
	private String startTime;
	private String endTime;
	private String pointNums;
	private String uploadNums;
	private List<String> cityName;
	private Map<String, String> areaList;

	public String getOrderId() {
		return orderId;
	}
	public String getOrderName() {
		return orderName;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getPointNums() {
		return pointNums;
	}
	public String getUploadNums() {
		return uploadNums;
	}
	public List<String> getCityName() {
		return cityName;
	}
	public Map<String, String> getAreaList() {
		return areaList;
	}
}
