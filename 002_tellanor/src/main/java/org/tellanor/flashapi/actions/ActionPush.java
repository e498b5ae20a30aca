/*
 * Pushes values onto the action stack. Its length is the sum of the lengths of its items, which
 * are written in the order they were added; only string items can be added here.
 */
package org.tellanor.flashapi.actions;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Действие, кладущее данное в стек
 */
public class ActionPush extends ActionRecord
{
	private List items = new Vector();

	/** 
	 * @see org.tellanor.flashapi.actions.ActionRecord#getLength()
	 */
	public int getLength()
	{
		int result = 0;
		for (Iterator iter = items.iterator();
							iter.hasNext();)
		{
			PushItem item = (PushItem) iter.next();
			// For example, pushString("ab") adds 1 type byte, 2 characters and 1 more byte, giving
			// 4.
			result += item.getLength();
		}
		return result;
	}

	/** 
	 * @see org.tellanor.flashapi.actions.ActionRecord#getActionCode()
	 */
	public int getActionCode()
	{
		// This code is at least 128, so write follows the code byte with the summed length.
		return 150;
	}

	/* (non-Javadoc)
	 * @see org.tellanor.flashapi.actions.ActionRecord#write(org.tellanor.flashapi.FlashOutputStream)
	 */
	public void write(FlashOutputStream fs) throws IOException
	{
		super.write(fs);
		for (Iterator iter = items.iterator();
							iter.hasNext();)
		{
			PushItem item = (PushItem) iter.next();
			item.write(fs);
		}
	}

	public void pushString(String value)
	{
		items.add(new PushItem(PushItem.PUSH_TYPE_STRING, value));
	}

}
