/*
 * Parses expression text into a flat Vector of Operation and Value tokens, regroups that Vector
 * into Brackets by operator priority, and later evaluates it against a Record. parse scans
 * characters one at a time, recursing into parenthesised text and sharing one refs Hashtable so
 * that a repeated field name maps to a single FieldRef. preprocess wraps runs of higher-priority
 * operators in Brackets, recursively, so that the strict left-to-right folding in calculate still
 * respects priorities. applyOperation picks its branch from the runtime type of the left operand
 * (Boolean, Number or String) and from an integer opcode.
 */
package org.tellanor.map;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

/**
* provides methods for parsing expressions
*/
class ValueParser {

	private static final String _INVALID_OPERATION2 = "Invalid operation";

	/**
	 * Combines two operands under one opcode and wraps the outcome in a ConstValue. An exception
	 * while evaluating either side is swallowed and leaves that operand null, which sends it to
	 * the null branch, where only =, like and <> give a result.
	 */
	private static Value applyOperation(Value val1, Operation op, Value val2, Record rec) {
		Object obj1 = null;
		Object obj2 = null;
		final Operation currentOp = op;
		//13 is "not"; it and 14 act on the right operand only
		if (13==currentOp.op || 14==currentOp.op) {
			boolean b = false;
			try {
				b = (null!=val2.getValue(rec));
			}
			catch(Exception e) {
				System.out.println(e.getMessage());
			}
			// The flag is flipped on the operand object itself, which is then returned, so two
			// nots in a row cancel out; val1 takes no part for these opcodes.
			if (13==currentOp.op) {
				val2.invert = !val2.invert;
			}
			return val2;
		}
		try {
			obj1 = val1.getValue(rec);
		}
		catch(Exception e) {}
		try {
			obj2 = val2.getValue(rec);
		}
		catch(Exception e) {}

		final int opcode = currentOp.op;
		final String _INVALID_OPERATION =  "Invalid operation. " + obj1 + "," + obj2+ "," + opcode;
		Object result = null;
		if (obj1!=null && obj2!=null) {
			// The left operand's type alone picks the branch, and the right operand is cast or
			// converted to match it.
			if (obj1 instanceof Boolean) {
				boolean b1 = ((Boolean) obj1).booleanValue();
				boolean b2 = ((Boolean) obj2).booleanValue();
				switch (opcode) {
					case 5: //and
												b1 = b1 && b2;
																				break;
					case 4: //or
												b1 = b1 || b2;
																				break;
					// For booleans, like (12) behaves exactly as =.
					case 10:
					case 12:
												b1 = (b1==b2);
																				break;
					case 11:					b1 = (b1!=b2);
																				break;
					default:										b1 = false;
																				System.out.println(_INVALID_OPERATION);
																				break;
				}
				result = new Boolean(b1);
			}
			else if (obj1 instanceof Number) {
				// Every Number is widened to double, so Integer 3 + Double 2.5 gives Double 5.5;
				// dividing by zero gives Infinity or NaN rather than an exception.
				double d1 = ((Number) obj1).doubleValue();
				double d2 = ((Number) obj2).doubleValue();
				switch (opcode) {
					case 0:						d1 = d1 + d2;
																				break;
					case 1:			d1 = d1 - d2;
																				break;
					case 2:			d1 = d1 * d2;
																				break;
					case 3:						d1 = d1 / d2;
																				break;
					// Comparisons return a Boolean straight away, so that result is never
					// overwritten by the Double built below.
					default:
																				boolean b = false;
																				switch (opcode) {
																					default:
																												b = false;
																												System.out.println(_INVALID_OPERATION);
																												break;
																					case 10:
																					case 12:
																												b = d1 == d2;
																												break;
																					case 11:
																												b = d1 != d2;
																												break;
																					case 8:
																												b = d1 <= d2;
																												break;
																					case 9:
																												b = d1 >= d2;
																												break;
																					case 6:
																												b = d1 < d2;
																												break;
																					case 7:
																												b = d1 > d2;
																												break;
																				}
																				return new ConstValue(new Boolean(b));
				}
				result = new Double(d1);
			}
			else if (obj1 instanceof String) {
				// The right side is compared through its text, so 'abc' + 5 becomes "abc5.0"
				// because the parser stores 5 as a Double.
				String s1 = obj1.toString();
				String s2 = obj2.toString();
				boolean b = false;
				switch (opcode) {
					case 0:						s1 = s1 + s2;
																				return new ConstValue(s1);
				default:
																				switch (opcode) {
																					case 10:
																												// compareTo orders by character code, so it is
																												// case-sensitive: "B" sorts before "a".
																												b = s1.compareTo(s2)==0;
																												break;
																					case 11:
																												b = s1.compareTo(s2)!=0;
																												break;
																					case 8:
																												b = s1.compareTo(s2)<=0;
																												break;
																					case 9:
																												b = s1.compareTo(s2)>=0;
																												break;
																					case 6:
																												b = s1.compareTo(s2)<0;
																												break;
																					case 7:
																												b = s1.compareTo(s2)>0;
																												break;
																					case 12: //like; '%' at either end is a wildcard
																												// m works as a bit mask: 1 means a leading %, 2 a
																												// trailing one. For example, '%son' gives m=1 and an
																												// endsWith check on "SON", and 'ab%' gives m=2 and a
																												// startsWith check. Both (m=3) or neither (m=0) fall
																												// to a substring search, so 'x' matches any text
																												// that contains x. Case is ignored because both
																												// sides are upper-cased.
																												int m = 0;
																												if (s2.length()>0 && s2.charAt(0)=='%') {
																													m = 1;
																													s2 = s2.substring(1);
																												}
																												if (s2.length()>0 && s2.charAt(s2.length()-1)=='%') {
																													m+=2;
																													s2 = s2.substring(0, s2.length()-1);
																												}
																												s1 = s1.toUpperCase();
																												s2 = s2.toUpperCase();
																												switch (m) {
																													case 1:		b = s1.endsWith(s2); break;
																													case 2:		b = s1.startsWith(s2); break;
																													default:										b = s1.indexOf(s2)>=0;
																																									break;
																												}
																												break;
																					default:
																												b = false;
																												System.out.println(_INVALID_OPERATION);
																												break;
																				}
																				return new ConstValue(new Boolean(b));
				}
			}
			else {
				System.out.println(_INVALID_OPERATION);
				result = new Boolean(false);
			}
		}
		else {
			// At least one side is null here. "x = null" is true only when both are null, and <>
			// is true whenever they are not both null.
			boolean b = false;
			switch (opcode) {
				case 11:	b = obj1!=null || obj2!=null;
																		break;
				case 10:
				case 12:
											b = obj1==null && obj2==null;
											break;
				default:								b = false;
																		System.out.println(_INVALID_OPERATION);
																		break;
			}
			result = new Boolean(b);
		}
		return new ConstValue(result);
	}

