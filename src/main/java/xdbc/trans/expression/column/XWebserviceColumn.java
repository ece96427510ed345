/*
 * Column tied to a web service, holding the data source type and the XWebserviceParam passed to
 * the constructor, which getParam returns.
 */
package xdbc.trans.expression.column;

import xdbc.trans.expression.utils.XWebserviceParam;

public class XWebserviceColumn extends XColumn {

	String datasourceType = null;
	XWebserviceParam param = null;
	
	public XWebserviceColumn(String datasourceType,XWebserviceParam param){
		this.datasourceType = datasourceType;
		this.param = param;
	}
	
	public XWebserviceParam getParam(){
		return param;
	}
}
