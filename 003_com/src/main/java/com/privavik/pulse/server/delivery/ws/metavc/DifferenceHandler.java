/*
 * Callbacks through which a walker reports files that are new, removed or changed compared with
 * the index, together with each file's force-overwrite flag.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;

import java.io.File;

public interface DifferenceHandler {
  void foundNew(String fileName, File workingFile, boolean forceOverwrite) throws Exception;

  void foundRemoval(String fileName, VCFile file, boolean forceOverwrite) throws Exception;

  void foundChange(String fileName, VCFile file, File workingFile, boolean forceOverwrite)
      throws Exception;
}
