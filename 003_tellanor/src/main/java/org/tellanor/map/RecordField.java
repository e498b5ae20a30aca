/*
 * Declares a provider that returns a record's value for a field definition, reports that field's
 * JDBC type, and is set up with a layer.
 */
package org.tellanor.map;

public interface RecordField {
	Object getFieldValue(Record r, FieldDef fd);
	int getFieldJdbcType(FieldDef fd);
	void init(Layer layer);
}
