/*
 * Read-only view of a flow's final expression that reports schema, component name and uuid for the
 * two output kinds it recognises, returning null for any other expression.
 */
package xdbc.trans.engine;

import xdbc.trans.expression.XDatasourceExpression;
import xdbc.trans.expression.XExportDBExpression;
import xdbc.trans.expression.XExpression;

public class OutputDSInfomation {
	private XExpression finishExp;
	OutputDSInfomation(XExpression finishExp){
		this.finishExp = finishExp;
	}
	
	public String getSchema(){
		if(finishExp instanceof XDatasourceExpression)
			return ((XDatasourceExpression)finishExp).getSchema();
		else if(finishExp instanceof XExportDBExpression)
			return ((XExportDBExpression)finishExp).getSchema();
		else return null;
	}

	public String getComponentName(){
		if(finishExp instanceof XDatasourceExpression)
			return ((XDatasourceExpression)finishExp).getName();
		else if(finishExp instanceof XExportDBExpression)
			return ((XExportDBExpression)finishExp).getName();
		else return null;
	}
	
	/**
	 * Only database export targets carry a uuid; datasource outputs also return null here.
	 */
	public String getUuid(){
		if(finishExp instanceof XExportDBExpression)
			return ((XExportDBExpression)finishExp).getUuid();
		else return null;
	}
}
