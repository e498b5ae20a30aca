/*
 * Holds a nested expression list as a value and hands that list back from `getValue`.
 */
package org.tellanor.serv.wfs;

import java.util.List;

class Brackets extends AbstractValue {
	protected Brackets( List expr ){
		value = expr;
	}
	
	protected Object getValue() {
		return (List)value;
	}
}
