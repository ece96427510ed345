package xdbc.jdbc.xls.store;

import java.io.InputStream;

/**
 * The workbook that the next connection of the xls driver reads.
 */
public class XLSSchema {
	private static InputStream inputStream;

	public static void setInputStream(InputStream stream) {
		inputStream = stream;
	}
}
