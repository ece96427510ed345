/*
 * Configuration passed to XBusFlowParser; it currently has no members.
 */
package xdbc.trans;

public class XBusFlowConfiguration {
}
