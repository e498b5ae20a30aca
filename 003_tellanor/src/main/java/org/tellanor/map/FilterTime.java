package org.tellanor.map;

import org.tellanor.util.ExDate;
import org.tellanor.util.TimeInterval;

/**
* Applies time filter to layer record set.
*/
public class FilterTime extends FilterRecords
{
/**
* Index of field containing date or lower bound of date range.
* Taken from <code>LayerVector.f_dateLow</code>.
*/ 
private int timeFieldIndex1;

/**
* Index of field containing higher bound of date range.
* Taken from <code>LayerVector.f_dateHigh</code>.
* Makes sense only if date type is range.
*/ 
private int timeFieldIndex2;

/**
* Data type of date field.
* Taken from <code>layer.dateType</code>.
*/
private int dateType;

/**
* Layer to which filter is applied.
*/
private LayerVector layer;

/**
* Current time criteria.
* If <code>null</code>, the filter is inactive.
*/
private TimeInterval time=null;

//------------------------------------------------------------------

/**
* Constructor for class.
* After constructor complete the class state is either <code>STATE_ERROR</code>
* or <code>STATE_RESOLVED</code>.
* @param layer Layer to which this filter is applied to.
*/
public FilterTime(LayerVector layer)
{
  // Field indexes are looked up once here; a negative index means the field was not found.
  this.layer=layer;
  timeFieldIndex1=layer.getFieldIndex(layer.f_dateLow);
  timeFieldIndex2=layer.getFieldIndex(layer.f_dateHigh);
  dateType=layer.dateType;
  // type 1: date range in two fields, type 2: single date field
  if ((dateType==1 && timeFieldIndex1>=0 && timeFieldIndex2>=0) || (dateType==2 && timeFieldIndex1>=0)) state=STATE_RESOLVED;
  else state=STATE_ERROR;
}
  
/**
* Set time interval to filter.
* Causes updating of filter state.
* @param time Time interval or <code>null</code> to reset time filtering.
*/
public void setTimeInterval(TimeInterval time)
{
  this.time=time;
  // A non-null interval leaves the filter in STATE_RESOLVED, unless the constructor set
  // STATE_ERROR, which is kept.
  if (state!=STATE_ERROR) state=time==null?STATE_NOT_ACTIVE:STATE_RESOLVED;
}


/**
* Whether this record should be visible.
*/
public boolean checkRecord(Record rec)
{
  if (rec.dateInvalid || time==null) return true; // records without valid date and unset criteria pass through
  // Parsed dates are cached on the record; an unparsable low date marks it dateInvalid, so it is
  // not parsed again and always passes.
  if (rec.dateLow==null)
  {
    Object o=layer.getFieldValue(rec,timeFieldIndex1);
    try { rec.dateLow=ExDate.parseObject(o); } catch (Exception ex) {}
    if (rec.dateLow==null)
    {
      rec.dateInvalid=true;
      return true;
    }
  }
  // A missing or unparsable upper bound collapses the range to the single date dateLow.
  if (dateType==1 && rec.dateHigh==null)
  {
    Object o=layer.getFieldValue(rec,timeFieldIndex2);
    try { rec.dateHigh=ExDate.parseObject(o); } catch (Exception ex) {}
    if (rec.dateHigh==null) rec.dateHigh=rec.dateLow;
  }
  // Type 2 tests the single date; type 1 passes when the record's range overlaps the interval at
  // all.
  if (dateType==2) return time.contains(rec.dateLow);
  else if (dateType==1) return time.intersects(rec.dateLow, rec.dateHigh);
  // any other date type passes through the filter
  else return true;
}
//------------------------------------------------------------------
}
