package com.norsalor.bridgegate.template;

import com.google.common.cache.CacheLoader;
import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * Loads the bytes of a template file for the template cache: the key is a path relative to the
 * account root, or an absolute path.
 */
public class TemplateFileReader extends CacheLoader<String, byte[]>
{
 @Override
 public byte[] load(String templateFile) throws Exception
 {
  File f = new File(templateFile);
  if (!f.isAbsolute())
   f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile);
  if (!f.isFile())
   throw new FileNotFoundException(f.getPath());
  return Files.readAllBytes(f.toPath());
 }
}
