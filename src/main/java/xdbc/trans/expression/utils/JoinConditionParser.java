/*
 * Rewrites a textual join condition into SQL text for one database type. Component names before a
 * dot become mapped table names, field names get per-database quoting, and string constants become
 * single-quoted literals. parse scans left to right with currentPos and pushes typed ConditionPart
 * entries on a stack. A comparison merges at once with the operand on top of the stack, a ')'
 * folds everything back to its '(' into one part, and mergeAllResult finally joins the stack into
 * a single string. The scanning helpers report matched text through currentContent, and each
 * instance holds one condition, since parse resets currentPos but never clears the stack.
 */
package xdbc.trans.expression.utils;

import java.util.HashMap;
import java.util.Stack;

import xdbc.trans.expression.XDatasourceExpression;

public class JoinConditionParser {
    
    /**
     * One token or merged fragment: type is one of the constants below and expContent is the SQL
     * text that will be emitted for it.
     */
    private static class ConditionPart{
        public static final int PARSE_FILEDNAME = 1;
        public static final int PARSE_CONSTANT = 2;
        public static final int PARSE_COMPARE = 3;
        public static final int PARSE_LOGIC = 4;
        public static final int PARSE_LEFT_PARENTHESIS = 5;
        public static final int PARSE_RIGHT_PARENTHESIS = 6;
        public static final int PARSE_MERGE_COMPARE = 7;
        public static final int PARSE_MERGE_PARENTHESIS = 8;
        
        public int type;
        public String expContent;
        
        public ConditionPart(int type, String expContent){
            this.type = type;
            this.expContent = expContent;
        }
        
    }
    
    /**
     * Parts sit in source order with the earliest at the bottom, so the merge methods pop from the
     * top and insert at the front to restore left-to-right order.
     */
    Stack<ConditionPart> stack = new Stack<ConditionPart>();//维护parsing阶段的栈
    
    //parsing使用的输入参数
    String joinCondition = null;
    int dbType = -1;
    HashMap<String,String> componentName_tableName;
    /**
     * Length of the trimmed condition; every scan is bounded by it.
     */
    int length = -1;
    
    //current parsing step
    int currentPos;
    /**
     * Output slot for isLogic, isCompare and isConstantDigit, which put the matched text here for
     * parse to read right after a successful call.
     */
    String currentContent = null;
    
    public JoinConditionParser(String joinCondition, int dbType, HashMap<String,String> componentName_tableName){
        // Trimming removes trailing blanks, so ignoreSpace at the top of the loop always stops on
        // a real character; an empty condition makes getChar(0) throw
        // StringIndexOutOfBoundsException on the first pass.
        this.joinCondition = joinCondition.trim();
        this.dbType = dbType;
        this.length = this.joinCondition.length();
        this.componentName_tableName = componentName_tableName;
    }
    
