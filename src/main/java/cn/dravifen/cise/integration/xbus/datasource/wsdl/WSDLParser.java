/*
 * Reads a WSDL document with the javax.wsdl reader and turns each service that has a SOAP 1.1
 * binding into a ServiceInfo holding OperationInfo entries. parseWSDL drives the work: it loads
 * the definition, records the target namespace and the qualified flag, then walks each service,
 * each binding operation and their input and output message parts. Element-declared parts are
 * expanded through the schemas of the types section into ParameterInfo trees, with
 * processComplexTypes recursing into field types. The definition, the service list and the path
 * buffer are instance state, so parseWSDL must run before the lookup methods, and calling it again
 * adds to the same service list.
 */
package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import com.ibm.wsdl.ServiceImpl;
import com.ibm.wsdl.extensions.schema.SchemaImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Element;

/**
 * parse the WSDL into service and operation descriptions
 * 
 */
public class WSDLParser {
	/**
	 * The address actually read: the given URI with ?wsdl appended.
	 */
	private String wsdlAddress;

	/**
	 * Kept after parsing because processTypes and processComplexTypes read the types section from
	 * it.
	 */
	private Definition definition;

	private String namespace;

	/**
	 * ServiceInfo entries in the iteration order of the definition's service map; the shown code
	 * never clears it.
	 */
	private ArrayList services = new ArrayList();
	
	/**
	 * Buffer behind getAllParamList, cleared and refilled on each call, so a list returned earlier
	 * changes when the method runs again.
	 */
	private ArrayList allParams = new ArrayList();
	
	/**
	 * Stays false unless the first schema declares elementFormDefault as qualified.
	 */
	private boolean isQualified;
	
	/**
	 * Set by processTypes once any schema defines a named type; nothing resets it.
	 */
	private boolean complexTypeFlag = false;
	
	private ArrayList expandingTypes = new ArrayList(); // 正在展开的复杂类型名，用于截断递归定义
	
	/**
	 * Namespace of the built-in XML Schema types; parts and fields typed in it are taken as simple
	 * leaf values.
	 */
	private static final String xsd="http://www.w3.org/2001/XMLSchema";

