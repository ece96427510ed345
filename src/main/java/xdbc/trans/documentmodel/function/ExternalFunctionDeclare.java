/*
 * Produces XQuery namespace declarations that bind a Java package or class name to a prefix, and
 * remembers each prefix in static maps shared by all callers.
 */
package xdbc.trans.documentmodel.function;

import java.util.HashMap;
import java.util.HashSet;

public class ExternalFunctionDeclare {
	private static HashMap packageNamespaces = new HashMap();
    
    private static HashSet usedNamespaces=new HashSet();
    /**
     * generate function declare
     * 
     * @param packageStr,
     *            such as java.lang.math;
     */
    public static String generateDeclare(String packageStr) {
        // The prefix is the lower-cased last dotted segment, so "java.lang.Math" gives math; if
        // math is already used, one "a" is appended, giving matha.
        String namespace = "";
        String lowerPackage = packageStr.toLowerCase();
        if (packageStr.contains(".")) {
            namespace = lowerPackage.substring(lowerPackage.lastIndexOf(".") + 1);
        }
        else {
            namespace = lowerPackage;
        }
        
        //namespace不能重复
        if(usedNamespaces.contains(namespace)){
            namespace=namespace+"a";
        }
        
        // Calling again with the same packageStr replaces its stored prefix with the new one.
        packageNamespaces.put(packageStr, namespace);
        
        usedNamespaces.add(namespace);
        
        return "declare namespace " + namespace + "=\"java:" + packageStr
                + "\";";

    }

    /**
     * get namespace
     * 
     * @param packageStr
     * @return String
     */

    public static String getNameSpace(String packageStr) {
        return (String) packageNamespaces.get(packageStr);
    }

}
