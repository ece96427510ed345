package xdbc.trans.expression.utils;

import java.util.List;

public class SQLServerPosition  extends SQLPosition{

    @Override
    protected String makeSQL(List<String> fields, String tablename, int min, int max) {
        String sql = "";
        
        if(min==0){
            min = 1;
        }
        
        int num1 = max -min + 1 ;
        int num2 = min -1;
        
        String field = fields.get(0);
        sql = "select top "+num1+" * from "+tablename +" where( " + field + " not in (select top "+num2+" "+field+" from "+tablename+"))";
        
        return sql;
    }

}
