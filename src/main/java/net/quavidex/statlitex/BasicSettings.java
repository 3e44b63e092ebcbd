package net.quavidex.statlitex;

/**
 * Settings of the {@code basic} group.
 */
public class BasicSettings {

  public String websiteId = "";

  /**
   * Boxed so an unset stored value reads as null rather than false.
   */
  public Boolean spa = Boolean.TRUE;

  public Boolean respectDnt = Boolean.FALSE;
}
