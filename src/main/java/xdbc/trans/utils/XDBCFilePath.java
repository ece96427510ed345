package xdbc.trans.utils;

import java.io.File;

public class XDBCFilePath {

  /**
   * Output and temp paths both start as the system temp directory until set.
   */
  private String outputPath = System.getProperty("java.io.tmpdir");

  private String tempPath = System.getProperty("java.io.tmpdir");

  /**
   * Defaults are resolved from user.dir when the object is built, e.g. /app/conf/connections.xml
   * with user.dir /app.
   */
  private String connectionPath = System.getProperty("user.dir")+File.separator+"conf"+File.separator+"connections.xml";
  
  private String driverPath = System.getProperty("user.dir")+File.separator+"conf"+File.separator+"dbdrivers.xml";
  
  /**
   * Empty until set; no log location is derived by default.
   */
  private String logPath = "";  

  public XDBCFilePath() {
	  
  }
  
	/**
	 * @return Returns the outputPath.
	 */
	public final String getOutputPath() {
		return outputPath;
	}

	/**
	 * @param aoutputPath
	 *            The outputPath to set.
	 */
	public final void setOutputPath(String aoutputPath) {
		this.outputPath = aoutputPath;
	}

	/**
	 * @return Returns the tempPath.
	 */
	public final String getTempPath() {
		return tempPath;
	}

	/**
	 * @param atempPath
	 *            The tempPath to set.
	 */
	public final void setTempPath(String atempPath) {
		this.tempPath = atempPath;
	}

	/**
	 * @return Returns the connectionPath.
	 */
	public final String getConnectionPath() {
		return connectionPath;
	}

	/**
	 * @param aconnectionPath
	 *            The connectionPath to set.
	 */
	public final void setConnectionPath(String aconnectionPath) {
		this.connectionPath = aconnectionPath;
	}

	/**
	 * @return Returns the driverPath.
	 */
	public final String getDriverPath() {
		return driverPath;
	}

	/**
	 * @param adriverPath
	 *            The driverPath to set.
	 */
	public final void setDriverPath(String adriverPath) {
		// Stores the value as given, with no check that the file exists or that the path is a file
		// rather than a directory.
		this.driverPath = adriverPath;
	}
	
	/**
	 * @return Returns the logPath.
	 */
	public final String getLogPath() {
		return logPath;
	}

	/**
	 * @param alogPath
	 *            The logPath to set.
	 */
	public final void setLogPath(String alogPath) {
		this.logPath = alogPath;
	}

	/**
	 * One tab-separated name and value per line, for display only.
	 */
	public String toString() {
		return "outputPath:\t" + outputPath + "\ntempPath:\t" + tempPath
				+ "\nconnectionPath:\t" + connectionPath+ "\ndriverPath:\t" + driverPath
				+ "\nlogPath:\t" + logPath;

	}
}
