/*
 * Evaluates a parenthesised sub-expression through ValueParser.calculate against the record, then
 * applies any pending negation when the result is a Boolean.
 */
package org.tellanor.map;

import java.util.Vector;

class Brackets extends Value {
    private Vector expr;
    protected Brackets(Vector expr) {
        this.expr = expr;
    }

    protected Object getValue(Record rec) throws Exception {
        Object obj = ValueParser.calculate(expr, rec).getValue(rec);
        // After negating, invert is cleared, so later calls on this instance return the result
        // without negation.
        if(null != obj && invert && obj instanceof Boolean) {
            obj = new Boolean(!((Boolean)obj).booleanValue());
            invert = false;
        }
        return obj;
    }
};
