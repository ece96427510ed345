package xdbc.trans.expression;

/**
 * Output of a flow: its type and the file it is written to.
 */
public class XOutputDatasourceExpression extends XDatasourceExpression {
	int outputType = -1;
	String filePath = null;

	public int getOutputType() {
		return outputType;
	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
