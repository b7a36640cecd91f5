package bean;

/**
 * 区域. The id is kept as a String, as in DoorInformation; setId(int) stores String.valueOf(id).
 */
public class Area {

	private String id;
	private String name;

	public String getId() {
		return id;
	}
	public void setId(int id) {
		this.id = String.valueOf(id);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
