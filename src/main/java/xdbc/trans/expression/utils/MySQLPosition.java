/*
 * Builds a MySQL LIMIT query for 1-based inclusive rows min..max.
 */
package xdbc.trans.expression.utils;

import java.util.List;

public class MySQLPosition extends SQLPosition{

    @Override
    protected String makeSQL(List<String> fields, String tablename, int min, int max) {
        if(min==0){
            min = 1;
        }
        
        int skipCount = min -1;
        // For min=11 and max=20 this gives "limit 10 , 10"; a min of 0 is treated as 1.
        int rowCount = max - min + 1;
        
        return "select * from "+tablename+" limit "+skipCount+" , "+rowCount;
    }
    
}
