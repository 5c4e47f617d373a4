// Stand-in for the host's API: the query parameters of a request, in the order given.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

public class Parameters
    implements Iterable<Entry<String, String>>
{
  private final Map<String, List<String>> values = new LinkedHashMap<>();

  @Nullable
  public String get(final String name) {
    List<String> list = values.get(name);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public List<String> getAll(final String name) {
    return values.getOrDefault(name, new ArrayList<>());
  }

  public boolean contains(final String name) {
    return values.containsKey(name);
  }

  public Parameters set(final String name, final String value) {
    List<String> list = new ArrayList<>();
    list.add(value);
    values.put(name, list);
    return this;
  }

  public Parameters add(final String name, final String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }

  public Iterable<String> names() {
    return values.keySet();
  }

  @Override
  public Iterator<Entry<String, String>> iterator() {
    List<Entry<String, String>> entries = new ArrayList<>();
    values.forEach((name, list) -> list.forEach(value -> entries.add(Map.entry(name, value))));
    return entries.iterator();
  }
}
