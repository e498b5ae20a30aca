package org.tellanor.flashapi.actions;

/**
 * Действие, устанавливающее значение переменной
 */
public class ActionSetVariable extends ActionRecord
{

	/** 
	 * @see org.tellanor.flashapi.actions.ActionRecord#getLength()
	 */
	public int getLength()
	{
		return 0;
	}

	/** 
	 * @see org.tellanor.flashapi.actions.ActionRecord#getActionCode()
	 */
	public int getActionCode()
	{
		// The code is below 128, so no length field is written and getLength stays 0.
		return 29;
	}
}
