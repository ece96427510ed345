/*
 * Builds an XQuery that merges data arriving at several merge columns. For each merge field,
 * getConnectPoint finds its incoming connection. The source is then either an input datasource,
 * read directly through collection or doc, or the result of a preceding expression found in prev.
 * If that preceding expression has no result variable yet, its XQuery is generated and inlined
 * first. In easy-merge mode, the chosen path of each source is placed side by side under one
 * MergeResult element. Otherwise parseSameStructMerge folds the sources pairwise with
 * merge_Two_DS, dropping items already present.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XMergeColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XMergeExpression extends XExpression {

	ArrayList<XMergeColumn> mergeFields = null;
	
	public ArrayList<XMergeColumn> getMergeFields() {
		return mergeFields;
	}

	public void setMergeFields(ArrayList<XMergeColumn> mergeFields) {
		this.mergeFields = mergeFields;
	}

	
	@Override
	public XExpression getResultDS()
	{
		// Result goes to the target of the first outgoing connection; outs must not be empty.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}


	/**
	 * 获取连到该merge列的连线
	 */
	private XConnectionPointExpression getConnectPoint(XMergeColumn oneField){
		// Matches by object identity on the target column and returns null if none matches;
		// callers dereference the result directly, so every merge field must be connected.
		for (int i=0; i<ins.size() ; i++){
			XConnectionPointExpression onePoint = ins.get(i);
			//已经连线了的
			if (onePoint.getToColumn() == oneField){
				return onePoint;
			}
		}
		return null;
	}
	
	//针对不同结构的合并，如果出现两个相同的元素，则前面加上input+第几个+_
	private Hashtable<XDatasourceColumn, String> create_ANames(){
		// Example: if two fields both yield "id", the first keeps "id" and the second (i=1)
		// becomes "input2_id"; if that is taken too, "2" is appended until the name is unique.
		Hashtable<XDatasourceColumn, String> anames = new Hashtable<>();
		List<String> allNames = new ArrayList<>();
		for (int i=0; i < mergeFields.size(); i++){
			XMergeColumn mColumn = mergeFields.get(i);
			XConnectionPointExpression onePoint = getConnectPoint(mColumn);
			XDatasourceExpression fromDS = (XDatasourceExpression)onePoint.getFrom();
			XDatasourceColumn sourceColumn = (XDatasourceColumn) onePoint.getFromColumn();
			List<XDatasourceColumn> childrenColumn = fromDS.getChildNode(sourceColumn);
			childrenColumn.add(sourceColumn);
			for (int j=0; j<childrenColumn.size(); j++){
				XDatasourceColumn currentColumn = childrenColumn.get(j);
				String currentname = currentColumn.getName();
				if (allNames.contains(currentname)){
					currentname = "input" + (i+1) + "_"  + currentname;
					while (allNames.contains(currentname)){
						currentname += "2";
					}
				}
				allNames.add(currentname);
				anames.put(currentColumn, currentname);
			}
		}	
		return anames;
	}

	@Override
	public String getXQueryStatement() throws Exception {
		resultVal = XQueryVariableManager.createVal();
		
		String xquery = "";
		
		/**
		 * hashtable对应合并时所有数据
		 */
		Hashtable<XMergeColumn, String> mergeColumn_DSVal = new Hashtable<>();
		Hashtable<XMergeColumn, String> mergeColumn_DSXQuery = new Hashtable<>();
		Hashtable<XMergeColumn, XDatasourceColumn> mergeColumn_SourceColumn = new Hashtable<>();
		Hashtable<XMergeColumn, XDatasourceExpression> mergeColumn_DS = new Hashtable<>();
		//准备所有需要合并的表
		for (int i=0; i<mergeFields.size(); i++){
			XMergeColumn mColumn = mergeFields.get(i);
			XConnectionPointExpression onePoint = getConnectPoint(mColumn);
			XDatasourceExpression fromDS = (XDatasourceExpression)onePoint.getFrom();
			XDatasourceColumn sourceColumn = (XDatasourceColumn) onePoint.getFromColumn();
			mergeColumn_SourceColumn.put(mColumn, sourceColumn);
			mergeColumn_DS.put(mColumn, fromDS);
			//上一步骤预处理了的话
			if ((fromDS instanceof XInputDatasourceExpression) == false){
				XExpression preOperation = null;
				for (int j=0; j<prev.size(); j++){
					XExpression exp = prev.get(j);
					// Identity match finds the preceding expression whose output target is this
					// source.
					if (exp.getResultDS() == fromDS){
						preOperation = exp;
						break;
					}
				}
				//没有变量，应该是第一次的处理
				if (preOperation.getResultVal() == null){
					String preXQuery = preOperation.getXQueryStatement();
					String preVal = preOperation.getResultVal();
					String currentVal = XQueryVariableManager.createVal();
					xquery += preXQuery;
					//为上一步骤的结果添加根节点
					String currentXQuery = " let "+currentVal+":=<MergeDS"+i +">{"+preVal+"}</MergeDS"+i+">";
					mergeColumn_DSVal.put(mColumn, currentVal);
					mergeColumn_DSXQuery.put(mColumn, currentXQuery);
				}else{
					//上一步骤有xquery函数的情况下，只需要获取值就可以了
					String preVal = preOperation.getResultVal();
					String currentVal = XQueryVariableManager.createVal();
					String currentXQuery = "let "+currentVal+":=<MergeDS"+i +">{"+preVal+"}</MergeDS"+i+">";
					mergeColumn_DSVal.put(mColumn, currentVal);
					mergeColumn_DSXQuery.put(mColumn, currentXQuery);
				}
			}
			else{
				XInputDatasourceExpression input = (XInputDatasourceExpression)fromDS;
				String DSVal = XQueryVariableManager.createVal();
				String DSXQuery = "";
				// Database and Excel inputs both use collection with a "select *" SQL appended to
				// the URI and are wrapped in mergeDS<i> and catalog elements.
				if(input.isDatabase() || input.isExcel()){
					String SQL = "select * from " + input.getTable();
					DSXQuery = "let " + DSVal+":=" + "<mergeDS"+i + ">" + "<"+input.getCatalog() + ">{collection(\"" +input.getName()+":"+input.getTable()+":"+SQL+"\")}"+"</"+input.getCatalog() + ">"+"</mergeDS"+i + ">";
				}else if(input.isCSV()){
					XCSVInputExpression csvExp = (XCSVInputExpression)input;
					DSXQuery = "let " + DSVal + ":=" + "doc(\"///" + csvExp.getTempFilePath() + "\")";
				}else if(input.isXML()){
					String url = this.getURL(input.getUuid());
					
					DSXQuery = "let " + DSVal + ":="+"doc(\""+url + "/" + input.getFilepath() +"\")";
				}else{
					throw new Exception("error: 不能识别数据源类型[" + input.getInputType() + "]");
				}
				xquery += DSXQuery;
				mergeColumn_DSVal.put(mColumn, DSVal);
				// The let is already appended to xquery, so no wrapper is left pending for this
				// source.
				mergeColumn_DSXQuery.put(mColumn, "");
			}
		}
		// Easy merge keeps every source's nodes side by side without removing duplicates.
		if (exprType == EXPR_EASYMERGE){
			String return_Let_XQuery = "";
			String returnXQuery = "<MergeResult" + XqueryAddNamespace.addNamespaceAttribute() +">";
			for (int i=0; i<mergeFields.size(); i++){
				XMergeColumn mColumn = mergeFields.get(i);
				String DSVal = mergeColumn_DSVal.get(mColumn);
				String DSXQuery = mergeColumn_DSXQuery.get(mColumn);
				XDatasourceColumn sourceColumn = mergeColumn_SourceColumn.get(mColumn);
				String sourcePath = sourceColumn.getPath();

				return_Let_XQuery += DSXQuery + " ";
				returnXQuery += "{"+DSVal + "/" + sourcePath  +"}";
			}
			returnXQuery += "</MergeResult>";

			// When every source is a direct input, no pending lets exist and the constructor is
			// assigned directly; otherwise the lets need a return to form a valid FLWOR.
			if (return_Let_XQuery.trim().length() == 0){
				xquery += "let " + resultVal + ":="+ return_Let_XQuery+returnXQuery;
				return xquery;
			}
			else{
				xquery += "let " + resultVal + ":=" + return_Let_XQuery+"return "+ returnXQuery;
				return xquery;
			}
		}else{
			
			String mergeXQuery = parseSameStructMerge(mergeColumn_DS, mergeColumn_DSXQuery, mergeColumn_DSVal);
			xquery += "let " + resultVal + ":="+mergeXQuery;
			return xquery;
		}
	}

	
	private String parseSameStructMerge (Hashtable<XMergeColumn, XDatasourceExpression> mergeColumn_DS,
			Hashtable<XMergeColumn, String> mergeColumn_DSXQuery, Hashtable<XMergeColumn, String> mergeColumn_DSVal){
		String xquery = "";
		String return_Let_XQuery = "";
		String returnXQuery = "";
		String mergeXQuery = "";
		// Accumulator variable: the first source only binds its path, and each later source is
		// merged into a new variable. With sources A, B, C: v1 = A/path, v2 = merge(v1, B), v3 =
		// merge(v2, C), and the result is MergeResult{v3}.
		String preDSVal = null;
		for (int i=0; i<mergeFields.size(); i++){//处理所有的连线
			XMergeColumn mcolumn = mergeFields.get(i);
			XConnectionPointExpression connectionPoint = getConnectPoint(mcolumn);
			XDatasourceColumn column = (XDatasourceColumn)connectionPoint.getFromColumn();
			String DSXQuery = mergeColumn_DSXQuery.get(mcolumn);
			String DSVal = mergeColumn_DSVal.get(mcolumn);
			return_Let_XQuery += DSXQuery + " ";
			if (preDSVal == null){
				preDSVal = XQueryVariableManager.createVal();
				mergeXQuery += "let " + preDSVal + " := " + DSVal+"/"+column.getPath() + " ";
				continue;
			}
			String tempResultVal = XQueryVariableManager.createVal();
			mergeXQuery += merge_Two_DS(column, preDSVal, DSVal, tempResultVal)+" ";					
			preDSVal = tempResultVal;
		}
		returnXQuery += "return <MergeResult>{"+preDSVal+"}</MergeResult>";
		
		xquery+=return_Let_XQuery;
		xquery+=mergeXQuery+" ";
		xquery+=returnXQuery;

		return xquery;
	}
	
	private String merge_Two_DS(XDatasourceColumn bottomColumn, String DSVal1, String DSVal2, String resultVal){
		String xquery = "";
		xquery += "let "+resultVal+":=";
		xquery += "(";
		// Keeps an item from the later source only if it is deep-equal to no accumulated item, and
		// puts new items ahead of the accumulated ones. E.g. with DSVal1 = (r1, r2) and DSVal2 =
		// (r2', r3), where r2' equals r2, the result is (r3, r1, r2).
		xquery += "for $temp in "+ DSVal2 + "/" + bottomColumn.getPath() + " ";
		xquery += "where every $ba in "+ DSVal1+ " satisfies not(fn:deep-equal($ba,$temp)) ";
		xquery += "return $temp";

		xquery += "," + DSVal1;
		xquery += ")";
		return xquery;
	}

}