	/**
	 * Folds the tokens strictly left to right: each Value is combined with the running result
	 * through the most recent Operation. No priority is applied here, so the Vector has to be
	 * grouped by preprocess first.
	 */
	static Value calculate(Vector expr, Record rec) throws Exception {
		Value currentVal = null;
		Operation currentOp = null;
		final int count = expr.size();
		for (int i=0; i<count; i++) {
			final Object o = expr.elementAt(i);
			if (o instanceof Operation) {
				currentOp = (Operation) o;
			}
			else {
				final Value val = (Value) o;
				// When an operator comes before any value, the running result starts at Double 0,
				// so "-5" evaluates as 0 - 5.
				if (currentVal==null && currentOp!=null) {
					currentVal = new ConstValue(new Double(0));
				}
				if (currentVal==null) {
					currentVal = val;
				}
				else {
					currentVal = applyOperation(currentVal, currentOp, val, rec);
				}
			}
		}

		// Returns null for an empty Vector; a lone Value is returned without being evaluated.
		return currentVal;
	}

	/**
	* parse an expression (boolean or arithmetic)
	* @param exp expression to parse
	* @return object that represent the parsed expression in the form suitable
	* for easy interpretation
	*
	*/
	static ParsedExpression parse(String exp) throws IOException {
		ParsedExpression expr = parse(exp, null);
		return expr;
	}

