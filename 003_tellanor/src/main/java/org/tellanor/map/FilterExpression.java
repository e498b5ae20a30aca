package org.tellanor.map;

import java.io.Serializable;

import org.tellanor.util.Log;

/**
* Filters records based on arbitrary boolean expression.
*/
public class FilterExpression extends FilterRecords implements Serializable
{
/**
* Parsed expression.
*/
  private ParsedExpression expr; 

/**
* Layer to which this filer is applied to.
*/
private Layer layer;

//------------------------------------------------------------------

/**
* Constructor for class.
* @param exprString Arbitrary boolean expression.
* @param layer Layers to which this filter would be applied.
* @throws Exception Thrown if the expression has a syntax error.
*/
public FilterExpression(String exprString, Layer layer) throws Exception
{
  this.layer=layer;
  setExpression(exprString);
}
  
/**
* Sets or resets filtering expression.
* Causes updating of state.
* @param exprString An arbitrary boolean expression (can be just a name of boolean field).
* @throws Exception If there is syntax error in the expression.
*/
public void setExpression(String exprString) throws Exception
{
  // A null or empty expression switches the filter off, so apply() passes records through
  // unchanged.
  if (exprString==null || exprString.length()==0)
  {
    state=STATE_NOT_ACTIVE;
    return;
  }
  // Field names are not resolved here but lazily, against the layer, on the first checked record.
  state=STATE_NOT_RESOLVED;
  expr=ValueParser.parse(exprString);
}

public boolean checkRecord(Record rec)
{
  // Once resolution has failed, every later record is rejected without retrying.
  if (state==STATE_ERROR) return false;
  try
  {
    if (state==STATE_NOT_RESOLVED)
    {
      state=STATE_ERROR; // prevent entrance in unstable situation in case resolution throws exception
      expr.resolveFields(layer);
      state=STATE_RESOLVED;
    }
    return expr.isTrue(rec);
  }
  catch (Exception ex)
  {
    // Errors are logged only when the parent map is a Carte; the record is rejected either way.
    if (layer.parentMap instanceof Carte)
    {
    	Log.addMessage(305,layer.parentMap.getName(),layer,ex.getMessage());
    }
    return false;
  }
}
//------------------------------------------------------------------
}
