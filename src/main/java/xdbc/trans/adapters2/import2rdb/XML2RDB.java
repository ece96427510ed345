package xdbc.trans.adapters2.import2rdb;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.xquery.XQResultSequence;

/**
 * Writes the records of a query result into database tables.
 */
public class XML2RDB {

	public XML2RDB(XQResultSequence data, Properties properties, HashMap mappingFields, HashMap xpath2Type, HashMap tablePath) {
	}

	public void import2Database(StringBuffer log, Boolean[] flag) throws Exception {
		throw new UnsupportedOperationException("XML2RDB");
	}
}
