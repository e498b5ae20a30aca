/*
 * Wraps a fixed object that is returned unchanged for any record.
 */
package org.tellanor.map;

class ConstValue extends Value {

    protected ConstValue(Object o) {
        value = o;
    }

    protected Object getValue(Record rec) {
        return value;
    }
}
