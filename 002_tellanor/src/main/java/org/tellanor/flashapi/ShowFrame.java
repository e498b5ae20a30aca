/*
 * A tag with no body of its own: writing it emits only FlashTag's header, with length zero.
 */
package org.tellanor.flashapi;

import java.io.IOException;

public class ShowFrame extends FlashTag
{
	public ShowFrame()
	{
		super();
	}

	public void write(FlashOutputStream fs) throws IOException
	{
		super.write(fs);
	}

	public int getTagCode()
	{
		return 1;
	}

	public long getTagLength()
	{
		return 0;
	}

}
