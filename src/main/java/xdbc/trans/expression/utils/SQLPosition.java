package xdbc.trans.expression.utils;

import java.util.List;

public abstract class SQLPosition {
    protected abstract String makeSQL(List<String> fields, String tablename, int min, int max);
    
    public static final String parseSQL(int DBType, List<String> fields, String tablename, int min, int max){
        SQLPosition sp = null;
        switch(DBType){
	        case 0:
	            sp = new SQLServerPosition();
	            break;
	        case 1:
	            sp = new OraclePosition();
	            break;
	        case 2:
	            sp = new MySQLPosition();
	            break;
	        case 5:
	            sp = new ExcelPosition();
	            break;
	        case 9:
	            sp = new CSVPosition();
	            break;
        }
        
        return sp.makeSQL(fields, tablename, min, max);
    }
}
