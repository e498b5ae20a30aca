/*
 * Pairs an expression list with a map of field references, storing both references as given.
 */
package org.tellanor.serv.wfs;

import java.util.List;
import java.util.Map;

class ParsedExpression {
	List expr;
	Map fieldRefs;
	
	protected ParsedExpression( List expression, Map fieldRefs ){
		this.expr = expression;
		this.fieldRefs = fieldRefs;
	}
}
