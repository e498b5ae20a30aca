/*
 * Value that returns the object it was built with, whatever the record.
 */
package org.tellanor.map;

class ConstValue extends Value
{
    protected ConstValue(Object value){this.value = value;}

    protected Object getValue (Record record){return value;}
}
