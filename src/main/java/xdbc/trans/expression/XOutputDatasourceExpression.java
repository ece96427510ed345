package xdbc.trans.expression;

/**
 * Output of a flow: its type and the file it is written to.
 */
public class XOutputDatasourceExpression extends XDatasourceExpression {
	/**
	 * Both fields stay at -1 and null until their setters run.
	 */
	int outputType = -1;
	String filePath = null;

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