    public String parse() throws Exception {
        currentPos = 0;
        do{
            ignoreSpace();

            char c = getChar(currentPos);
            
            if(c == '('){
                ConditionPart cp = new ConditionPart(ConditionPart.PARSE_LEFT_PARENTHESIS, c+"");
                stack.push(cp);
                currentPos++;
            }
            else if(c == ')'){
                // Folds the group first and only then steps past ')', so the ')' itself is never
                // scanned as a token.
                mergeParenthesis();
                currentPos++;
            }
            else if(c == '\'' || c == '"'){
                String constantString = readConstantString();
                constantString = workonConstantString(constantString);
                ConditionPart cp = new ConditionPart(ConditionPart.PARSE_CONSTANT, constantString);
                stack.push(cp);
            }else{
                // The order of tests matters: keywords are tried before field names so "and"/"or"
                // are not read as fields, and operators before numbers.
                if(isLogic()){
                    
                    ConditionPart cp = new ConditionPart(ConditionPart.PARSE_LOGIC, currentContent);
                    stack.push(cp);
                }
                else if(isCompare()){
                    // The right operand is read right away, and it may be a quoted string, a
                    // number or a component.field name.
                    String compare = currentContent;
                    ignoreSpace();
                    char c2 = getChar(currentPos);
                    String compareRightObject = null;
                    if(c2=='\'' || c2=='"'){
                        compareRightObject = readConstantString();
                        compareRightObject = workonConstantString(compareRightObject);
                    }else{
                        if(isConstantDigit()){
                            compareRightObject = currentContent;
                        }else{
                            //filedname
                            compareRightObject = readFieldName();
                            if(compareRightObject.isEmpty()){
                                throw new Exception("error!");
                            }
                            compareRightObject = replaceTableName(compareRightObject);
                            compareRightObject = workonField(compareRightObject);
                        }
                    }
                    
                    // The left operand must be the part pushed just before the operator and must
                    // be a plain constant or field. For a dbType with no quoting branch and A
                    // mapped to t, "A.x = 1" pops "t.x" and pushes "t.x=1", with no spaces around
                    // the operator.
                    ConditionPart cp = stack.pop();
                    if(cp.type!=ConditionPart.PARSE_CONSTANT){
                        if(cp.type!=ConditionPart.PARSE_FILEDNAME){
                            throw new Exception("error!");
                        }
                    }
                    String compareExp = cp.expContent+compare+compareRightObject;
                    ConditionPart comparePart = new ConditionPart(ConditionPart.PARSE_MERGE_COMPARE, compareExp);
                    stack.push(comparePart);
                }
                else if(isConstantDigit()){//数字型常量
                    String digitStr = currentContent;
                    ConditionPart cp = new ConditionPart(ConditionPart.PARSE_CONSTANT, digitStr);
                    stack.push(cp);
                }else{
                    //filedname
                    String fieldName = readFieldName();
                    fieldName = replaceTableName(fieldName);
                    fieldName = workonField(fieldName);
                    ConditionPart cp = new ConditionPart(ConditionPart.PARSE_FILEDNAME, fieldName);
                    stack.push(cp);
                }
                
                
            }
            
        }while(currentPos<length);
        
        return mergeAllResult();
    }

    /**
     * Leftover constants or field names mean a comparison never got its operator, so they are
     * rejected; two non-logic parts may not sit next to each other. For example "(A.x = 1) and A.y
     * = 2" ends as "( t.x=1 ) and t.y=2 ", with a trailing space.
     */
    private String mergeAllResult() throws Exception {
        StringBuffer allResult = new StringBuffer();
        while(!stack.isEmpty()){
            ConditionPart cp = stack.pop();
            
            if(cp.type==ConditionPart.PARSE_COMPARE || cp.type==ConditionPart.PARSE_CONSTANT || cp.type==ConditionPart.PARSE_FILEDNAME){
                throw new Exception("error!");
            }
            
            if(cp.type!=ConditionPart.PARSE_LOGIC){
                if(!stack.isEmpty()){
                    ConditionPart cp2 = stack.peek();
                    if(cp2.type!=ConditionPart.PARSE_LOGIC){
                        throw new Exception("error!");
                    }
                }
            }
            
            allResult.insert(0, cp.expContent + " ");
        }
        return allResult.toString();
    }

    /**
     * 合并一个括号内的内容
     * @throws Exception 
     */
    private void mergeParenthesis() throws Exception {
        // Starts from ")" and prepends popped parts until the first '(' is reached. The same
        // separation rule applies, except that '(' may also sit directly below a part.
        StringBuffer content = new StringBuffer(")");
        while(!stack.isEmpty()){
            ConditionPart cp = stack.pop();
            if(cp.type==ConditionPart.PARSE_LEFT_PARENTHESIS){
                content.insert(0, "( ");
                break;
            }
            
            if(cp.type==ConditionPart.PARSE_COMPARE || cp.type==ConditionPart.PARSE_CONSTANT || cp.type==ConditionPart.PARSE_FILEDNAME){
                throw new Exception("error!");
            }
            
            if(cp.type!=ConditionPart.PARSE_LOGIC){
                if(!stack.isEmpty()){
                    ConditionPart cp2 = stack.peek();
                    if(cp2.type!=ConditionPart.PARSE_LOGIC && cp2.type!=ConditionPart.PARSE_LEFT_PARENTHESIS){
                        throw new Exception("error!");
                    }
                }
            }

            content.insert(0, cp.expContent + " ");
        }
        
        // The group is pushed as one part, so outer levels treat it like a single comparison.
        ConditionPart newcp = new ConditionPart(ConditionPart.PARSE_MERGE_PARENTHESIS, content.toString());
        stack.push(newcp);
    }

