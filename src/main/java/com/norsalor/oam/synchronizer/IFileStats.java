package com.norsalor.oam.synchronizer;

/**
 * A synchronized file's metadata as the synchronizer compares it: entries sort by their
 * modification time (see {@link FileStats#compareTo(Object)}).
 */
@SuppressWarnings("rawtypes")
public interface IFileStats extends Comparable {
}
