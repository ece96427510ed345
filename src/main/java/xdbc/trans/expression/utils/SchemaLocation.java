/*
 * Holds a namespace prefix together with its schema location URL.
 */
package xdbc.trans.expression.utils;

public class SchemaLocation {
    public String namespacePrefix = null;
    public String schemaLocationURL = null;
}
