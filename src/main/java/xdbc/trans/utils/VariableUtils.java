package xdbc.trans.utils;

import java.util.HashMap;
import java.util.Set;

public final class VariableUtils {
  private VariableUtils() {}

  /**
   * Returns a new empty map; the given set is not used.
   */
  public static HashMap generateVar(Set set){
  	// The set argument is ignored; callers always get a fresh empty map.
  	return new HashMap();
  }
}
