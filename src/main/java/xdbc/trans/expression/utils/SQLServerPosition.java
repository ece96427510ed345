/*
 * Pages SQL Server rows with TOP and a NOT IN subquery on the first field.
 */
package xdbc.trans.expression.utils;

import java.util.List;

public class SQLServerPosition  extends SQLPosition{

    @Override
    protected String makeSQL(List<String> fields, String tablename, int min, int max) {
        if(min==0){
            min = 1;
        }
        
        int rowCount = max -min + 1 ;
        int skipCount = min -1;
        
        String field = fields.get(0);
        // For min=11 and max=20, this selects the top 10 rows whose first field is not among the
        // top 10 values of that field.
        return "select top "+rowCount+" * from "+tablename +" where( " + field + " not in (select top "+skipCount+" "+field+" from "+tablename+"))";
    }

}