	public void parseWSDL(String wsdlURI) {
		// The caller passes the service address; the suffix is added only here, so ServiceInfo and
		// OperationInfo keep the address without it.
		this.wsdlAddress = wsdlURI + "?wsdl";
		try {
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader reader = wsdlFactory.newWSDLReader();
			this.definition = reader.readWSDL(wsdlAddress);
			
			// Only the first schema decides the qualified flag; a WSDL without a types section (RPC
			// style with built-in types only) has none and stays unqualified.
			Schema s = definition.getTypes() == null ? null : getExtensiblityElement(definition.getTypes().getExtensibilityElements(), Schema.class);
			if(s != null){
				isQualified = "qualified".equals(s.getElement().getAttribute("elementFormDefault"));
			}
			
			this.namespace = definition.getTargetNamespace();
			Map servicesMap = definition.getAllServices();
			Set serviceKeys = servicesMap.keySet();
			Iterator iterator = serviceKeys.iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				// Each service is processed on its own, and the map's iteration order decides the
				// order of the services list.
				ServiceImpl service = (ServiceImpl) servicesMap.get(key);
				processService(service, wsdlURI);
			}
		} catch (WSDLException e) {
			// Read failures are only printed, not rethrown, so the caller learns of them only
			// through an empty service list.
			e.printStackTrace();
		}
	}

	/**
	 * process WSDLService
	 * 
	 * @param service
	 *            WSDLService
	 */
	private void processService(ServiceImpl service, String wsdl) {
		String serviceName = service.getQName().getLocalPart();
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.setName(serviceName);
		serviceInfo.setWsdlUrl(wsdl);
		serviceInfo.setQualified(isQualified);
		
		// Only a port whose binding carries a SOAP 1.1 binding element is used; a service without
		// one returns here before being added and never appears in the services list.
		Binding binding = getSoap11Binding(service);
		if(binding == null){
			return;
		}
		List operations = binding.getBindingOperations();
		
		Iterator operationIter = operations.iterator();
		while (operationIter.hasNext()) {
			BindingOperation bindingOperation = (BindingOperation)operationIter.next();
			Operation operation = bindingOperation.getOperation();
			// Binding operations whose name is already present, ignoring case, are skipped, so of
			// several operations sharing a name only the first met is kept.
			boolean alreadyAdded = this.containOperation(serviceInfo, operation
					.getName());
			if (!alreadyAdded) {
				OperationInfo operationInfo = processOperation(operation, wsdl,
						serviceName);
				// The SOAP action comes from the binding operation, not from the abstract
				// operation that processOperation reads.
				operationInfo.setSoapAction(getSoapAction(bindingOperation));
				serviceInfo.addOperation(operationInfo);
			}
		}
		
		services.add(serviceInfo);
	}
	
	/**
	 * Returns the binding of the first port, in port-map iteration order, that carries a SOAP 1.1
	 * binding extension, or null when none does.
	 */
	public Binding getSoap11Binding(Service s) {
        // Find the WSDL port (endpoint)
        Iterator it = s.getPorts().values().iterator();
        while (it.hasNext()) {
            Port p = (Port) it.next();
            // Find Extensibility elements for the port
            List list = p.getBinding().getExtensibilityElements();
            // Is this a SOAP11 binding?
            SOAPBinding soap11 = getExtensiblityElement(list, SOAPBinding.class);
            if (soap11 != null) {
                return p.getBinding();
            }
        }
        return null;
    }
	
	/**
	 * Prefers the SOAP 1.1 soapAction and falls back to the SOAP 1.2 one; null when the binding
	 * operation carries neither.
	 */
	public static String getSoapAction(BindingOperation operation) {
        List list = operation.getExtensibilityElements();
        SOAPOperation soapOperation = getExtensiblityElement(list, SOAPOperation.class);
        if (soapOperation != null) {
            return soapOperation.getSoapActionURI();
        }
        SOAP12Operation soap12Operation = getExtensiblityElement(list, SOAP12Operation.class);
        if (soap12Operation != null) {
            return soap12Operation.getSoapActionURI();
        }
        return null;
    }

	/**
	 * First element of the requested extension type, or null when the list holds none.
	 */
	@SuppressWarnings("unchecked")
    public static <T extends ExtensibilityElement> T getExtensiblityElement(List<?> list, Class<T> clazz) {
        List<T> l = getExtensiblityElements(list, clazz);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Filters by runtime class, so implementations and subclasses of clazz match; elements of
     * other types are only tested and dropped, never returned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ExtensibilityElement> List<T> getExtensiblityElements(List list, Class<T> clazz) {
        List<T> l = new java.util.ArrayList<T>();
        for (Iterator i = list.iterator(); i.hasNext();) {
            T elm = (T)i.next();
            if (clazz.isAssignableFrom(elm.getClass())) {
                l.add(elm);
            }
        }
        return l;
    }

    /**
     * True when the service already holds an operation of this name, compared ignoring case; a
     * null or empty name never matches.
     */
    public boolean containOperation(ServiceInfo serviceInfo,
			String operationName) throws ClassCastException {

		// getOperations reports an empty list as null, which counts as no match here.
		List operations = serviceInfo.getOperations();
		if (operations == null) {
			return false;
		}
		Iterator iterator = operations.iterator();
		while (iterator.hasNext()) {
			OperationInfo operation = (OperationInfo) iterator.next();
			if (operationName == null || operationName.equals("")) {
				continue;
			} else if (operation.getOperationName().equalsIgnoreCase(
					operationName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * process WSDLOperation
	 * 
	 * @param operation
	 *            WSDLOperation
	 * @return Operation Object
	 */
	private OperationInfo processOperation(Operation operation, String wsdl,
			String serviceName) {
		OperationInfo operationInfo = new OperationInfo();
		String operationName = operation.getName();
		operationInfo.setOperationName(operationName);
		operationInfo.setWsdlUrl(wsdl);
		operationInfo.setServiceName(serviceName);
		ArrayList inputParams = processInputParam(operation);
		operationInfo.setInputParams(inputParams);
		// For an operation without output or without output parts this list holds one empty entry,
		// which getReturnType and getReturnName read as entry 0.
		ArrayList returnParams = processOutputParam(operation);
		operationInfo.setReturnType(returnParams);

		return operationInfo;
	}

	/**
	 * 
	 * @param operation
	 *            WSDLOperation
	 * @return input parameters
	 */
	private ArrayList processInputParam(Operation operation) {
		// A part typed with a built-in XML Schema type is added directly under its local type
		// name, while a part declared by element is expanded through processTypes into that
		// element's fields. Parts typed with a type from any other namespace are left out.
		ArrayList inputParams = new ArrayList();
		Input input = operation.getInput();
		Message message = input.getMessage();
		Map partMap = message.getParts();
		Collection parts = partMap.values();
		Iterator iterator = parts.iterator();
		while (iterator.hasNext()) {
			Part part = (Part) iterator.next();
			String partName = part.getName();
			ParameterInfo parameterInfo = new ParameterInfo();
			parameterInfo.setName(partName);
			String typeName = null;
			QName qName = part.getTypeName();
			if (qName != null) {
				if (qName.getNamespaceURI().equalsIgnoreCase(xsd)) {
					typeName = qName.getLocalPart();
					parameterInfo.setType(typeName);
					inputParams.add(parameterInfo);
				}
			} else {
				String elementName = part.getElementName().getLocalPart();
				inputParams = processTypes(elementName);
			}

		}
		return inputParams;

	}

	/**
	 * 
	 * @param operation
	 *            WSDLOperation
	 * @return return parameters
	 */
	private ArrayList processOutputParam(Operation operation) {
		ArrayList returnParams = new ArrayList();
		Output output = operation.getOutput();
		// A one-way operation gets a single empty ParameterInfo instead of an empty list.
		if (output == null) {
			ParameterInfo parameterInfo = new ParameterInfo();
			returnParams.add(parameterInfo);
			return returnParams;
		}
		Message message = output.getMessage();
		Map partMap = message.getParts();
		if (!partMap.isEmpty()) {
			Collection parts = partMap.values();
			Iterator iterator = parts.iterator();
			while (iterator.hasNext()) {
				Part part = (Part) iterator.next();
				String partName = part.getName();
				ParameterInfo parameterInfo = new ParameterInfo();
				parameterInfo.setName(partName);
				String typeName = null;
				QName qName = part.getTypeName();
				if (qName != null) {
					if (qName.getNamespaceURI().equalsIgnoreCase(xsd)) {
						typeName = qName.getLocalPart();
						parameterInfo.setType(typeName);
						returnParams.add(parameterInfo);
					}
				} else {
					String elementName = part.getElementName().getLocalPart();
					returnParams = processTypes(elementName);
				}
			}
			return returnParams;
		} else {
			ParameterInfo parameterInfo = new ParameterInfo();
			returnParams.add(parameterInfo);
			return returnParams;
		}
	}

	/**
	 * 
	 * @param elementName
	 * @return ArrayList Object
	 */
	@SuppressWarnings("unchecked")
	private ArrayList processTypes(String elementName) {

		// Rebuilds an XmlSchemaCollection from every schema in the types section on each call and
		// looks in each schema for a global element keyed by that schema's target namespace and
		// elementName, e.g. {N}getOrder for elementName getOrder in a schema with target namespace
		// N.
		ArrayList params = new ArrayList();
		XmlSchemaCollection xmlSchemaCollection = new XmlSchemaCollection();
		Types types = definition.getTypes();
		List list = types.getExtensibilityElements();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			// Every extensibility element in the types section is cast to SchemaImpl, so that
			// section is expected to hold only schema elements.
			SchemaImpl schemaImpl = (SchemaImpl) iterator.next();
			Element schemaElement = schemaImpl.getElement();
			XmlSchema xmlSchema = xmlSchemaCollection.read(schemaElement);
			String targetNamespace = xmlSchema.getTargetNamespace();
			XmlSchemaObjectTable xmlSchemaTable = xmlSchema.getElements();
			XmlSchemaObjectTable complexTypes = xmlSchema.getSchemaTypes();
			// Records that the WSDL defines its own named types, whichever element is being looked
			// up.
			if (complexTypes.getCount() != 0 && !complexTypeFlag) {
				complexTypeFlag = true;
			}
			QName qn = new QName(targetNamespace, elementName);
			if (xmlSchemaTable.contains(qn)) {
				XmlSchemaElement operationElement = (XmlSchemaElement) xmlSchemaTable
						.getItem(qn);
				XmlSchemaType type = operationElement.getSchemaType();
				// A complex type whose particle is a sequence yields one parameter per child
				// element; other particles yield no parameters.
				if (type instanceof XmlSchemaComplexType) {
					XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) type;
					XmlSchemaParticle xmlSchemaParticle = xmlSchemaComplexType
							.getParticle();
					if (xmlSchemaParticle instanceof XmlSchemaSequence) {
						XmlSchemaSequence xmlSchemaSequence = (XmlSchemaSequence) xmlSchemaParticle;
						XmlSchemaObjectCollection xmlSchemaObjectCollection = xmlSchemaSequence
								.getItems();
						for (int i = 0; i < xmlSchemaObjectCollection.getCount(); ++i) {
							XmlSchemaObject xmlSchemaObject = xmlSchemaObjectCollection
									.getItem(i);
							if (xmlSchemaObject instanceof XmlSchemaElement) {
								XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
								// 元素引用：名称、类型取自所引用的全局元素
								if (xmlSchemaElement.getRefName() != null && xmlSchemaCollection.getElementByQName(xmlSchemaElement.getRefName()) != null)
									xmlSchemaElement = xmlSchemaCollection.getElementByQName(xmlSchemaElement.getRefName());
								ParameterInfo parameterInfo = new ParameterInfo();
								String paramName = xmlSchemaElement.getName();
								parameterInfo.setName(paramName);
								// 匿名类型没有类型名，类型保持为空串
								if (xmlSchemaElement.getSchemaTypeName() != null)
									parameterInfo.setType(xmlSchemaElement.getSchemaTypeName().getLocalPart());
								// Each field's own fields are expanded recursively; a non-empty
								// child list marks the field as a branch, which createPath walks
								// into instead of emitting the field itself.
								ArrayList childArrayList = processComplexTypes(
										xmlSchemaElement,
										xmlSchemaElement.getSchemaTypeName());
								parameterInfo.setChildArrayList(childArrayList);
								if (childArrayList.isEmpty()) {
									parameterInfo.setChild(false);
								} else {
									parameterInfo.setChild(true);
								}

								params.add(parameterInfo);
							}

						}
					}
				} else {
					// An element whose type is not complex becomes a single parameter named after
					// the element itself.
					ParameterInfo parameterInfo = new ParameterInfo();
					String paramName = operationElement.getName();
					parameterInfo.setName(paramName);
					if (operationElement.getSchemaTypeName() != null)
						parameterInfo.setType(operationElement.getSchemaTypeName().getLocalPart());
					params.add(parameterInfo);
				}
			}
		}
		return params;

	}

	public List getAllServices() {
        // null instead of an empty list when nothing was parsed or no service had a SOAP 1.1
        // binding.
        if (services.size() == 0) {
            return null;
        }
        return services;
	}
	
	public ServiceInfo getServiceByName(String serviceName){
		ServiceInfo targetService = null;
		// Compares ignoring case and keeps scanning after a match, so when several services match
		// the last one is returned; null when none match.
		for(int i=0; i<services.size(); i++){
			ServiceInfo service = (ServiceInfo)services.get(i);
			if(service.getName().equalsIgnoreCase(serviceName))
				targetService = service;
		}
		return targetService;
	}
	
	public String getNamespace(){
		return this.namespace;
	}
	
	/**
	 * Returns the fields of a complex type as ParameterInfo nodes, each one's children filled by
	 * recursing into that field's type.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList processComplexTypes(XmlSchemaElement xmlSchemaElement, QName schemaTypeName) {
		ArrayList complexTypes = new ArrayList();
		// 匿名类型没有类型名：展开元素内联定义的复杂类型
		if (schemaTypeName == null) {
			XmlSchemaType anonymousType = xmlSchemaElement.getSchemaType();
			if (anonymousType instanceof XmlSchemaComplexType
					&& ((XmlSchemaComplexType) anonymousType).getParticle() instanceof XmlSchemaSequence) {
				XmlSchemaObjectCollection items = ((XmlSchemaSequence) ((XmlSchemaComplexType) anonymousType).getParticle()).getItems();
				for (int i = 0; i < items.getCount(); ++i) {
					if (items.getItem(i) instanceof XmlSchemaElement) {
						XmlSchemaElement child = (XmlSchemaElement) items.getItem(i);
						ParameterInfo childInfo = new ParameterInfo();
						childInfo.setName(child.getName());
						if (child.getSchemaTypeName() != null)
							childInfo.setType(child.getSchemaTypeName().getLocalPart());
						childInfo.setChildArrayList(processComplexTypes(child, child.getSchemaTypeName()));
						childInfo.setChild(!childInfo.getChildArrayList().isEmpty());
						complexTypes.add(childInfo);
					}
				}
			}
			return complexTypes;
		}
		String namespaceURI = schemaTypeName.getNamespaceURI();
		// Built-in XML Schema types have no children; this is what ends the recursion for simple
		// fields. A type already being expanded (a recursive type) is not expanded again.
		if (namespaceURI.equals(xsd) || expandingTypes.contains(schemaTypeName)) {
			return complexTypes;
		} else {
			// Marked before expanding and unmarked at the end, so only a type already on the
			// current recursion path is cut off. Example: type Node with a field next of type Node
			// expands once; the inner next gets an empty child list and becomes a leaf, while
			// another field of type Node elsewhere in the tree is still expanded.
			expandingTypes.add(schemaTypeName);
			// A fresh collection is built per call, rereading every schema in the types section.
			XmlSchemaCollection xmlSchemaCollection = new XmlSchemaCollection();
			Types types = definition.getTypes();
			List list = types.getExtensibilityElements();
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				SchemaImpl schemaImpl = (SchemaImpl) iterator.next();
				Element schemaElement = schemaImpl.getElement();
				XmlSchema xmlSchema = xmlSchemaCollection.read(schemaElement);
				String targetNamespace = xmlSchema.getTargetNamespace();
				// Only named complex types at the top level of the schema with the same namespace
				// are searched.
				if (targetNamespace.equals(namespaceURI)) {
					XmlSchemaObjectCollection xmlSchemaObjectCollection = xmlSchema
							.getItems();
					for (int i = 0; i < xmlSchemaObjectCollection.getCount(); ++i) {
						XmlSchemaObject xmlSchemaObject = xmlSchemaObjectCollection
								.getItem(i);
						if (xmlSchemaObject instanceof XmlSchemaComplexType) {
							XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) xmlSchemaObject;
							String complexSchemaTypeName = xmlSchemaComplexType
									.getName();
							// Named types are matched by local name within the schema of the same
							// namespace; a matched type whose particle is not a sequence yields no
							// fields.
							if (complexSchemaTypeName
									.equals(schemaTypeName.getLocalPart())) {
								XmlSchemaParticle xmlSchemaParticle = xmlSchemaComplexType
										.getParticle();
								if (xmlSchemaParticle instanceof XmlSchemaSequence) {
									XmlSchemaSequence xmlSchemaSequence = (XmlSchemaSequence) xmlSchemaParticle;
									XmlSchemaObjectCollection sequenceItems = xmlSchemaSequence
											.getItems();
									int count = sequenceItems
											.getCount();
									for (int j = 0; j < count; ++j) {
										XmlSchemaObject sequenceItem = sequenceItems
												.getItem(j);
										if (sequenceItem instanceof XmlSchemaElement) {
											XmlSchemaElement fieldElement = (XmlSchemaElement) sequenceItem;
											if (fieldElement.getRefName() != null && xmlSchemaCollection.getElementByQName(fieldElement.getRefName()) != null)
												fieldElement = xmlSchemaCollection.getElementByQName(fieldElement.getRefName());
											ParameterInfo complexTypeInfo = new ParameterInfo();
											String complexTypeName = fieldElement
													.getName();
											complexTypeInfo
													.setName(complexTypeName);
											if (fieldElement.getSchemaTypeName() != null)
												complexTypeInfo.setType(fieldElement.getSchemaTypeName().getLocalPart());
											ArrayList childComplexTypeArrayList = processComplexTypes(
													fieldElement,
													fieldElement
															.getSchemaTypeName());
											complexTypeInfo
													.setChildArrayList(childComplexTypeArrayList);
											if (childComplexTypeArrayList
													.isEmpty())
												complexTypeInfo.setChild(false);
											else {
												complexTypeInfo.setChild(true);
											}
											complexTypes.add(complexTypeInfo);
										}
									}
								}
							}
						}
					}
				}
			}
			expandingTypes.remove(schemaTypeName);
			return complexTypes;
		}
	}

    /**
     * Flattens the input parameters of one operation into slash-separated paths to every leaf. A
     * null or empty service or operation name gives an empty list. The returned list is the shared
     * allParams buffer, so the next call replaces its contents.
     */
    public ArrayList getAllParamList(String serviceName, String operationName) {
    	allParams.clear();
    	if(serviceName == null || serviceName.equals(""))
    		;
    	else{
    		ServiceInfo service = getServiceByName(serviceName);
    		if(operationName == null || operationName.equals(""))
    			;
    		else{
    			OperationInfo operation = service.getOperationByName(operationName);
    			ArrayList paramsList = operation.getInputParams();
    			for(int i=0; i<paramsList.size(); i++){
    				createPath((ParameterInfo)paramsList.get(i), "");
    			}
    		}
    	}
        return allParams;
    }
    
    /**
     * Depth-first walk in which each level appends /name to its parent's path and only nodes
     * without children are recorded. Example: parameter order with children id and item, where
     * item has child sku, yields order/id then order/item/sku.
     */
    private void createPath(ParameterInfo parameter, String parent){
    	String path = null;
    	if(parent != null && !parent.equals(""))
    		path = parent + "/" + parameter.getName();
    	else
    		path = parameter.getName();
    	if(parameter.getChild()){
    		ArrayList childList = parameter.getChildArrayList();
    		for(int j=0; j<childList.size(); j++){
    			createPath((ParameterInfo)childList.get(j), path);
    		}
    	}
    	else 	//叶子节点
    		allParams.add(path);
    }
    
    /**
     * Meaningful only after parseWSDL, and set only by processTypes, which runs just for
     * element-declared parts.
     */
    public boolean getComplexTypeFlag(){
    	return complexTypeFlag;
    }
}