	/**
	* parse an expression (boolean or arithmetic)
	* @param s expression to parse
	* @param refs hashtable containing objects representing field references that appear in expression. it is used to keep one reference to one field (example: fld1+fld1 will result in one object in addition operation). if it is null, new hashtable will be created
	* @return object that represent the parsed expression in the form suitable
	* for easy interpretation
	*
	*/
	private static ParsedExpression parse(String s, Hashtable refs) throws IOException {
		// The same table is passed into every recursive call for bracketed text, so fld1+(fld1)
		// still yields one FieldRef.
		if (refs==null) {
			refs = new Hashtable();
		}
		Vector resultVector = new Vector();

		final StringReader reader = new StringReader(s);
		int intChar;
		char ch;
		boolean stop = false;
		// Set when a token scanner has already read one character past its token; the next pass
		// then handles that character instead of reading a new one.
		boolean dontReadChar = false;
		intChar = 0;
		while (!stop) {
			if (!dontReadChar) intChar = reader.read();
			else dontReadChar = false;
			// At end of input ch becomes a space, which matches no branch, so the loop ends.
			// Spaces and other unrecognised characters are skipped the same way.
			if (intChar<0) {
				stop = true;
				ch = ' ';
			}
			else {
				ch = (char) intChar;
			}
			if (ch=='+' || ch=='-' || ch=='/' || ch=='*') {
				int opcode = 0;
				switch (ch) {
					case '+':opcode=0; break;
					case '-':opcode=1; break;
					case '/':opcode=3; break;
					case '*':opcode=2; break;
				}
				Operation operation = new Operation();
				operation.op = opcode;
				resultVector.addElement(operation);
				continue;
			}
			if (ch=='=') {
				Operation op = new Operation();
				op.op = 10;
				resultVector.addElement(op);
				continue;
			}
			// Looks one character ahead: "<=" gives 8 and "<>" gives 11; otherwise the opcode is 6
			// and the looked-ahead character is reprocessed.
			if (ch=='<') {
				int opcode = 6;
				intChar = reader.read();
				// intChar stays negative, so the reprocessing pass sees end of input and stops.
				if (intChar<0) {dontReadChar = true;}
				else {
					ch = (char) intChar;
					if (ch=='=') opcode = 8;
					else
					if (ch=='>') opcode = 11;
					else dontReadChar = true;
				}
				Operation operation = new Operation();
				operation.op = opcode;
				resultVector.addElement(operation);
				continue;
			}
			if (ch=='>') {
				int opcode = 7;
				intChar = reader.read();
				if (intChar<0) {dontReadChar = true;}
				else {
					ch = (char) intChar;
					if (ch=='=') opcode = 9;
					else dontReadChar = true;
				}
				Operation operation = new Operation();
				operation.op = opcode;
				resultVector.addElement(operation);
				continue;
			}
			// An identifier starts with a letter and continues with letters, digits or
			// underscores. The loop ends holding the first character that does not fit, which is
			// why dontReadChar is set.
			if (Character.isLetter(ch)) {
				dontReadChar = true;
				final StringBuffer buf = new StringBuffer();
				while (Character.isLetter(ch) || Character.isDigit(ch) || ch=='_') {
					buf.append(ch);
					intChar = reader.read();
					if (intChar<0) break;
					ch = (char) intChar;
				}
				final String name = buf.toString();
				// Keywords match regardless of case, so "AND" and "and" are the same.
				if ("or".equalsIgnoreCase(name)) {
					Operation op = new Operation();
					op.op = 4;
					resultVector.addElement(op);
					continue;
				}
				if ("and".equalsIgnoreCase(name)) {
					Operation op = new Operation();
					op.op = 5;
					resultVector.addElement(op);
					continue;
				}
				if ("null".equalsIgnoreCase(name)) {
					resultVector.addElement(new ConstValue(null));
					continue;
				}
				if ("like".equalsIgnoreCase(name)) {
					Operation op = new Operation();
					op.op = 12;
					resultVector.addElement(op);
					continue;
				}
				if ("not".equalsIgnoreCase(name)) {
					Operation op = new Operation();
					op.op = 13;
					resultVector.addElement(op);
					continue;
				}
				// Any other word is a field reference, looked up by its exact spelling, so Name
				// and name are separate fields.
				FieldRef ref = (FieldRef) refs.get(name);
				if (ref==null) {
					ref = new FieldRef();
					ref.fieldName = buf.toString();
					refs.put(name, ref);
				}
				resultVector.addElement(ref);
				continue;
			}
			// A quoted string in which a backslash takes the next character literally, so 'it\'s'
			// gives it's. An unterminated quote takes the rest of the input.
			if (ch=='\'') {
				boolean backSlash = false;
				final StringBuffer buf = new StringBuffer();
				while (true) {
					intChar = reader.read();
					if (intChar<0) {
						dontReadChar = true;
						break;
					}
					ch = (char) intChar;
					if (backSlash) {
						buf.append(ch);
						backSlash = false;
					}
					else if (ch=='\'') break;
					else if (ch=='\\') backSlash = true;
					else buf.append(ch);
				}
				resultVector.addElement(new ConstValue(buf.toString()));
				continue;
			}
			// Collects text up to the matching ')' by tracking depth, so "(a+(b))" yields the
			// inner text "a+(b)", which is parsed recursively with the same refs.
			if (ch=='(') {
				int recursion = 1;
				final StringBuffer buf = new StringBuffer();
				while (true) {
					intChar = reader.read();
					if (intChar<0) {
						dontReadChar = true;
						break;
					}
					ch = (char) intChar;
					if (ch==')') {
						recursion--;
						if (recursion==0) break;
					}
					buf.append(ch);
					if (ch=='(') recursion++;
				}
				final ParsedExpression expr = parse(buf.toString(), refs);
				final Brackets brackets = new Brackets(expr.expr);
				resultVector.addElement(brackets);
				continue;
			}
			// A number is digits with at most one point and no sign: "12.5" gives 12.5, while
			// "1.2.3" gives 1.2, then the stray point is skipped, then 3.
			if (Character.isDigit(ch)) {
				dontReadChar = true;
				final StringBuffer buf = new StringBuffer();
				buf.append(ch);
				boolean wasPoint = false;
				while (true) {
					intChar = reader.read();
					if (intChar<0) break;
					ch = (char) intChar;
					if (Character.isDigit(ch) || (ch=='.' && !wasPoint)) {
						buf.append(ch);
						if (ch=='.') wasPoint = true;
					}
					else {
						break;
					}
				}
				resultVector.addElement(new ConstValue(Double.valueOf(buf.toString())));
				continue;
			}
		} //while (!stop)
		// An empty or all-whitespace expression returns null.
		if (resultVector.size()>0) {
			final Object o = resultVector.elementAt(0);
			if (o instanceof Operation) {
				final Operation op = (Operation) o;
				//leading '+' or '-': treat as 0 + ... / 0 - ...
				if (op.op==0 || op.op==1) {
					resultVector.insertElementAt(new ConstValue(new Double(0)), 0);
				}
			}
			ParsedExpression expr = new ParsedExpression();
			expr.expr = preprocess(resultVector);
			expr.fieldRefs = refs;
			return expr;
		}
		return null;
	} //parse()

