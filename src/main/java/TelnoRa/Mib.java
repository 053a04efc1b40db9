/*
 * Stores values keyed by Oid in a sorted TreeMap, so a whole subtree can be read or cleared as one
 * key range. The range methods depend on Oid ordering. They take their bounds from Oid's
 * successorSameLevel and successorSubordinate.
 */
package TelnoRa;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Mib {

  public TreeMap<Oid, Object> oidMap;

  public Mib() {
    oidMap = new TreeMap<>();
  }

  public Mib(Mib mib) {
    oidMap = new TreeMap<>();
    // Copies the mappings into a new map, so puts and removes on either Mib don't affect the
    // other; the value objects themselves are shared.
    oidMap.putAll(mib.oidMap);
  }

  public void put(Oid oid, Object val) {
    oidMap.put(oid, val);
  }

  public Object get(Oid oid) {
    return oidMap.get(oid);
  }

  public Object remove(Oid oid) {
    return oidMap.remove(oid);
  }

  public TreeMap<Oid, Object> subTree(Oid oid) {
    Oid successor = oid.successorSameLevel();
    SortedMap<Oid, Object> tailMap = oidMap.tailMap(oid);
    SortedMap<Oid, Object> headMap = tailMap.headMap(successor);
    // Copies the half-open range from oid up to its same-level successor, so the result can change
    // without touching this Mib.
    return new TreeMap<>(headMap);
  }

  public void clearSubTree(Oid oid) {
    Oid successor = oid.successorSameLevel();
    SortedMap<Oid, Object> tailMap = oidMap.tailMap(oid);
    SortedMap<Oid, Object> headMap = tailMap.headMap(successor);
    // The range is a view, so clearing it removes those entries from oidMap itself.
    headMap.clear();
  }

  // Remove all keys between startOid and endOid, but keep the endOid key and exclude the startOid key
  public void removeKeyRange(Oid startOid, Oid endOid) {
    try {
      Oid successor = startOid.successorSubordinate();
      SortedMap<Oid, Object> tailMap = oidMap.tailMap(successor);
      SortedMap<Oid, Object> headMap = tailMap.headMap(endOid);
      headMap.keySet().clear();
    } catch (Exception e) {
      Log.logTrace(e);
    }
  }

  public void putAll(Map<Oid, Object> map) {
    oidMap.putAll(map);
  }

  public boolean isEmpty() {
    return oidMap.isEmpty();
  }

  @Override
  public String toString() {
    return oidMap.toString();
  }
}
