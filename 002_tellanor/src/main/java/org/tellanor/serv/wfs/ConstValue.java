/*
 * Holds any object as a constant value and returns it unchanged from `getValue`.
 */
package org.tellanor.serv.wfs;

class ConstValue extends AbstractValue {
	protected ConstValue( Object o ){
		value = o;		
	}
	
	protected Object getValue() {
		return value;
	}
}
