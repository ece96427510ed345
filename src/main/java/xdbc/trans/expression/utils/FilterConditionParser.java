/*
 * Turns a plain filter condition into SQL text by scanning it left to right with one shared cursor
 * and a stack of typed parts. parse reads one token per pass. A comparison operator pops the left
 * operand already on the stack and pushes the finished comparison, and a ')' folds everything back
 * to its '(' into one part. At the end mergeAllResult joins what is left. Field names are quoted
 * according to dbType and string constants are re-quoted, so the output keeps the token order of
 * the input but not its spacing.
 */
package xdbc.trans.expression.utils;

import java.util.Stack;

import xdbc.trans.expression.XDatasourceExpression;

public class FilterConditionParser {
	
	/**
	 * One stack entry: the MERGE types carry already assembled text such as a whole comparison or
	 * bracketed group, the others a single token.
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
		public ConditionPart(int type,String expContent){
			this.type = type;
			this.expContent = expContent;
		}
	}
	Stack<ConditionPart> stack = new Stack<ConditionPart>();
	String filterCondition = null;
	int dbType = -1;
	int length = -1;
	int currentPos;
	/**
	 * Written by isLogic, isCompare and isConstantDigit when they return true, and read straight
	 * after that call before another such call overwrites it.
	 */
	String currentContent = null;
	
	public FilterConditionParser(String filterCondition,int dbType){
		// Trimming means an empty or all-blank condition has length zero, so the first getChar in
		// parse throws.
		this.filterCondition = filterCondition.trim();
		this.dbType = dbType;
		length = this.filterCondition.length();
	}
	
	
	public String parse() throws Exception{
		currentPos = 0;
		do{
			ignoreSpace();
			char c = getChar(currentPos);
			if(c == '('){
				ConditionPart cp = new ConditionPart(ConditionPart.PARSE_LEFT_PARENTHESIS,c+"");
				stack.push(cp);
				currentPos ++;
				continue;
			}
			if(c == ')'){
				mergeParenthesis();
				currentPos ++;
				continue;
			}
			if(c == '\'' || c == '"'){
				String constantString = readConstantString();
				constantString = workonConstantString(constantString);
				ConditionPart cp = new ConditionPart(ConditionPart.PARSE_CONSTANT,constantString);
				stack.push(cp);
				continue;
			}
			
			// Logic words are tried before comparisons, numbers and field names, so and/or
			// followed by a delimiter are never taken as fields.
			if(isLogic()){
				ConditionPart cp = new ConditionPart(ConditionPart.PARSE_LOGIC,currentContent);
				stack.push(cp);
			}else if(isCompare()){
				String compare = currentContent;
				ignoreSpace();
				c = getChar(currentPos);
				String compareRightObject = null;
				if(c == '\'' || c == '"'){
					compareRightObject = readConstantString();
					compareRightObject = workonConstantString(compareRightObject);
				}
				else if(isConstantDigit()){
					compareRightObject = currentContent;
				}
				else{
					compareRightObject = readFieldName();
					if(compareRightObject.isEmpty()){
						throw new Exception("error!");
					}
					compareRightObject = workonField(compareRightObject);
				}
				// The left operand was pushed on an earlier pass and must be a single field or
				// constant, so a comparison after ')' or after another comparison throws; with
				// nothing before it, as in =1, pop throws EmptyStackException.
				ConditionPart cp = stack.pop();
				if(cp.type != ConditionPart.PARSE_FILEDNAME && cp.type != ConditionPart.PARSE_CONSTANT)
					throw new Exception("error!");
				String compareExp = cp.expContent+compare+compareRightObject;
				ConditionPart comparePart = new ConditionPart(ConditionPart.PARSE_MERGE_COMPARE,compareExp);
				stack.push(comparePart);
			}else if(isConstantDigit()){
				String digitStr = currentContent;
				ConditionPart cp = new ConditionPart(ConditionPart.PARSE_CONSTANT, digitStr);
				stack.push(cp);
			}else{
				String fieldName = readFieldName();
				if(fieldName.isEmpty())
					throw new Exception("error!");
				fieldName = workonField(fieldName);
				ConditionPart cp = new ConditionPart(ConditionPart.PARSE_FILEDNAME, fieldName);
				stack.push(cp);
			}
		}while(currentPos < length);
		
		return mergeAllResult();
	}
	
