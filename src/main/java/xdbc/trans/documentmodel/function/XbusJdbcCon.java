/*
 * Builds one XQueryJdbcConnection from a name and JDBC driver class, URL, user and password, which
 * getCon then returns.
 */
package xdbc.trans.documentmodel.function;

import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

public class  XbusJdbcCon {
	private XQueryJdbcConnection con;
	
	public XbusJdbcCon(String name,String driver,String url,String user,String password){
		con=new XQueryJdbcConnection(name);
		con.setJdbcDriverClassName(driver);
		con.setJdbcUrl(url);
		con.setUser(user);
		con.setPassword(password);
	}
	
	public XQueryJdbcConnection getCon(){
		return con;
	}
}
