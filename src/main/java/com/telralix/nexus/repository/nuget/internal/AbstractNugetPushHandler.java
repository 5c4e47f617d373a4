package com.telralix.nexus.repository.nuget.internal;

import java.io.IOException;

import com.telralix.nexus.repository.nuget.NugetPackageException;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

/**
 * Takes a package pushed as a NuGet client sends it (multipart form data, or the bare .nupkg) and has the
 * storage form store each one; a body that is no package is answered with 400 and stores nothing.
 */
public abstract class AbstractNugetPushHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    Request request = context.getRequest();
    try {
      if (request.isMultipart()) {
        for (Payload part : request.getMultiparts()) {
          storePayload(context, part);
        }
      }
      else if (request.getPayload() != null) {
        storePayload(context, request.getPayload());
      }
      else {
        return xmlErrorMessage(HttpStatus.BAD_REQUEST, "No package in the request");
      }
    }
    catch (NugetPackageException | IllegalArgumentException e) {
      log.warn("Refused the package pushed to {}: {}", context.getRepository().getName(), e.getMessage());
      return xmlErrorMessage(HttpStatus.BAD_REQUEST, e.getMessage());
    }
    return HttpResponses.created();
  }

  /**
   * Reads the package's metadata from the payload and stores it.
   */
  protected abstract void storePayload(Context context, Payload payload) throws IOException, NugetPackageException;
}
