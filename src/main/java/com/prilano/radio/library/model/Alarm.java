/*
 * Mutable holder for one alarm's settings, with public fields the constructor fills exactly as
 * given.
 */
package com.prilano.radio.library.model;

/**
 * This class holds the properties for an alarm item.
 */
public class Alarm {

  public int timeHour;
  public int timeMinute;
  public boolean[] repeat;
  public String label;
  public String sound;
  public boolean on;
  public int requestCode;

  public Alarm(final int timeHour, final int timeMinute, final boolean[] repeat, final String label, final String sound, final boolean on, final int requestCode) {
    this.timeHour = timeHour;
    this.timeMinute = timeMinute;
    // The array is stored by reference, so later writes to the caller's array also change this
    // alarm.
    this.repeat = repeat;
    this.label = label;
    this.sound = sound;
    this.on = on;
    this.requestCode = requestCode;
  }
}
