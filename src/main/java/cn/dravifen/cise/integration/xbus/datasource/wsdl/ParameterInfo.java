/*
 * Mutable holder for one parameter: a name, a type string that starts empty, a boolean child flag
 * and a raw list of nested entries.
 */
package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import java.util.ArrayList;

/**
 * One parameter of a web-service operation; a complex one holds its children.
 */
public class ParameterInfo {
	private String name;
	private String type = "";
	private boolean child = false;
	private ArrayList childArrayList = new ArrayList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getChild() {
		return child;
	}

	public void setChild(boolean child) {
		this.child = child;
	}

	/**
	 * Returns the held list itself, so adding to it changes this parameter; setChildArrayList
	 * swaps in another instance.
	 */
	public ArrayList getChildArrayList() {
		return childArrayList;
	}

	public void setChildArrayList(ArrayList childArrayList) {
		this.childArrayList = childArrayList;
	}
}