	/**
	 * Pops from the top and inserts each part at the front, so the input order is kept and every
	 * part is followed by a space. A part that is not a logic word must sit right above one or at
	 * the bottom, and a bare field or constant left over throws. For MySQL, ID>100 and name='a'
	 * leaves `ID`>100, and, `name`='a' on the stack, giving "`ID`>100 and `name`='a' ".
	 */
	private String mergeAllResult() throws Exception{
		StringBuffer allResult = new StringBuffer();
		while(!stack.isEmpty()){
			ConditionPart cp = stack.pop();
			if(cp.type == ConditionPart.PARSE_COMPARE || cp.type == ConditionPart.PARSE_CONSTANT 
					|| cp.type == ConditionPart.PARSE_FILEDNAME)
				throw new Exception("error!");
			if(cp.type != ConditionPart.PARSE_LOGIC){
				if(!stack.isEmpty()){
					ConditionPart cp2 = stack.peek();
					if(cp2.type != ConditionPart.PARSE_LOGIC)
						throw new Exception("error!");
				}
			}
			allResult.insert(0, cp.expContent + " ");
		}
		return allResult.toString();
	}
	
	/**
	 * Runs on ')': pops back to the nearest '(' with the same checks as mergeAllResult, except a
	 * part may also sit right after the '('. For MySQL, (a=1 or b=2) becomes the single part "(
	 * `a`=1 or `b`=2 )", which then counts as an operand beside logic words.
	 */
	private void mergeParenthesis() throws Exception{
		StringBuffer content = new StringBuffer(")");
		while(!stack.isEmpty()){
			ConditionPart cp = stack.pop();
			if(cp.type == ConditionPart.PARSE_LEFT_PARENTHESIS){
				content.insert(0, "( ");
				break;
			}
			if(cp.type == ConditionPart.PARSE_COMPARE || cp.type == ConditionPart.PARSE_CONSTANT 
					|| cp.type == ConditionPart.PARSE_FILEDNAME)
				throw new Exception("error!");
			if(cp.type != ConditionPart.PARSE_LOGIC){
				if(!stack.isEmpty()){
					ConditionPart cp2 = stack.peek();
					if(cp2.type != ConditionPart.PARSE_LOGIC && cp2.type != ConditionPart.PARSE_LEFT_PARENTHESIS)
						throw new Exception("error!");
				}
			}
			content.insert(0, cp.expContent + " ");
		}
		ConditionPart newcp = new ConditionPart(ConditionPart.PARSE_MERGE_PARENTHESIS,content.toString());
		stack.push(newcp);
	}
	
	
	
	/**
	 * Starts on the opening quote and reads up to the next quote of the same kind, so the other
	 * kind may appear inside; no escape is recognised. The cursor ends just past the closing
	 * quote.
	 */
	private String readConstantString(){
		StringBuffer str = new StringBuffer();
		char tag = filterCondition.charAt(currentPos);
		currentPos ++;
		while(currentPos < length){
			char c = filterCondition.charAt(currentPos);
			if(c == tag)
				break;
			str.append(c);
			currentPos ++;
		}
		currentPos ++;
		return str.toString();
	}
	
	/**
	 * Stops at a space, an operator character, a parenthesis or a quote; returns empty when the
	 * cursor already sits on one, and both callers throw on that.
	 */
	private String readFieldName(){
		StringBuffer fieldName = new StringBuffer();
		char[] endArray = {' ','=','!','>','<','(',')','\'','"'};
		while(currentPos < length){
			char c = filterCondition.charAt(currentPos);
			boolean end = false;
			for(int i=0;i<endArray.length;i++){
				if(c == endArray[i]){
					end = true;
					break;
				}
			}
			if(end)
				break;
			fieldName.append(c);
			currentPos ++;
		}
		return fieldName.toString();
	}
	
	
	/**
	 * For SQL Server the name goes in brackets with ']' doubled, so a]b becomes [a]]b]; for MySQL
	 * it goes in backticks with '`' doubled; a dbType not listed leaves it unchanged.
	 */
	private String workonField(String fieldname){
		String newkeyString = fieldname;
		if(dbType == XDatasourceExpression.DATA_DB_SQLSERVER)
			newkeyString = "["+fieldname.replace("]", "]]") + "]";
		else if(dbType == XDatasourceExpression.DATA_DB_MYSQL)
			newkeyString = "`"+fieldname.replace("`", "``") + "`";
		else if(dbType == XDatasourceExpression.DATA_DB_ORACLE)
			newkeyString = "\"\""+fieldname+"\"\"";
		return newkeyString;
	}
	
