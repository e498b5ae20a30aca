package org.tellanor.viewer;

import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;

/**
 * Edit form of the attribute window: it shows the fields of the grid's current row, lets the
 * editable ones be changed and hands the changed values back to the grid.
 */
public interface EditListener
{
  /** Whether the user changed a field since the row was set. */
  boolean isEdited();

  /** Stores the values of the edit fields into the current row. */
  void saveFields();

  /** The current row, with the edits saved by saveFields. */
  String[] getFields();

  /** Shows a row of the grid. */
  void setFields(String[] fields);

  /** Builds the form for these field labels. */
  void loadLabels(String[] labels);

  /** Which fields, in the order of the labels, may be edited. */
  void setEditable(boolean[] editable);

  /** Whether any field of the layer may be edited. */
  boolean isEditableLayer(LayerVector layer);

  /** Told when the grid's values of the record with this id were written into the record. */
  void applyChanges(String id, Record rec);

  /** The host's edit object, or null when the host has none. */
  void setEditObject(Object editObject);
}
