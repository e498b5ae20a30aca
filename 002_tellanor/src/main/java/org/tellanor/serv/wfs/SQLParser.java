/*
 * Turns an SQL-like condition string into an OGC filter tree. The private parse reads the text
 * character by character into a flat token list of Operation, FieldRef, ConstValue and Brackets
 * objects, recursing into parentheses with one shared name-to-FieldRef map, and preprocess then
 * groups runs of higher-priority operators into Brackets. getFilter walks that list:
 * getOperation(Object) splits it at the rightmost lowest-priority operator, and
 * getOperation(first, op, second) builds a logical or comparison node. For a logical node, both
 * sides are split again as operations; for a comparison, both sides become arithmetic Expressions
 * built by getExpression in the same split fashion. An operand that cannot be mapped makes the
 * enclosing logical or comparison node null.
 */
package org.tellanor.serv.wfs;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tellanor.ogcfilter.ComparisonOperation;
import org.tellanor.ogcfilter.Expression;
import org.tellanor.ogcfilter.Filter;
import org.tellanor.ogcfilter.LogicalOperation;
import org.tellanor.ogcfilter.OgcOperation;

public class SQLParser {
	private SQLParser() {
	}

	/**
	 * Starts with no shared map, so the private parse creates a fresh one, and returns null when
	 * the text yields no tokens, for example an empty or blank string.
	 */
	static ParsedExpression parse(String expression) throws IOException {
		ParsedExpression pe = parse(expression, null);
		return pe;
	}

	/**
	 * Maps the parser opcode to a filter node, so a top-level arithmetic operator (opcodes 0 to 3)
	 * gives null. Example: "x = 1" arrives as first [FieldRef x], op 10 and second [ConstValue 1],
	 * and yields a ComparisonOperation whose expressions are property x and literal "1".
	 */
	private static OgcOperation getOperation(Object first, Operation op,
			Object second) {
		OgcOperation result = null;
		switch (op.op) {
		case 5: // and
			result = new LogicalOperation(100);
			break;
		case 4: // or
			result = new LogicalOperation(101);
			break;
		case 10: // =
			result = new ComparisonOperation(200);
			break;
		case 7: // >
			result = new ComparisonOperation(203);
			break;
		case 6: // <
			result = new ComparisonOperation(202);
			break;
		case 9: // >=
			result = new ComparisonOperation(205);
			break;
		case 8: // <=
			result = new ComparisonOperation(204);
			break;
		case 11: // <>
			result = new ComparisonOperation(201);
			break;
		case 12: // like
			result = new ComparisonOperation(206);
			break;
		default:
			return null;
		}

		// Operands of and/or must themselves be operations, so "a and 1" gives null because
		// [ConstValue 1] holds no operator.
		if (result instanceof LogicalOperation) {
			OgcOperation firstOp = getOperation(first);
			OgcOperation secondOp = getOperation(second);
			if (firstOp == null || secondOp == null)
				return null;
			((LogicalOperation) result).operations.add(firstOp);
			((LogicalOperation) result).operations.add(secondOp);
		} else if (result instanceof ComparisonOperation) {
			Expression firstEx = getExpression(first);
			Expression secondEx = getExpression(second);
			if (firstEx == null || secondEx == null)
				return null;
			((ComparisonOperation) result).firstExpression = firstEx;
			((ComparisonOperation) result).secondExpression = secondEx;
		}

		return result;
	}

