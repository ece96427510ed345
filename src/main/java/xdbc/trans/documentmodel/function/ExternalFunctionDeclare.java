package xdbc.trans.documentmodel.function;

import java.util.HashMap;
import java.util.HashSet;

public class ExternalFunctionDeclare {
	/**
	 * Static state is shared by every translation in the JVM and is never cleared.
	 */
	private static HashMap hm = new HashMap();
    
    private static HashSet hs=new HashSet();
    /**
     * generate function declare
     * 
     * @param packageStr,
     *            such as java.lang.math;
     */
    public static String generateDeclare(String packageStr) {
        String declare = "";
        String namespace = "";
        String lowerPackage = packageStr.toLowerCase();
        // The namespace prefix is the last lowercased segment, e.g. "java.lang.Math" gives "math".
        if (packageStr.contains(".")) {
            namespace = lowerPackage.substring(lowerPackage.lastIndexOf(".") + 1);
        }
        else {
            namespace = lowerPackage;
        }
        
        //namespace不能重复
        if(hs.contains(namespace)){
            namespace=namespace+"a";
        }
        
        // A repeated call for the same package overwrites its earlier prefix.
        hm.put(packageStr, namespace);
        
        hs.add(namespace);
        
        declare = "declare namespace " + namespace + "=\"java:" + packageStr
                + "\";";
        return declare;

    }

    /**
     * get namespace
     * 
     * @param packageStr
     * @return String
     */

    public static String getNameSpace(String packageStr) {
        String namespace = "";
        return (String) hm.get(packageStr);
    }

}
