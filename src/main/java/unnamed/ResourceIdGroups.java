/*
 * Holds three public constant int arrays of four, five and one values; the abstract class cannot
 * be instantiated itself.
 */
package unnamed;

public abstract class ResourceIdGroups {
  public static final int[] ICON_IDS = new int[] {
      2130903057,
      2130903058,
      2130903060,
      2130903063
  };

  public static final int[] LABEL_IDS = new int[] {
      2130903059,
      2130903061,
      2130903064,
      2130903065,
      2130903066
  };

  public static final int[] SIZE_IDS = new int[] {
      2130903062
  };
}
