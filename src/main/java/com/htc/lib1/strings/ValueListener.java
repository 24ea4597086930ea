package com.htc.lib1.strings;

/**
 * Callback that receives a single int through onValue; each implementer decides how to handle it.
 */
public abstract interface ValueListener
{
  public abstract void onValue(int value);
}
