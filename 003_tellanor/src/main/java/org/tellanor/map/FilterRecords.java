package org.tellanor.map;

import java.io.Serializable;
import java.util.Vector;

/**
* Base class for all record filters.
*/
public abstract class FilterRecords implements Serializable
{
/** Filter is not active. */
protected static final int STATE_NOT_ACTIVE=0;
/** Filter expression needs to be resolved. */
protected static final int STATE_NOT_RESOLVED=1;
/** Filter expression is resolved at least once successfully. */
protected static final int STATE_RESOLVED=2;
/**
* Expression contains errors or else impossible to resolve
* (like field name mismatch).
*/
protected static final int STATE_ERROR=3;

/**
* State of the filter.
*/
protected int state=STATE_NOT_ACTIVE;
 
//------------------------------------------------------------------

/**
* Checks whether this filter record based on its content
* (pre-set attributes).
* @param rec A record to check.
* @return Whether the record passes through the filter.
*/
public abstract boolean checkRecord(Record rec);

/**
* Returns whether the filter is currently active.
* @return Whether the filter is currently active.
* Filter is inactive if it is (currently) not set or cannot
* execute at all.
*/
public boolean isActive()
{
  // NOT_ACTIVE and ERROR both count as inactive, so apply() returns its input untouched.
  return state==STATE_NOT_RESOLVED || state==STATE_RESOLVED;
}


/**
* Applies the filter to a record set.
* @param v Records to filter.
* @return Records passing the filter, <code>null</code> if none pass,
* or the unchanged set if the filter is inactive or fails.
*/
public Vector apply(Vector v)
{
  if (!isActive()) return v;
  if (v==null) return null;
  int size=v.size();
  // An empty set yields null, the same result as when no record passes.
  if (size<=0) return null;
  Vector v1=new Vector();
  for (int i=0; i<size; i++)
  {
    Record rec=(Record)v.elementAt(i);
    // If a rejection left the filter in STATE_ERROR, the whole run is dropped and the original set
    // is returned.
    if (checkRecord(rec)) v1.addElement(rec);
    else if (state==FilterRecords.STATE_ERROR) return v; // don't apply - leave everything
  }
  return v1.size()>0?v1:null;
}
//------------------------------------------------------------------
}
