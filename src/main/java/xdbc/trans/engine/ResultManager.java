/*
 * Wraps a result in <allResult><result0>…</result0></allResult> after removing a leading XML
 * declaration.
 */
package xdbc.trans.engine;

public class ResultManager {
	/**
	 * 整理格式 如果以<?xml开头则删除此行，并将结果包装在allResult中
	 */
	public static StringBuffer formatResult(StringBuffer result){
		StringBuffer allResult = new StringBuffer("<allResult>");
		// The buffer needs at least five characters, or charAt throws.
		if(result.charAt(0)=='<'&&result.charAt(1)=='?'&&
		   result.charAt(2)=='x'&&result.charAt(3)=='m'&&
		   result.charAt(4)=='l')
			result.delete(0, result.indexOf(">")+1);
		allResult.append("<result0>");
		allResult.append(result);
		allResult.append("</result0>");
		allResult.append("</allResult>");
		return allResult;
	}
}
