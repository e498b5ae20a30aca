package org.tellanor.tm;

/**
 * A tick of the time bar's scale: its date in days and its text, or null for a small tick.
 */
class ScaleLabel
{
  double location;
  String text;
}
