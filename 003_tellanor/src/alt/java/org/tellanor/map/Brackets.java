/*
 * Evaluates its stored expression against a record through ValueParser; when the inherited invert
 * flag is set and the result is Boolean, it negates it once and clears the flag.
 */
package org.tellanor.map;

import java.util.Vector;

class Brackets extends Value
{
    private Vector expr;

    protected Brackets( Vector expr ){ this.expr = expr;}

    protected Object getValue (Record record) throws Exception
  {
    Value value = ValueParser.calculate(expr, record);
    Object val = value.getValue( record );
    if(null != val)
    {
      if(invert && val instanceof Boolean)
      {
        val = new Boolean(! ((Boolean)val).booleanValue() );
        invert = false;
      }
    }
    return val;
  }
}