	/**
	* puts brackets around subexpressions so that operator priorities are set
	*/
	private static Vector preprocess(Vector expr) {
		final int count = expr.size();
		if (count<=2) return expr; //too short to need any grouping
		final Vector result = new Vector();
		int written = -1; //index of last object written to 'result'
		int priority = -1; //priority of operators that will be added to brackets
		boolean first = true; //no operator met yet while the base priority is sought?
		boolean searching = false; //looking for a place to put closing bracket?
		int firstValueIndex = -1; //index at which a subexpression begins (e. g. ...X + Y...)
		int lastValueIndex = -1; //index at which a subexpression ends
		int i = 0;
		// the base priority is that of the lowest operator at this level, so that
		// "a > 1 and b < 2" groups as "(a > 1) and (b < 2)"
		for (int j=0; j<count; j++) {
			if (expr.elementAt(j) instanceof Operation) {
				int opPriority = Operation.PRIORITIES[((Operation) expr.elementAt(j)).op];
				if (first || opPriority < priority) priority = opPriority;
				first = false;
			}
		}
		// Example, assuming * has a higher priority than +: for a + b * c the base is +'s
		// priority. a and + are copied, b marks the start, * starts searching, c marks the end,
		// and the final step wraps b * c, giving a + (b * c).
		while (i<count) {
			final Object obj = expr.elementAt(i);
			if (obj instanceof Operation) {
				final Operation op = (Operation) obj;
				int opPriority = Operation.PRIORITIES[op.op];
				if (searching) {
					// An operator at or below the base closes the pending run: the values from
					// firstValueIndex to lastValueIndex, with the operators between them, are
					// regrouped recursively and bracketed, and then the closing operator is
					// copied.
					if (opPriority <= priority) {
						Vector internalExpr = new Vector(lastValueIndex-firstValueIndex+1);
						for (int j=firstValueIndex; j<=lastValueIndex; j++) {
							internalExpr.addElement(expr.elementAt(j));
						}
						internalExpr = preprocess(internalExpr);
						final Brackets brackets = new Brackets(internalExpr);
						result.addElement(brackets);
						result.addElement(op);
						written = i;
						firstValueIndex = i+1;
						searching = false;
					}
				}
				else {
					//operators not above the base priority are copied as they are;
					//a higher one starts a subexpression that goes into brackets
					if (opPriority <= priority) {
						// Copies everything since the last write, that is, the preceding value and
						// this operator.
						for (int j=written+1; j<=i; j++) {
							result.addElement(expr.elementAt(j));
						}
						written = i;
						firstValueIndex = i+1;
					}
					else {
						searching = true;
					}
				}
			}
			else {
				//obj is a value
				if (!searching) firstValueIndex = i;
				else            lastValueIndex = i;
			}
			i++;
		} //while
		// A run still open at the end extends to the last token.
		if (searching) {
			Vector internalExpr = new Vector(count-firstValueIndex);
			for (int j=firstValueIndex; j<count; j++) {
				internalExpr.addElement(expr.elementAt(j));
			}
			internalExpr = preprocess(internalExpr);
			final Brackets brackets = new Brackets(internalExpr);
			result.addElement(brackets);
		}
		else {
			// With no open run, the tokens not yet written are copied unchanged.
			for (int j=written+1; j<count; j++) {
				result.addElement(expr.elementAt(j));
			}
		}
		return result;
	} //preprocess()

}
