/*
 * Holds the descriptive fields of a flow. They are set once in the constructor and then only read
 * through getters.
 */
package xdbc.trans;

public class XBusFlowInfomation {
	String name = null;
	String description = null;
	String modified_date = null;
	String modified_user = null;
	String version = null;
	
	public XBusFlowInfomation(String name , String description , String modified_date , String modified_user , String version){
		this.name = name;
		this.description = description;
		this.modified_date = modified_date;
		this.modified_user = modified_user;
		this.version = version;
	}

	/**
	 * Builds a brace-wrapped text of the class name and the fields. modified_user is left out, and
	 * a null field prints as null.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("{classname:").append(this.getClass().getName());
		sb.append(", name:").append(name);
		sb.append(", description:").append(description);
		sb.append(", modified_date:").append(modified_date);
		sb.append(", version:").append(version);
		sb.append("}");
		return sb.toString();
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getModified_date() {
		return modified_date;
	}

	public String getModified_user() {
		return modified_user;
	}

	public String getVersion() {
		return version;
	}
	
	
}
