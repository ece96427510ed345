/*
 * Holds integer codes for the kinds of step a flow can contain, and maps a bound database to one
 * of the datasource type codes of XDatasourceExpression. getDBType binds the uuid through
 * Adapter.DB, opens a connection, reads only the product name from its metadata and closes the
 * connection in every path. It then matches that name against three product names.
 */
package xdbc.trans;

import com.actionsoft.cc.Adapter;

import java.sql.Connection;
import java.sql.SQLException;

import xdbc.trans.expression.XDatasourceExpression;
import xdbc.trans.utils.XMLException;

/**
 * Codes fall in ranges: 1 to 6 for sources, 300 to 371 for operations, 400 to 404 for aggregates,
 * and 450 to 483 for expressions and output. Variants are numbered just after a base code, as with
 * SORT 350 and its variants 351 and 352.
 */
public class MAT {
	public static final int RDB = 3;
	public static final int CSV = 1;							
	public static final int XML = 4;
	public static final int EXCEL = 5;
	public static final int CONST = 6;
	
	public static final int FILTER = 300;
	public static final int CONDITIONFILTER = 301;
	public static final int ORDINALFILTER = 302;
	
	public static final int EASYMERGE = 311;
	public static final int ISOSTRUCTUREMERGE = 312;
	
	public static final int JOIN = 320;
	public static final int JOIN_NESTED = 321;
	
	public static final int GROUP_SEQUENCE = 331;
	public static final int GROUP_COMPOSE = 332;
	
	public static final int UNGROUP =340;
	
	public static final int SORT = 350;
	public static final int ASCENDINGSORT = 351;
	public static final int DESCENDINGSORT = 352;
	
	public static final int MAPPING = 360;					
	
	public static final int MAPPING_WITHFUNCTION = 362;
	
	public static final int DATAMAPPINGFromDB = 365;
	public static final int DATAMAPPINGFromConst = 366;
	
	public static final int WEBSERVICE = 370;
	
	public static final int COUNT = 401;
	public static final int AVERAGE = 400;
	public static final int MAX = 403;
	public static final int MIN = 402;
	public static final int SUM = 404;
	
	
	public static final int JARFUNCTION = 371;
	
	public static final int EXPRESSION  = 450;
	public static final int OUTPUT_MAPPING = 480;
	public static final int OUTPUT = 481;
	
	public static final int OUTPUT_CSV = 482;
	public static final int OUTPUT_RDB = 483;
	
	/**
	 * Any failure while binding, opening or reading metadata is rethrown as an XMLException that
	 * carries only the original message text.
	 */
	public static int getDBType(String uuid) throws XMLException{
		Connection conn = null;
		Adapter.DB db = null;
		String driverName = null;
		try {
			db = Adapter.DB.binding(uuid);
			conn = db.open();
			driverName = conn.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			throw new XMLException(e.getMessage());
		}finally{
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				throw new XMLException(e.getMessage());
			}
		}
		// Matching is exact and case-sensitive, so any other spelling or any other product ends in
		// the exception below.
		if( driverName.equals("Microsoft SQL Server"))
			return XDatasourceExpression.DATA_DB_SQLSERVER;
		else if (driverName.equals("Oracle"))
			return XDatasourceExpression.DATA_DB_ORACLE;
		else if (driverName.equals("MySQL"))
			return XDatasourceExpression.DATA_DB_MYSQL;
		else{
			throw new XMLException("the type of database can not be identified.");
		}
	}
}
