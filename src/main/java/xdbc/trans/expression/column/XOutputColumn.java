/*
 * Output column holding a name and path given at construction.
 */
package xdbc.trans.expression.column;

public class XOutputColumn extends XColumn {
	
	String name ;
	String path ;
	
	public XOutputColumn(String name,String path){
		this.name = name;
		this.path = path;
	}
	
}
