/*
 * A single-method callback that is handed a map of query parameter names to values.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.Map;

public interface ODataConsumer
{
  void consume(Map<String, String> queryParams);
}
