/*
 * Holds one shared XDBCFilePath and exposes its connection and driver paths as static shortcuts,
 * so changes made through getFilePath reach every caller.
 */
package xdbc.trans.utils;

public final class PathConfig {
  private static XDBCFilePath filePath = new XDBCFilePath();

  private static String pathConfFile = System.getProperty("user.dir");

  /**
   * @return Returns the filePath.
   */
  public static XDBCFilePath getFilePath() {
    return filePath;
  }

  public static String getConnectionPath() {
	return filePath.getConnectionPath();
	
  }
  
  public static String getDriverPath() {
	return filePath.getDriverPath();
	}
}
