/*
 * Holds a namespace prefix together with its URL.
 */
package xdbc.trans.expression.utils;

public class Namespace {
    public String namespacePrefix = null;
    public String namespaceURL = null;
}
