package org.tellanor.map;

import java.io.Serializable;

/**
 * Operator of a parsed expression: 0 +, 1 -, 2 *, 3 /, 4 or, 5 and, 6 &lt;, 7 &gt;, 8 &lt;=,
 * 9 &gt;=, 10 =, 11 &lt;&gt;, 12 like, 13 not.
 */
class Operation implements Serializable
{
  /**
   * Indexed by op; higher binds tighter.
   */
  static final int[] PRIORITIES = {12, 12, 13, 13, 4, 5, 10, 10, 10, 10, 9, 9, 9, 14, 14};

  int op;
}
