// Stand-in: an unidentified outside registry that GatewayEngine's init names; it
// only keeps the names registered.
package common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Names of the process-wide components that have initialised (GatewayEngine registers "dashboard"). */
public final class Registry {

  private static final Set<String> names = Collections.synchronizedSet(new LinkedHashSet<>());

  private Registry() {
  }

  public static void register(final String name) {
    names.add(name);
  }
}
