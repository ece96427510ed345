/*
 * Builds the query text for a mapping step on one input. Callers set the type, input and output
 * ids, operation data, node string, output list, node type map, namespace map and the jar-function
 * and one-source flags, then call doOperation. doOperation hands all ten values to XMLMapping3 and
 * stores the returned text through setFlowr. generateFLOWR returns getFlowr, so doOperation must
 * come first.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import xdbc.trans.utils.XMLException;

/**
* Mapping Component class
*
*/

public class MappingComponent extends OperationComponent 
{
    private String type;
    private ArrayList outputList;
    private ArrayList operationData;
    private String tempFile;
    /**
     * Starts as an empty LinkedHashMap, so XMLMapping3 gets a non-null map whose keys keep
     * insertion order; the setter replaces it with the caller's own map object.
     */
    private LinkedHashMap<String, ArrayList<String>> outputNamespaceMap=new LinkedHashMap<String, ArrayList<String>>();
    private String inputId;
    private String outputId;
    private String inputFile;
	private String allNode;
	/**
	 * Also starts empty rather than null; setNodetypeMap stores the given map itself, so the
	 * caller's later changes show through.
	 */
	private HashMap<String,String> nodetypeMap=new HashMap<String,String>();
    private boolean hasJarfunction = false;
    /**
     * Until set, isOneSource is false, as is hasJarfunction.
     */
    private boolean isOneSource;
 
    public final LinkedHashMap<String, ArrayList<String>> getOutputNamespaceMap() {
		return outputNamespaceMap;
	}

	public final void setOutputNamespaceMap(LinkedHashMap<String, ArrayList<String>> outputNamespaceMap) {
		this.outputNamespaceMap = outputNamespaceMap;
	}
	
	public final boolean isOneSource() {
		return isOneSource;
	}
	
	public final void setOneSource(boolean isOneSource) {
		this.isOneSource = isOneSource;
	}

	@Override
    public String generateFLOWR() throws XMLException
    {
        return getFlowr();
    }
    
	@Override
    public final boolean doOperation() throws XMLException
    {
		xdbc.trans.documentmodel.xmloperation.XMLMapping3 xmlMapping3=new xdbc.trans.documentmodel.xmloperation.XMLMapping3();
		// Fields never set go in as null, apart from the two maps and the two flags; each call
		// replaces the stored text.
		this.setFlowr(xmlMapping3.generateFLOWR(this.type, this.inputId, this.operationData, this.allNode, this.outputId,this.outputList,this.hasJarfunction,this.nodetypeMap,this.isOneSource,this.outputNamespaceMap));
		// Always returns false.
		return false;
    }

	public final boolean isHasJarfunction() {
        return hasJarfunction;
    }

    public final void setHasJarfunction(boolean hasJarfunction) {
        this.hasJarfunction = hasJarfunction;
    }

    public final String getAllNode() {
		return allNode;
	}

	public final void setAllNode(String allNode) {
		this.allNode = allNode;
	}

	public final HashMap<String, String> getNodetypeMap() {
		return nodetypeMap;
	}

	public final void setNodetypeMap(HashMap<String, String> nodetypeMap) {
		this.nodetypeMap = nodetypeMap;
	}

	public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final ArrayList getOperationData() {
        return operationData;
    }

    public final void setOperationData(ArrayList operationData) {
        this.operationData = operationData;
    }

    public final String getTempFile() {
        return tempFile;
    }

    /**
     * The setter is spelled setTempfile while the getter is getTempFile; both use the tempFile
     * field.
     */
    public final void setTempfile(String tempfile) {
        this.tempFile = tempfile;
    }

    public final String getInputFile() {
        return inputFile;
    }

    public final void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public String getInputId() {
        return inputId;
    }

    public void setInputId(String inputId) {
        this.inputId = inputId;
    }

    public String getOutputId() {
        return outputId;
    }

    public void setOutputId(String outputId) {
        this.outputId = outputId;
    }

    public ArrayList getOutputList() {
        return outputList;
    }

    public void setOutputList(ArrayList outputList) {
        this.outputList = outputList;
    }
}
