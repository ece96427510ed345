/*
 * Turns a data-source type and a row range min..max into a positioned select statement. parseSQL
 * picks the subclass that matches the type constant, and that subclass builds the SQL.
 */
package xdbc.trans.expression.utils;

import java.util.List;

import xdbc.trans.expression.XDatasourceExpression;

public abstract class SQLPosition {
    protected abstract String makeSQL(List<String> fields, String tablename, int min, int max);
    
    /**
     * Each call creates a fresh strategy object; the fields and tablename are passed through
     * unchanged to makeSQL.
     */
    public static final String parseSQL(int DBType, List<String> fields, String tablename, int min, int max){
        SQLPosition sp = null;
        switch(DBType){
	        case XDatasourceExpression.DATA_DB_SQLSERVER:
	            sp = new SQLServerPosition();
	            break;
	        case XDatasourceExpression.DATA_DB_ORACLE:
	            sp = new OraclePosition();
	            break;
	        case XDatasourceExpression.DATA_DB_MYSQL:
	            sp = new MySQLPosition();
	            break;
	        case XDatasourceExpression.DATA_EXCEL:
	            sp = new ExcelPosition();
	            break;
	        case XDatasourceExpression.DATA_CSV:
	            sp = new CSVPosition();
	            break;
        }
        
        return sp.makeSQL(fields, tablename, min, max);
    }
}
