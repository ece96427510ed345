package xdbc.trans.expression.utils;

import java.util.List;

public class ExcelPosition extends SQLPosition{
	@Override
	protected String makeSQL(List<String> fields, String tablename, int min,
			int max) {
		String sql = "";
		// rows min..max: top (max-min+1) rows whose first field is not among the first (min-1)
		if(min == 0) min =1;
		int num1 = max - min + 1;
		int num2 = min-1;
		String field = fields.get(0);
		sql = "select top " + num1+" * from "+tablename + "  where (" + field + "  not in  (select top " + num2 + " "+field + 
				" from "+tablename +"))";
		return sql;
	}

}
