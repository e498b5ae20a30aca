/*
 * Refers to a field by name; `getValue` returns the name, and the inherited `value` stays null.
 */
package org.tellanor.serv.wfs;

class FieldRef extends AbstractValue {	
	protected String fieldName;
	
	protected FieldRef(String fieldName){
		this.fieldName = fieldName;
	}
	
	protected Object getValue() {
		return fieldName;
	}
}
