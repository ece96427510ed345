package xdbc.trans.expression.utils;

/**
 * One parameter of a web-service step: its name, type and value.
 */
public class XWebserviceParam {
	String name = null;
	String type = null;
	String value = null;

	/**
	 * All three values are stored as given, null included.
	 */
	public XWebserviceParam(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
