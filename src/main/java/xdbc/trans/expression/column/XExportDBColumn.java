/*
 * Export column holding a name, type and path; only path and type have getters.
 */
package xdbc.trans.expression.column;

public class XExportDBColumn extends XColumn {
	
	String name ;
	String type ;
	String path ;
	
	public XExportDBColumn(String name,String type,String path){
		this.name = name;
		this.type = type;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}
	
}
