/*
 * Defines numeric operator codes and a priority table indexed by them. Each `Operation` instance
 * records just one code.
 */
package org.tellanor.serv.wfs;

class Operation {	
	
	protected static final int OP_ADD = 0;
	protected static final int OP_SUB = 1;
	protected static final int OP_MUL = 2;
	protected static final int OP_DIV = 3;	
	protected static final int OP_OR = 4;
	protected static final int OP_AND = 5;
	protected static final int OP_LT = 6;
	protected static final int OP_GT = 7;
	protected static final int OP_LE = 8;
	protected static final int OP_GE = 9;
	protected static final int OP_EQ = 10;
	protected static final int OP_NE = 11;
	protected static final int OP_LIKE = 12;
	
	/**
	 * Indexed by the `OP_` codes: `MUL` and `DIV` get 13, `ADD` and `SUB` 12, the four orderings
	 * 10, `EQ`, `NE` and `LIKE` 9, `AND` 5 and `OR` 4.
	 */
	protected static final int[] PRIORITIES = { 12, 12, 13, 13, 4, 5, 10, 10, 10, 10, 9, 9, 9 };
	
	int op;
	
	protected Operation( int opCode ){
		op = opCode;
	}
}
