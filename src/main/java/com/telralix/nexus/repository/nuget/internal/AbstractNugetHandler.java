/*
 * Gives NuGet handlers a common entry point that delegates to doHandle, plus builders for XML
 * responses, including OData error documents.
 */
package com.telralix.nexus.repository.nuget.internal;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base of the NuGet handlers: answers in XML as a NuGet V2 client reads it.
 */
public abstract class AbstractNugetHandler
    extends ComponentSupport
    implements Handler
{
  static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Nothing happens here beyond delegating, so each subclass owns its whole response.
    return doHandle(context);
  }

  protected abstract Response doHandle(Context context) throws Exception;

  /**
   * The repository's own URL, which the feeds use as the base of every link they write.
   */
  protected String getRepositoryBase(final Context context) {
    return context.getRepository().getUrl();
  }

  protected Response xmlPayload(final int code, final String content) {
    // Codes below 400 become a success status and the rest a failure, e.g. 201 is success and 404
    // failure; the body always carries the UTF-8 XML content type.
    return new Response.Builder()
        .status(code < 400 ? Status.success(code) : Status.failure(code))
        .payload(new StringPayload(content, XML_CONTENT_TYPE))
        .build();
  }

  protected Response xmlErrorMessage(final int code, final String message) {
    // The message is escaped for XML 1.0, so a character such as < in it can't break the error
    // document.
    return xmlPayload(code, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<m:error xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
        + "<m:code/><m:message xml:lang=\"en-US\">" + StringEscapeUtils.escapeXml10(message)
        + "</m:message></m:error>");
  }
}