    /**
     * 启动后当前位置是第一个引号
     * 同时currentPos会移动到引号的右侧
     * @return
     */
    private String readConstantString() {
        // There is no escape handling: the value ends at the next quote of the same kind, so 'a"b'
        // keeps the double quote. If no closing quote exists, the rest of the string is taken and
        // currentPos ends at length+1, which still ends the parse loop.
        StringBuffer value = new StringBuffer();
        
        char tag = joinCondition.charAt(currentPos);
        currentPos++;
        
        while(currentPos<length){
            char c = joinCondition.charAt(currentPos);
            if(c==tag){
                break;
            }else{
                value.append(c);
                currentPos++;
            }
        }
        // Steps past the closing quote.
        currentPos++;
        
        return value.toString();
    }

    private String readFieldName() {
        StringBuffer fieldName = new StringBuffer();
        
        // If the current character is already a delimiter, for example a lone '!', the result is
        // empty; the compare branch rejects this, and elsewhere replaceTableName throws.
        char endArray[] = new char[]{' ','=','!','>','<','(',')','\'','"'};
        
        while(currentPos<length){
            char c = joinCondition.charAt(currentPos);
            
            boolean end = false;
            for(int i=0; i<endArray.length; i++){
                if(c==endArray[i]){
                    end = true;
                    break;
                }
            }
            
            if(end){
                break;
            }
            else{
                fieldName.append(c);
                currentPos++;
            }
            
        }
        
        return fieldName.toString();
    }
    
    /**
     * 将组件名替换为对应的表名
     * @return
     * @throws Exception 
     */
    private String replaceTableName(String name) throws Exception {
        
        // Splits at the first dot, so "A.b.c" gives component "A" and remainder "b.c". With Map
        // mapped to map, "Map.ID" becomes "map.ID".
        int pointPos = name.indexOf('.');
        if(pointPos<0 || pointPos==(name.length()-1))//无效的名称,. 不存在
        {
            throw new Exception("error");
        }
        
        String componentName = name.substring(0, pointPos);
        String tableName = componentName_tableName.get(componentName);
        return tableName + "." + name.substring(pointPos+1);
    }
    
    private String workonField(String name) throws Exception{
        // Runs after replaceTableName, so tablename here is already the mapped name.
        int pointPos = name.indexOf('.');
        if(pointPos<0 || pointPos==(name.length()-1))//无效的名称,. 不存在
        {
            throw new Exception("error");
        }
        
        String tablename = name.substring(0, pointPos);
        String fieldname = name.substring(pointPos+1);
        
        String newkeyString = tablename +"." + fieldname;
        if (dbType == XDatasourceExpression.DATA_DB_SQLSERVER){
            // Bracket quoting doubles any ']' inside the name, so "t.a]b" becomes "t.[a]]b]".
            newkeyString = tablename + ".[" + fieldname.replace("]", "]]") + "]";
        } else if (dbType == XDatasourceExpression.DATA_DB_MYSQL){
            // Backtick quoting doubles inner backticks, so "t.a`b" becomes "t.`a``b`".
            newkeyString = tablename + ".`" + fieldname.replace("`", "``") + "`";
        } else if (dbType == XDatasourceExpression.DATA_DB_ORACLE){
            newkeyString = tablename + ".\"\"" + fieldname + "\"\"";
        }

        return newkeyString;
    }

    private String workonConstantString(String constantString) {
        // Both quote kinds are doubled, and the result is then wrapped in single quotes, so it's
        // becomes 'it''s'.
        String newString = constantString.replace("'", "''").replace("\"", "\"\"");
        return "'"+newString + "'";
    }

