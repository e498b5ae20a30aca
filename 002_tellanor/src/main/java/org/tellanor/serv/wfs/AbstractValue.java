/*
 * Base for parsed query values; each subclass stores its payload and returns it through
 * `getValue`.
 */
package org.tellanor.serv.wfs;

abstract class AbstractValue {	
	protected Object value ;
	protected abstract Object getValue();
}
