package unnamed;

/** Steps of the generated hashCode of the value classes: (acc + hash(value)) * m. */
public final class HashUtil {

  private HashUtil() {
  }

  public static int hashLong(final long value, final int acc, final int m) {
    return (acc + Long.hashCode(value)) * m;
  }

  public static int hashInt(final int value, final int acc, final int m) {
    return (acc + Integer.hashCode(value)) * m;
  }

  public static int hashString(final String value, final int acc, final int m) {
    return (acc + value.hashCode()) * m;
  }

  /** The prefix followed by the number, e.g. ("date DESC LIMIT ", 20) gives "date DESC LIMIT 20". */
  public static String concat(final String prefix, final int n) {
    return prefix + n;
  }
}
