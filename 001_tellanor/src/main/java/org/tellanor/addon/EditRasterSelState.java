package org.tellanor.addon;

/**
 * This object is a state machine for editraster states.
 * It has 3 states (int's):
 * 
 * 0) None             		(initial state)
 * 1) Drag/Resize
 * 2) Rotate
 */

class EditRasterSelState
{
	public static final int NONE				= 0;
	public static final int DRAGRESIZE			= 1;
	public static final int ROTATE				= 2;		
	
	private int state;	
	
	/**
	* Construct a new state machine with a starting state.
	* @param InitialState the starting state value; ignored if out of range.
	*/
	public EditRasterSelState(int InitialState)
	{
		state = NONE;
		// An out-of-range initial value leaves the state at NONE.
		if (InitialState>=0 && InitialState<=2)
			state = InitialState;
	}
	
	/*
	 * Toggles between NONE and DRAGRESIZE;
	 * any other state goes back to NONE.
	 */
	public void nextState()
	{
		// ROTATE also returns to NONE, never to DRAGRESIZE.
		if (state==NONE)
			state = DRAGRESIZE;
		else
			state = NONE;
	}
	
	public void setState(int State)
	{
		// Values outside 0..2 are ignored and the state stays unchanged.
		if (State>=0 && State<=2)
			state = State; 
	}
	
	public int getState()
	{
		return state;		
	}
}
