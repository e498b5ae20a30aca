/*
 * A tag that carries a sequence of action records, written in the order they were added and
 * followed by a single zero byte.
 */
package org.tellanor.flashapi.actions;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.tellanor.flashapi.FlashOutputStream;
import org.tellanor.flashapi.FlashTag;

/**
 * Тэг, исполняющий серию действий (байткод)
 */
public class DoAction extends FlashTag
{
	private List actions = new Vector();

	/**
	 * @see org.tellanor.flashapi.FlashTag#getTagCode()
	 */
	public int getTagCode()
	{
		return 12;
	}

	public void addAction(ActionRecord action)
	{
		actions.add(action);
	}
	
	/**
	 * @see org.tellanor.flashapi.FlashTag#getTagLength()
	 */
	public long getTagLength()
	{
		// Starts at 1 to count the closing zero byte written at the end of write; each action then
		// adds its header and its body.
		int tl = 1;
		for (Iterator iter = actions.iterator();
							iter.hasNext();)
		{
			ActionRecord item = (ActionRecord) iter.next();
			tl += item.getHeaderLength() + item.getLength();
		}
		return tl;
	}

	/* (non-Javadoc)
	 * @see org.tellanor.flashapi.FlashTag#write(org.tellanor.flashapi.FlashOutputStream)
	 */
	public void write(FlashOutputStream fs) throws IOException
	{
		super.write(fs);
		for (Iterator iter = actions.iterator();
							iter.hasNext();)
		{
			ActionRecord item = (ActionRecord) iter.next();
			item.write(fs);
		}
		
		// конечный байт 
		fs.writeUI8(0);
	}

}
