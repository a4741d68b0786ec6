package com.norsalor.bridgegate.importUtils.dr;

import java.util.List;

/**
 * Gives the releases a document repository knows and the accessor of one release.
 */
public interface IDocRepFactory
{
 /** The releases, as an ArrayList of the standard's release objects. */
 public List getReleases();

 /** The accessor of the release's repository; its queries refuse a release it does not hold. */
 public Object getDocRepository(String releaseUID);
}
