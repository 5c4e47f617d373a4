// Stand-in for the host's API: a map of attributes, also keyed by a value's class.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new LinkedHashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = backing;
  }

  public Map<String, Object> backing() {
    return backing;
  }

  @SuppressWarnings("unchecked")
  public <T> T get(final String key, final Class<T> type) {
    return (T) backing.get(key);
  }

  public <T> T get(final String key, final Class<T> type, final T defaultValue) {
    T value = get(key, type);
    return value == null ? defaultValue : value;
  }

  public Object get(final String key) {
    return backing.get(key);
  }

  public Object get(final String key, final Object defaultValue) {
    Object value = backing.get(key);
    return value == null ? defaultValue : value;
  }

  public Object require(final String key) {
    return require(key, Object.class);
  }

  public <T> T get(final Class<T> type) {
    return get(type.getName(), type);
  }

  public <T> T require(final Class<T> type) {
    T value = get(type);
    if (value == null) {
      throw new IllegalStateException("Missing: " + type.getName());
    }
    return value;
  }

  public <T> T require(final String key, final Class<T> type) {
    T value = get(key, type);
    if (value == null) {
      throw new IllegalStateException("Missing: " + key);
    }
    return value;
  }

  public Object set(final String key, final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T set(final Class<T> type, final T value) {
    return (T) set(type.getName(), value);
  }

  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  public boolean contains(final Class<?> type) {
    return contains(type.getName());
  }

  public boolean isEmpty() {
    return backing.isEmpty();
  }

  public Iterable<Map.Entry<String, Object>> entries() {
    return backing.entrySet();
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
