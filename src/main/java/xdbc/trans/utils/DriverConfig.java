/*
 * Keeps a static, lazily built map from driver name to its driver XML element, read from the
 * dbdrivers.xml file whose path setDriverFilepath sets. getDriversMap loads the map on first use.
 * The lookup methods read the value attribute of one child element of an entry, and save writes
 * every entry back under a new driverdb root. Set the path before the first lookup: the map is
 * cached, and a later path change does not reload it.
 */
package xdbc.trans.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class DriverConfig {

	/**
	 * Null until the first load; each call to loadDirver replaces it with a new map.
	 */
	private static HashMap<String, Element> driversMap;

	private static String xbusDriverPath = "";

	/**
	 * Loads the drivers file at the configured driver path from disk.
	 * 
	 * @return Returns the drivers, keyed by driver name.
	 */
	public static HashMap<String, Element> loadDirver() {
		driversMap = new HashMap<String, Element>();

		String strXmlFilePath = getDriverFilepath();

		Document doc;
		Element rootEle;
		File file = new File(strXmlFilePath);
		// A missing or empty file leaves the map empty instead of failing.
		if (!file.exists() || file.length() == 0)
			rootEle = null;
		else {
			doc = XMLUtils.getDocument(strXmlFilePath);
			rootEle = doc.getRootElement();

			List driverList = rootEle.getChildren("driver");

			for (int i = 0; i < driverList.size(); i++) {
				Element driver = (Element) driverList.get(i);
				String driverName = driver.getChild("name").getAttributeValue(
						"value");

				// A later driver with the same name replaces an earlier one.
				driversMap.put(driverName, driver);
			}
		}

		return driversMap;

	}

	/**
	 * @return Returns the xbusDriverPath.
	 */
	public static String getDriverFilepath() {
		return xbusDriverPath;
	}

	/**
	 * @param strFilePath
	 *            The directory of the drivers file.
	 * @return Returns the xbusDriverPath.
	 */
	public static String setDriverFilepath(String strFilePath) {

		// The argument is compared with the stored full file path, so a directory usually differs;
		// for example, "conf" yields "conf/dbdrivers.xml".
		if (!xbusDriverPath.equalsIgnoreCase(strFilePath)) {

			xbusDriverPath  = strFilePath + "/dbdrivers.xml"; 
		}
		return xbusDriverPath;
	}

	/**
	 * @return Returns the drivers map, loading it first if needed.
	 */
	public static final HashMap<String, Element> getDriversMap() {
		if (driversMap == null) {
			loadDirver();
		}
		return driversMap;
	}

	/**
	 * @return Returns the class name of the given driver.
	 */
	public static final String getDriverClass(String driverName) {
		getDriversMap();
		Element element = driversMap.get(driverName);
		// An unknown name gives a null element, so this throws NullPointerException.
		return element.getChild("classname").getAttributeValue(
				"value");
	}

	public static void save() {
		Element rootEle = new Element("driverdb");

		// Reads the cached map directly, so it must have been loaded first.
		Set<String> keys = driversMap.keySet();

		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			// Clones each element because a JDOM element can have only one parent, and the cached
			// elements still belong to the loaded document.
			Element ele = (Element) driversMap.get((String) iter.next()).clone();
			rootEle.addContent(ele);
		}

		XMLUtils.save(rootEle, getDriverFilepath());
	}

	public static String getDriverClassname(String strdriverName) {
		Element element = DriverConfig.getDriversMap()
				.get(strdriverName);
		return element.getChild("classname").getAttributeValue(
				"value");
	}

	public static String getPathfile(String strdriverName) {
		Element element = DriverConfig.getDriversMap()
				.get(strdriverName);
		return element.getChild("pathfile").getAttributeValue("value");
	}

	public static String getUrl(String strdriverName) {
		Element element = DriverConfig.getDriversMap()
				.get(strdriverName);
		return element.getChild("url").getAttributeValue("value");
	}
}
