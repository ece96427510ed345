package xdbc.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XQuery function declarations that generated queries may call. Each declaration is written
 * without its closing ";", which XBusFlowExpression adds when it puts the declaration in front of
 * a query that uses the function's name.
 */
public class XqueryFunction {
	// 匹配函数声明中的函数名
	public static final String regex = "declare\\s+function\\s+([\\w.-]+:[\\w.-]+)";

	// 去掉重复结点，结点按 deep-equal 比较
	private static final String DISTINCT_NODES = "declare function local:distinct-nodes($arg as node()*) as node()* "
			+ "{ for $a at $apos in $arg "
			+ "let $before := $arg[position() < $apos] "
			+ "where every $b in $before satisfies not(deep-equal($a, $b)) "
			+ "return $a }";

	public static List<String> readXqueryFunction() {
		List<String> functions = new ArrayList<String>();
		// A new list on every call, so callers may add to it.
		functions.add(DISTINCT_NODES);
		return functions;
	}

	/**
	 * Returns the first group of the first match of regex in text, or the whole match when the
	 * pattern has no group; null when nothing matches.
	 */
	public static String getMatchedString(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// find, not matches: the declaration may sit anywhere in the text.
		if (!m.find())
			return null;
		// With the class's regex, "declare function local:distinct-nodes(" gives
		// "local:distinct-nodes".
		return m.groupCount() > 0 ? m.group(1) : m.group();
	}
}