	/**
	 * Doubles both quote kinds and wraps the result in single quotes, so O'Brien becomes
	 * 'O''Brien'.
	 */
	private String workonConstantString(String constantString){
		String newString = constantString.replace("'", "''").replace("\"", "\"\"");
		return "'"+newString+"'";
	}
	
	
	/**
	 * Skips only the space character; tabs and newlines are left for the token readers.
	 */
	private void ignoreSpace(){
		while(currentPos <length ){
			char c = filterCondition.charAt(currentPos);
			if(c == ' '){
				currentPos ++;
			}
			else
				return;
		}
	}
	
	/**
	 * Accepts only lowercase and/or, and only when the next character is a delimiter, so android
	 * and order stay field names; the cursor moves only on success.
	 */
	private boolean isLogic(){
		boolean isLogic = false;
		int p = currentPos;
		if(filterCondition.charAt(p) == 'a' && filterCondition.charAt(p+1) == 'n' && filterCondition.charAt(p+2) == 'd'){
			currentContent = "and";
			p = p +3;
		}
		else if(filterCondition.charAt(p) == 'o' && filterCondition.charAt(p+1) == 'r'){
			currentContent = "or";
			p = p + 2;
		}
		else{
			return false;
		}
		char c = filterCondition.charAt(p);
		char[] carray = {' ','(',')','>','<','=','!','\'','"'};
		for(int i=0;i<carray.length;i++){
			if(c == carray[i]){
				isLogic = true;
				currentPos = p;
				break;
			}
		}
		return isLogic;
	}
	
	/**
	 * Two-character operators are tested first, so <= and >= are not split into < followed by =;
	 * '!' counts only as part of !=.
	 */
	private boolean isCompare(){
		int p = currentPos;
		if(filterCondition.charAt(p) == '<' && filterCondition.charAt(p+1) == '='){
			currentContent = "<=";
			currentPos = currentPos +2;
			return true;
		}else if(filterCondition.charAt(p) == '>' && filterCondition.charAt(p+1) == '='){
			currentContent = ">=";
			currentPos = currentPos +2;
			return true;
		}else if(filterCondition.charAt(p) == '=' || filterCondition.charAt(p) == '<' || filterCondition.charAt(p) == '>'){
			currentContent = filterCondition.charAt(p)+"";
			currentPos = currentPos +1;
			return true;
		}else if(filterCondition.charAt(p) == '!' && filterCondition.charAt(p+1) == '='){
			currentContent = filterCondition.charAt(p)+""+filterCondition.charAt(p+1);
			currentPos = currentPos +2;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks ahead without moving the cursor: digits, a '.' after the first character, and '-' only
	 * at the start. The number counts only if it ends the input or is followed by a delimiter, so
	 * 12abc fails here and is then read as a field name.
	 */
	private boolean isConstantDigit(){
		int pos = currentPos;
		StringBuffer digitStr = new StringBuffer();
		char[] endArray = {' ','=','!','>','<','(',')','\'','"'};
		while(pos < length){
			char c = filterCondition.charAt(pos);
			if(Character.isDigit(c) || (c == '.' && digitStr.length() > 0) || (c == '-' && pos == currentPos)){
				digitStr.append(c);
				pos++;
			}else
				break;
		}
		if(digitStr.length() == 0)
			return false;
		if(pos == length){
			currentContent = digitStr.toString();
			currentPos = pos;
			return true;
		}else{
			char c = filterCondition.charAt(pos);
			boolean end = false;
			for(int i=0;i<endArray.length;i++){
				if(c == endArray[i]){
					end = true;
					break;
				}
			}
			if(end){
				currentContent = digitStr.toString();
				currentPos = pos;
				return true;
			}else
				return false;
		}
	}
	
	private char getChar(int p){
		return filterCondition.charAt(p);
	}
	
	
	/**
	 * Demo that parses a condition with the constant left of the operator using dbType 0 and
	 * prints the SQL text or the stack trace.
	 */
	public static void main(String[] args){
		String con = "100 >ID ";
		FilterConditionParser p = new FilterConditionParser(con,0);
		try {
			String result = p.parse();
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
