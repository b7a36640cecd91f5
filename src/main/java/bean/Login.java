/*
 * Read-only holder of a String id, an int city id and a city name, exposed through getters only.
 */
package bean;

public class Login {

	private String id;
	private int cityId;
	private String cityName;

	public String getId() {
		return id;
	}
	public int getCityId() {
		return cityId;
	}
	public String getCityName() {
		return cityName;
	}
}
