/*
 * Holds one horizontal scan line of a figure: a y value and a sorted array of x boundaries read in
 * pairs as covered intervals. Segments are merged in or cut out by counting how many boundaries
 * lie before each end.
 */
package org.tellanor.map;

import java.io.Serializable;

class ColLine implements Serializable {

    public double y;

    public double[] xs;

    ColLine(ColLine cl, double y) {
        xs = new double[cl.xs.length];
        System.arraycopy(cl.xs, 0, xs, 0, cl.xs.length);
        this.y = y;
    }

    ColLine(double x1, double x2, double y) {
        xs = new double[2];
        xs[0] = x1;
        xs[1] = x2;
        this.y = y;
    }

    ColLine(double y) {
        this.y = y;
        xs = new double[0];
    }

    void addSegment(double x1, double x2) {
        int count = xs.length;
        double[] txs = new double[count + 2];
        int l = 0;
        int i = 0;
        while (i < count && xs[i] < x1)
            txs[l++] = xs[i++];
        // An even count of boundaries before x1 means x1 is outside coverage and opens a new
        // interval. For example, xs {0,2,5,8} plus (1,6) gives 1 boundary before, so x1 is
        // absorbed. Skipping 2 and 5 then leaves 3, an odd count, and the result is {0,8}.
        if (i % 2 == 0)
            txs[l++] = x1;
        while (i < count && xs[i] <= x2)
            i++;
        if (i % 2 == 0)
            txs[l++] = x2;
        while (i < count)
            txs[l++] = xs[i++];
        xs = new double[l];
        System.arraycopy(txs, 0, xs, 0, l);
    }

    void subtractSegment(double x1, double x2) {
        int count = xs.length;
        double[] txs = new double[count + 2];
        int l = 0;
        int i = 0;
        while (i < count && xs[i] < x1)
            txs[l++] = xs[i++];
        // Subtraction reverses the parity: x1 becomes a boundary only when it lies inside a
        // covered interval.
        if (i % 2 != 0)
            txs[l++] = x1;
        while (i < count && xs[i] <= x2)
            i++;
        if (i % 2 != 0)
            txs[l++] = x2;
        while (i < count)
            txs[l++] = xs[i++];
        xs = new double[l];
        System.arraycopy(txs, 0, xs, 0, l);
    }

    void subtractLine(ColLine cl) {
        double[] txs = cl.xs;
        int len = txs.length;
        // Boundaries are taken in start/end pairs, which assumes the array has even length.
        for (int k = 0; k < len; k += 2)
            subtractSegment(txs[k], txs[k + 1]);
    }
}
