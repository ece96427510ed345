/*
 * Pages Oracle rows min..max with an inner rownum filter, keeping only the requested fields.
 */
package xdbc.trans.expression.utils;

import java.util.Iterator;
import java.util.List;

public class OraclePosition extends SQLPosition{

    /**
     * select 字段列表 from (
                select 表.*,rownum r from 表
            where rownum<=max
            )
            where r>=min
     */
    @Override
    protected String makeSQL(List<String> fields, String tablename, int min, int max) {
        String fieldList = "";
        Iterator<String> iter = fields.iterator();
        while(iter.hasNext()){
            String oneField = iter.next();
            fieldList+=oneField+",";
        }
        // Drops the trailing comma left by the loop above.
        fieldList = fieldList.substring(0, fieldList.length()-1);
        
        String rownum = "r";
        int i = 1;
        // Picks a rownum alias that no requested field uses: "r", then "r1", "r2" and so on. If
        // the fields contain "r" and "r1", the alias becomes "r2".
        while(fields.contains(rownum)){
            rownum = "r" + i;
            i++;
        }
        
        String innerSelect = "(select "+tablename+".*,rownum " +rownum+ " from "+tablename+" where rownum<="+max+")";
        
        return "select "+fieldList+" from "+innerSelect+" where "+rownum+">="+min;
    }
    
}
