package com.telralix.nexus.repository.nuget.internal;

import java.io.IOException;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * What a proxy facet hands on to the nuget facet that knows where each kind of asset lives upstream
 * and how it is stored here.
 */
public interface NugetProxy
{
  @Nullable
  Content getItem(Context context) throws IOException;

  Content storeItem(Context context, Content content) throws IOException;

  void setCacheInfo(Context context, Content content, CacheInfo cacheInfo) throws IOException;

  @Nullable
  String getUrl(Context context);

  @Nullable
  Content fetch(Context context, @Nullable Content stale) throws IOException;
}
