/*
 * Flow context type; it currently has no members.
 */
package xdbc.trans;

public class XBusFlowContext {
	
}
