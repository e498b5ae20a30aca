/*
 * The base record for one action. Its header is one code byte, followed by a UI16 body length only
 * when the code is 128 or higher.
 */
package org.tellanor.flashapi.actions;

import java.io.IOException;
import java.io.Serializable;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Базовая запись действия-байткода
 */
public abstract class ActionRecord implements Serializable
{
	protected ActionRecord()
	{
		super();
	}

	public abstract int getActionCode();
	public abstract int getLength();
	public final int getHeaderLength()
	{
		// Three bytes when a length follows, otherwise one, matching exactly what write emits.
		return (getActionCode() >= 128)
			? 3
			: 1;
	}
	
	public void write(FlashOutputStream fs) throws IOException
	{
		int code = getActionCode();
		fs.writeUI8(code);
		if (code >= 128)
			fs.writeUI16(getLength());
	}
}
