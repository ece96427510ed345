/*
 * Carries the settings of one input or operation entry between components: ids, nodes, type,
 * condition, file names, namespace, properties, and jar-function and web-service details. It has
 * no logic: each getter returns its field and each setter replaces it. MergeComponent reads
 * getInputId and getInputNode from each entry to choose what it merges.
 */
package xdbc.trans.documentmodel;

import java.util.Properties;

/**
 * OperationData class.
 *
 */

public class OperationData 
{
    private String namespace;

    /**
     * These flags, like hasJarfunction and hasWs, default to false. Every object field stays null
     * until its setter runs.
     */
    private boolean isLeaf;
    private boolean isPropertyValueNull;

    /**
     * Held as a String, not a boolean, so its value is stored and returned exactly as given.
     */
    private String isContainproperty;
    private String nodeOrProperty;
    private String method;
	/**
	 * Nothing here ties jarInputId to hasJarfunction or jarInputNode; each is set separately and
	 * none is checked against the others.
	 */
	private String jarInputId;

	
	public final String getNamespace() {
		return namespace;
	}

	public final void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public final boolean isLeaf() {
		return isLeaf;
	}

	public final void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public final boolean isPropertyValueNull() {
		return isPropertyValueNull;
	}

	public final void setPropertyValueNull(boolean isPropertyValueNull) {
		this.isPropertyValueNull = isPropertyValueNull;
	}

	public final String getIsContainproperty() {
		return isContainproperty;
	}

	public final void setIsContainproperty(String isContainproperty) {
		this.isContainproperty = isContainproperty;
	}

	public final String getNodeOrProperty() {
		return nodeOrProperty;
	}

	public final void setNodeOrProperty(String nodeOrProperty) {
		this.nodeOrProperty = nodeOrProperty;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public final String getJarInputId() {
		return jarInputId;
	}

	public final void setJarInputId(String jarInputId) {
		this.jarInputId = jarInputId;
	}

	private boolean hasJarfunction = false;
	private String jardatasourceType;
	private boolean hasWs = false;
	/**
	 * setWsComp stores the given WebServiceComponent itself, so changes made to it elsewhere show
	 * through. hasWs is a separate flag, and setWsComp does not set it.
	 */
	private WebServiceComponent wsComp;

	/**
	 * @return the wsComp
	 */
	public final WebServiceComponent getWsComp()
	{
		return wsComp;
	}

	/**
	 * @param wsComp the wsComp to set
	 */
	public final void setWsComp(WebServiceComponent wsComp)
	{
		this.wsComp = wsComp;
	}

	/**
	 * @return the hasWs
	 */
	public final boolean isHasWs()
	{
		return hasWs;
	}

	/**
	 * @param hasWs the hasWs to set
	 */
	public final void setHasWs(boolean hasWs)
	{
		this.hasWs = hasWs;
	}

	/**
	 * @return the datasourceType
	 */
	public final String getDatasourceType()
	{
		// The datasource accessors read and write the jardatasourceType field, although the method
		// names drop the "jar" prefix.
		return jardatasourceType;
	}

	/**
	 * @param jardatasourceType the datasourceType to set
	 */
	public final void setDatasourceType(String jardatasourceType)
	{
		this.jardatasourceType = jardatasourceType;
	}

	private String jarInputNode;

	/**
	 * @return the jarInputNode
	 */
	public final String getJarInputNode() {
		return jarInputNode;
	}

	/**
	 * @param jarInputNode the jarInputNode to set
	 */
	public final void setJarInputNode(String jarInputNode) {
		this.jarInputNode = jarInputNode;
	}

	/**
	 * @return boolean
	 */
	public final boolean isHasJarfunction() {
		return hasJarfunction;
	}

	public final void setHasJarfunction(boolean hasJarfunction) {
		this.hasJarfunction = hasJarfunction;
	}

	private String type;
	private String inputId;
	private String outputId;
	/**
	 * Spelled conditon, and so are its accessors getConditon and setConditon.
	 */
	private String conditon;

	private String tempFile;
	private String inputFile;

	public final String getInputFile() {
		return inputFile;
	}

	public final void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public final String getTempFile() {
		return tempFile;
	}

	public final void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public final String getConditon() {
		return conditon;
	}

	public final void setConditon(String conditon) {
		this.conditon = conditon;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getInputId() {
		return inputId;
	}

	public final void setInputId(String inputId) {
		this.inputId = inputId;
	}

	public final String getOutputId() {
		return outputId;
	}

	public final void setOutputId(String outputId) {
		this.outputId = outputId;
	}

	private String inputNode;
	private String outputNode;

	/**
	 * inputNode and inputId are the two values MergeComponent passes to XMLMerge2 for each entry.
	 */
	public final String getInputNode() {
		return inputNode;
	}

	public final void setInputNode(String inputNode) {
		this.inputNode = inputNode;
	}

	public final String getOutputNode() {
		return outputNode;
	}

	public final void setOutputNode(String outputNode) {
		this.outputNode = outputNode;
	}
	
    /**
     * setProperties keeps the caller's Properties object rather than a copy, so later changes to
     * it show through.
     */
    private Properties properties;
    private String mappingNodes;

    public String getMappingNodes() {
        return mappingNodes;
    }

    public void setMappingNodes(String mappingNodes) {
        this.mappingNodes = mappingNodes;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

}
