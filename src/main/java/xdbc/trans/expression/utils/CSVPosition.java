/*
 * Position helper whose makeSQL builds no query and returns null.
 */
package xdbc.trans.expression.utils;

import java.util.List;

public class CSVPosition extends SQLPosition {

	@Override
	protected String makeSQL(List<String> fields, String tablename, int min,
			int max) {
		return null;
	}

}
