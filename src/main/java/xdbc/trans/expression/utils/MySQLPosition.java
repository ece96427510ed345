package xdbc.trans.expression.utils;

import java.util.List;

public class MySQLPosition extends SQLPosition{

    @Override
    protected String makeSQL(List<String> fields, String tablename, int min, int max) {
        String sql = "";
        
        if(min==0){
            min = 1;
        }
        
        int num1 = min -1;
        int num2 = max - min + 1;
        
        sql = "select * from "+tablename+" limit "+num1+" , "+num2;
        
        return sql;
    }
    
}
