/*
 * Mutable holder of five public text fields; the constructor sets only label, and the rest start
 * null.
 */
package com.htc.lib1.strings;

public class TextInfo
{
  public String label;
  public String subtitle;
  public String summary;
  public String detail;
  public String footer;

  public TextInfo(String label)
  {
    this.label = label;
  }
}
