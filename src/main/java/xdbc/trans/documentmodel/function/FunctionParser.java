/*
 * Splits a Java method signature string into return type, class name, method name and parameter
 * list using one regular expression that runs once from the constructor; the getters then expose
 * the pieces.
 */
package xdbc.trans.documentmodel.function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionParser {
	private String packageName;

	private String className;

	private String functionName;

	private String returnType;

	private String parameter;

	public FunctionParser(String str) {
		parse(str);
	}

	private String functionType = null;

	/**
	 * @return Returns the functionName.
	 */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * @return Returns the returnType.
	 */
	public String getReturnType() {
		return returnType;
	}

	/**
	 * @return Returns the parameter.
	 */
	public String getParameter() {
		return parameter;
	}

	/**
	 * @return Returns the className.
	 */
	public String getClassName() {
		return className;
	}

	private void parse(String str) {

		// Group 1 or 2 catches static before or after public, group 3 the return type, group 4 the
		// dotted class-and-method name, and group 5 comma-separated parameter types with no
		// spaces; an empty parameter list does not match.
		String regex = "(static\\s+)?public\\s+(static\\s+)?" + "(\\w+[.\\w]*)" + "\\s+"
				+ "(\\w+[.\\w]*)" + "\\(" + "(\\w+[.\\w]*(,\\w+[.\\w]*)*)"
				+ "\\)";

		Pattern p = Pattern.compile(regex);

		Matcher matcher = p.matcher(str);
		String leadingStatic;
		String trailingStatic;

		String functionFullName;

		// If there are several matches the last one wins; if there are none, every field stays
		// null.
		while (matcher.find()) {
			leadingStatic=matcher.group(1);
			trailingStatic=matcher.group(2);
			if(leadingStatic!=null) functionType=leadingStatic;
			else if(trailingStatic!=null) functionType=trailingStatic;
			returnType = matcher.group(3);
			functionFullName = matcher.group(4);
			functionName = functionFullName.substring(functionFullName
					.lastIndexOf(".") + 1);
			// For the sample in main, "tet.Add.add" splits into class "tet.Add" and name "add";
			// the name must contain a dot, because lastIndexOf returning -1 makes this substring
			// throw.
			className = functionFullName.substring(0, functionFullName
					.lastIndexOf("."));
			parameter = matcher.group(5);

		}
	}

	public static void main(String args[]) {
		FunctionParser fp = new FunctionParser(
				"public static java.jang.String tet.Add.add(java.lang.String,java.lang.String)");
		System.out.println(fp.getFunctionName());
		System.out.println(fp.getParameter());
		System.out.println(fp.getReturnType());
		System.out.println(fp.getClassName());
	}

}
