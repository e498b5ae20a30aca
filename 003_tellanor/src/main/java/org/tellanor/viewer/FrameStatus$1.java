/*
 * Empty package-private class with no fields or methods.
 */
package org.tellanor.viewer;

class FrameStatus$1 {
}