    /**
     * 在读取的过程中忽略掉空格字符。
     * 启动时当前位置在空格字符，结束时当前位置在非空格字符
     */
    private void ignoreSpace() {
        // Only the ' ' character is skipped; tabs and newlines stay part of tokens.
        while(currentPos<length && joinCondition.charAt(currentPos)==' '){
            currentPos++;
        }
    }
    
    /**
     * no space before c
     * @return
     */
    private boolean isLogic() {
        boolean isLogic = false;
        
        int p = currentPos;
        //and
        if(joinCondition.charAt(p)=='a' && joinCondition.charAt(p+1)=='n' && joinCondition.charAt(p+2)=='d'){
            currentContent = "and";
            p+=3;
        }
        else if(joinCondition.charAt(p)=='o' && joinCondition.charAt(p+1)=='r'){
            currentContent = "or";
            p+=2;
        }
        else{
            return false;
        }
        
        //关键字后面必须是分隔符
        char c = joinCondition.charAt(p);
        char carray[] = {' ','(',')','>','<','=','!','\'','"'};
        for(int i=0; i<carray.length; i++){
            if(c==carray[i]){
                isLogic = true;
                currentPos = p;
                break;
            }
        }
        
        return isLogic;
    }
    
    private boolean isCompare() {
        int p = currentPos;
        // Two-character operators are tested first so "<=" and ">=" are not split into "<" or ">"
        // followed by "=".
        if(joinCondition.charAt(p)=='<' && joinCondition.charAt(p+1)=='='){
            currentContent = "<=";
            currentPos += 2;
            return true;
        }
        else if(joinCondition.charAt(p)=='>' && joinCondition.charAt(p+1)=='='){
            currentContent = ">=";
            currentPos += 2;
            return true;
        }
        else if(joinCondition.charAt(p)=='=' || joinCondition.charAt(p)=='<' || joinCondition.charAt(p)=='>'){
            currentContent = joinCondition.charAt(p)+"";
            currentPos += 1;
            return true;
        }
        else if(joinCondition.charAt(p)=='!' && joinCondition.charAt(p+1)=='='){
            currentContent = joinCondition.charAt(p)+""+joinCondition.charAt(p+1);
            currentPos += 2;
            return true;
        }
        else{
            return false;
        }
    }
    
    private boolean isConstantDigit(){
        int pos = currentPos;
        StringBuffer digitStr = new StringBuffer();
        char endArray[] = new char[]{' ','=','!','>','<','(',')','\'','"'};
        
        while(pos<length){
            char c = joinCondition.charAt(pos);
            // A dot is accepted only after at least one digit, and any number of dots is allowed,
            // so "1.2.3" passes.
            if(Character.isDigit(c) || (c=='.' && digitStr.length()>0)){
                digitStr.append(c);
                pos++;
            }else{
                break;
            }
        }
        if(digitStr.length()==0){
            return false;
        }
        
        if(pos==length){
            currentContent = digitStr.toString();
            currentPos = pos;
            return true;
        }
        
        // The number must be followed by a delimiter. "123table1.x" fails this check, leaves
        // currentPos untouched and is then read as a field name, as the "123table1" entry in main
        // relies on.
        char c = joinCondition.charAt(pos);
        boolean end = false;
        for(int i=0; i<endArray.length; i++){
            if(c==endArray[i]){
                end = true;
                break;
            }
        }
        
        if(end){
            currentContent = digitStr.toString();
            currentPos = pos;
            return true;
        }
        
        return false;
    }
    
    private char getChar(int p){
        return joinCondition.charAt(p);
    }
    
    /**
     * Parses "Map.ID = 123" with dbType 0 and prints the resulting SQL text, or the stack trace if
     * parsing throws.
     */
    public static void main(String args[]){

        String con = "Map.ID = 123";
        HashMap<String,String> componentName_tableName = new HashMap<String, String>();
        componentName_tableName.put("import_1", "import_1");
        componentName_tableName.put("import_2", "import_2");
        componentName_tableName.put("Map", "map");
        componentName_tableName.put("123table1", "table1");
        JoinConditionParser p = new JoinConditionParser(con, 0, componentName_tableName);
        
    	try {
		
			String result = p.parse();
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }
    
}
