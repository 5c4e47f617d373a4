// Stand-in for the host's API: request or response headers, names compared without case.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class Headers
    implements Iterable<Map.Entry<String, List<String>>>
{
  private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  @Nullable
  public String get(final String name) {
    List<String> list = values.get(name);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public List<String> getAll(final String name) {
    return values.getOrDefault(name, new ArrayList<>());
  }

  public Headers set(final String name, final String value) {
    List<String> list = new ArrayList<>();
    list.add(value);
    values.put(name, list);
    return this;
  }

  public Headers add(final String name, final String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }

  public boolean contains(final String name) {
    return values.containsKey(name);
  }

  public void remove(final String name) {
    values.remove(name);
  }

  @Override
  public java.util.Iterator<Map.Entry<String, List<String>>> iterator() {
    return values.entrySet().iterator();
  }
}
