/*
 * Hands out unique XQuery variable names such as "$val_0" from one shared counter.
 */
package xdbc.trans.expression.utils;

public class XQueryVariableManager {
    public static int valCount = -1;
    
    public synchronized static String createVal(){
        // Synchronized so concurrent callers never get the same number; the counter wraps to 0 at
        // Integer.MAX_VALUE.
        valCount = (valCount+1) % Integer.MAX_VALUE;
        return "$val_"+valCount;
    }
}
