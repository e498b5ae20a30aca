package org.tellanor.map;

import java.io.Serializable;

/**
 * Operand of a parsed expression, evaluated on a record.
 */
abstract class Value implements Serializable
{
  protected Object value;
  /** Set by "not": Brackets negate their Boolean result once. */
  protected boolean invert = false;

  protected abstract Object getValue(Record rec) throws Exception;
}