	/**
	 * Sublists from a split can be a lone Brackets token, so both a Brackets object and a
	 * one-element list holding one are unwrapped a single level before splitting. Because the
	 * split takes the rightmost lowest-priority operator, equal operators group to the left: "a -
	 * b - c" is split into [a, -, b] and [c], giving (a - b) - c.
	 */
	private static Expression getExpression(Object valueArray) {
		if (valueArray instanceof Brackets)
			valueArray = ((Brackets) valueArray).getValue();
		if (valueArray instanceof List && ((List) valueArray).size() == 1
				&& ((List) valueArray).get(0) instanceof Brackets)
			valueArray = ((Brackets) ((List) valueArray).get(0)).getValue();

		List expr = (List) valueArray;

		int operationIndex = findLowerOperation(expr);
		// An operator in first place has no left operand. A sign there, as in a > -5, is read as
		// 0 + x or 0 - x, as parse does for a leading sign.
		if (operationIndex == 0 && ((Operation) expr.get(0)).op <= 1) {
			// Copies the list so the inserted zero does not change the caller's token list.
			expr = new Vector(expr);
			expr.add(0, new ConstValue(new Double(0)));
			operationIndex = 1;
		}
		// An index of 0 left at this point means another operator, such as '*', comes first, so
		// the code falls through to the single-operand branch and returns null when more than one
		// token is present.
		if (operationIndex > 0) {
			Operation op = (Operation) expr.get(operationIndex);
			Expression result = null;
			switch (op.op) {
			case 0: // +
				result = new Expression(1);
				break;
			case 1: // -
				result = new Expression(2);
				break;
			case 2: // *
				result = new Expression(3);
				break;
			case 3: // /
				result = new Expression(4);
				break;
			default:
				return null;
			}

			// Both halves are built by recursion; a half that cannot be built is added as it comes
			// back from getExpression.
			result.expressions.add(getExpression(new Vector<Object>(expr.subList(0, operationIndex))));
			result.expressions.add(getExpression(new Vector<Object>(expr.subList(operationIndex + 1, expr.size()))));
			return result;
		} else {
			// Only a single FieldRef or ConstValue ends the recursion: a field becomes a
			// property-name Expression. A constant becomes a literal through toString, so Integer
			// 12 gives "12", Double 3.5 gives "3.5" and the null keyword gives a null literal.
			if (expr.size() == 1) {
				Object singleOperand = expr.get(0);
				if (singleOperand instanceof FieldRef) {
					Expression result = new Expression(5);
					result.propertyName = ((FieldRef) singleOperand).fieldName; 
					return result;
				}
				
				if (singleOperand instanceof ConstValue) {
					Expression result = new Expression(6);
					Object value = ((ConstValue) singleOperand).getValue();
					result.literal = value == null ? null : value.toString();
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the index of the rightmost operator with the lowest priority, or -1 if there is none.
	 * Priorities of 100 or more are never picked.
	 */
	private static int findLowerOperation(List expr) {
		int index = -1;
		int prior = 100;
		for (int i = expr.size() - 1; i >= 0; i--) {
			Object obj = expr.get(i);
			if (obj instanceof Operation) {
				// A list with no Operation tokens keeps index -1, which callers read as "no
				// operator here".
				if (Operation.PRIORITIES[((Operation) obj).op] < prior) {
					prior = Operation.PRIORITIES[((Operation) obj).op];
					index = i;
				}
			}
		}

		return index;
	}
	
	/**
	 * Returns null when the list holds no operator, as for a lone field, constant or empty
	 * bracket.
	 */
	private static OgcOperation getOperation(Object exprArray) {
		if (exprArray instanceof Brackets)
			exprArray = ((Brackets) exprArray).getValue();
		if (exprArray instanceof List && ((List) exprArray).size() == 1
				&& ((List) exprArray).get(0) instanceof Brackets)
			exprArray = ((Brackets) ((List) exprArray).get(0)).getValue();

		List expr = (List) exprArray;

		int operationIndex = findLowerOperation(expr);
		OgcOperation resultOperation = null;
		if (operationIndex >= 0) {
			resultOperation = getOperation(
					new Vector(expr.subList(0, operationIndex)),
					(Operation) expr.get(operationIndex),
					new Vector(expr.subList(operationIndex + 1, expr.size())));
		}

		return resultOperation;
	}
	
	/**
	 * Always returns a Filter object; its operation stays null when nothing was parsed or when the
	 * tree could not be mapped.
	 */
	static Filter getFilter(ParsedExpression expr) {
		Filter result = new Filter();
		if (expr != null)
			result.operation = getOperation(expr.expr);
		return result;
	}

	static Filter getFilter(String expression) throws IOException {
		return getFilter(parse(expression));
	}

	/**
	 * refs is passed into every bracket's recursive parse, so one name maps to the same FieldRef
	 * everywhere in the expression. Characters that match no branch, such as spaces, are skipped.
	 */
	private static ParsedExpression parse(String expression, Map refs)
			throws IOException {
		if (refs == null)
			refs = new Hashtable();

		List resultList = new Vector();
		StringReader reader = new StringReader(expression);
		int intChar = 0;
		char ch;
		boolean stop = false;
		boolean dontReadChar = false;
		while (!stop) {
			// reuse the character already read by the previous token
			if (!dontReadChar) {
				intChar = reader.read();
			} else {
				dontReadChar = false;
			}
			// At end of input ch becomes a space, which matches no branch, so the final pass adds
			// nothing and the loop ends.
			if (intChar < 0) {
				stop = true;
				ch = ' ';
			} else {
				ch = (char) intChar;
			}

			// A '-' is always taken as an operator, so "-5" becomes [-, 5] and relies on the
			// leading-sign handling below or in getExpression.
			if (ch == '+' || ch == '-' || ch == '/' || ch == '*') {
				int opcode = 0;
				switch (ch) {
				case '+':
					opcode = 0;
					break;
				case '-':
					opcode = 1;
					break;
				case '*':
					opcode = 2;
					break;
				case '/':
					opcode = 3;
					break;
				}
				Operation op = new Operation(opcode);
				resultList.add(op);
			} else if (ch == '=') {
				Operation op = new Operation(10);
				resultList.add(op);
			} else if (ch == '<') {
				// Looks ahead one character: "<=" gives 8, "<>" gives 11, and anything else is
				// pushed back through dontReadChar so the next pass handles it, or ends the loop
				// at end of input.
				int opcode = 6;
				intChar = reader.read();
				if (intChar >= 0) {
					ch = (char) intChar;
					if (ch == '=') {
						opcode = 8;
					} else if (ch == '>') {
						opcode = 11;
					} else {
						dontReadChar = true;
					}
				} else {
					dontReadChar = true;
				}
				Operation op = new Operation(opcode);
				resultList.add(op);
			} else if (ch == '>') {
				// Same look-ahead as for '<', with only ">=" (9) as a two-character form.
				int opcode = 7;
				intChar = reader.read();
				if (intChar >= 0) {
					ch = (char) intChar;
					if (ch == '=') {
						opcode = 9;
					} else {
						dontReadChar = true;
					}
				} else {
					dontReadChar = true;
				}
				Operation op = new Operation(opcode);
				resultList.add(op);
			} else if (Character.isLetter(ch)) {
				// Set before the loop because the character that ends the word must be handled by
				// the next pass. The word runs over letters, digits and '_', so "a_1" is one name.
				dontReadChar = true;
				StringBuffer buf = new StringBuffer();
				while (Character.isLetter(ch) || Character.isDigit(ch)
						|| ch == '_') {
					buf.append(ch);
					intChar = reader.read();
					if (intChar < 0) {
						break;
					} else {
						ch = (char) intChar;
					}
				}
				String name = buf.toString();
				// The keywords or, and, null and like match in any letter case; any other word is
				// a field name.
				if ("or".equalsIgnoreCase(name)) {
					Operation op = new Operation(4);
					resultList.add(op);
				} else if ("and".equalsIgnoreCase(name)) {
					Operation op = new Operation(5);
					resultList.add(op);
				} else if ("null".equalsIgnoreCase(name)) {
					resultList.add(new ConstValue(null));
				} else if ("like".equalsIgnoreCase(name)) {
					Operation op = new Operation(12);
					resultList.add(op);
				} else {
					FieldRef ref = (FieldRef) refs.get(name);
					if (ref == null) {
						ref = new FieldRef(buf.toString());
						refs.put(name, ref);
					}
					resultList.add(ref);
				}
			} else if (ch == '\'') {
				// A backslash takes the next character literally, so 'it\'s' gives the value it's.
				// Without a closing quote the rest of the input becomes the string.
				boolean backSlash = false;
				StringBuffer buf = new StringBuffer();
				while ((intChar = reader.read()) >= 0) {
					ch = (char) intChar;
					if (backSlash) {
						buf.append(ch);
						backSlash = false;
					} else {
						if (ch == '\'') {
							break;
						} else if (ch == '\\') {
							backSlash = true;
						} else {
							buf.append(ch);
						}
					}
				}
				if (intChar < 0) {
					dontReadChar = true;
				}
				resultList.add(new ConstValue(buf.toString()));
			} else if (ch == '(') {
				// Counts nesting depth so inner parentheses stay in the collected text: "(a=(1))"
				// collects "a=(1)". That text is parsed recursively, and "()" gives Brackets
				// around an empty list.
				int recursion = 1;
				StringBuffer buf = new StringBuffer();
				while ((intChar = reader.read()) >= 0) {
					ch = (char) intChar;
					if(ch == ')') {
						recursion--;
						if (recursion == 0)
							break;
					}
					buf.append(ch);
					if (ch == '(') {
						recursion++;
					}
				}
				if (intChar < 0) {
					dontReadChar = true;
				}

				ParsedExpression expr = parse(buf.toString(), refs);
				Brackets brackets = new Brackets(expr == null ? new Vector() : expr.expr);
				resultList.add(brackets);
			} else if (Character.isDigit(ch)) {
				// At most one point is allowed: 3.5 becomes a Double and 12 an Integer. A second
				// point ends the number. Digits beyond the int range give a BigInteger.
				dontReadChar = true;
				StringBuffer buf = new StringBuffer();
				buf.append(ch);
				boolean wasPoint = false;
				while ((intChar = reader.read()) >= 0) {
					ch = (char) intChar;
					// A trailing point still makes a Double, so "12." gives 12.0.
					if (Character.isDigit(ch) || ch == '.' && !wasPoint) {
						buf.append(ch);
						if (ch == '.')
							wasPoint = true;
					} else {
						break;
					}
				}
				if (wasPoint) {
					Double d = new Double(buf.toString());
					resultList.add(new ConstValue(d));
				} else {
					Object i;
					try {
						i = new Integer(buf.toString());
					} catch (NumberFormatException e) {
						i = new BigInteger(buf.toString());
					}
					resultList.add(new ConstValue(i));
				}
			}
		}
		if (resultList.size() > 0) {
			Object obj = resultList.get(0);
			// a leading sign is treated as "0 + x" / "0 - x"
			if( obj instanceof Operation ) {
				Operation op = (Operation)obj;
				if( op.op == 0 || op.op == 1 ) {
					resultList.add(0, new ConstValue(new Double(0)));
				}
			}
			// Tokens are grouped by priority before being stored with the name map.
			ParsedExpression expr = new ParsedExpression(preprocess(resultList),
					refs);
			return expr;
		}
		// Reached only when no token was produced.
		return null;
	}

	// Wraps runs of higher-priority operations into brackets.
	private static List preprocess(List expr) {
		// The first operator's priority sets the base level. When a higher-priority operator
		// appears, its run, starting at the operand before it, is gathered until an operator of
		// base or lower priority. The run is then bracketed and preprocessed again. Example: with
		// op1 at base priority and op2 higher, [a, op1, b, op2, c, op1, d] becomes [a, op1,
		// Brackets[b, op2, c], op1, d].
		int count = expr.size();
		// Two or fewer tokens cannot hold an operator with operands on both sides, so they are
		// returned unchanged.
		if (count <= 2)
			return expr;

		List result = new Vector();
		// written is the index of the last input token already copied to result; firstValueIndex
		// and lastValueIndex bound the run being gathered.
		int written = -1;
		int priority = -1;
		boolean first = true;
		boolean searching = false;
		int firstValueIndex = -1;
		int lastValueIndex = -1;
		for (int i = 0; i < count; i++) {
			Object obj = expr.get(i);
			if (obj instanceof Operation) {
				Operation op = (Operation) obj;
				int opPriority = Operation.PRIORITIES[op.op];
				if (searching) {
					if (opPriority <= priority) {
						// The closing operator is copied after the bracket, and copying resumes
						// after it.
						List internalExpr = new Vector(lastValueIndex
								- firstValueIndex + 1);
						for (int j = firstValueIndex; j <= lastValueIndex; j++) {
							internalExpr.add(expr.get(j));
						}

						internalExpr = preprocess(internalExpr);
						Brackets brackets = new Brackets(internalExpr);

						result.add(brackets);
						result.add(op);

						written = i;
						searching = false;
					}
				} else {
					if (first) {
						priority = opPriority;
						first = false;
					}

					if (opPriority > priority) {
						searching = true;
						// When the higher operator follows another operator, as with a sign after
						// a comparison, the run starts at that operator so the sign goes inside
						// the bracket.
						if (expr.get(i - 1) instanceof Operation)
							firstValueIndex = i;
					} else {
						// Copies everything not yet written, up to and including this operator.
						for (int j = written + 1; j <= i; j++) {
							result.add(expr.get(j));
						}
						written = i;
					}
				}
			} else if (!searching) {
				// Outside a run each operand is remembered as the possible start of the next run;
				// inside a run the latest operand marks its end.
				firstValueIndex = i;
			} else {
				lastValueIndex = i;
			}
		}

		if (searching) {
			// A run still open at the end reaches the last token and is wrapped without a trailing
			// operator.
			List internalExpr = new Vector(count - firstValueIndex);
			for (int i = firstValueIndex; i < count; i++) {
				internalExpr.add(expr.get(i));
			}

			internalExpr = preprocess(internalExpr);
			Brackets brackets = new Brackets(internalExpr);
			result.add(brackets);
		} else {
			for (int i = written + 1; i < count; i++) {
				result.add(expr.get(i));
			}
		}

		return result;
	}
}
