/*
 * Checks EDIUtils and the EDI doc repository against release 5010. The message list must hold
 * transaction set 850 named Purchase Order. A code list fetched with a Field's deletions must
 * leave the deleted codes out. A release that no repository holds must raise RepositoryException,
 * and its message must name the release.
 */
package com.norsalor.bridgegate.importUtils.dr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.util.EDIUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The shipped X12 repository answers the questions template generation asks; a release no
 * repository holds is refused.
 */
public class DocRepositoryTest
{
 @Test
 public void transactionSetsAndCodeListsComeFromTheRepository() throws Exception
 {
  List<EDIMessage> messages = EDIUtils.getEDIMessages("5010");
  assertTrue(messages.stream().anyMatch(m -> "850".equals(m.getTrxSetID()) && "Purchase Order".equals(m.getName())));

  Field field = new Field();
  // The deletions go in as a raw list; with "05" removed, code list 353 for 850 is expected to
  // keep one entry, "00".
  ArrayList removed = new ArrayList();
  removed.add("05");
  field.setCodeListDeletions(removed);
  List<CodeListEntry> codes = EDIUtils.getCodeList("353", "5010", "850", field);
  assertEquals(1, codes.size());
  assertEquals("00", codes.get(0).getValue());
 }

 @Test
 public void unknownReleaseIsRefused()
 {
  try
  {
   ((EDIDocRepAccessor) DocRepFactory.getEdiFactory().getDocRepository("3040")).getMessages("3040");
   // fail throws AssertionError, which the catch below does not take, so a message list that comes
   // back fails the test.
   fail("release 3040 is in no repository");
  }
  catch (RepositoryException e)
  {
   assertTrue(e.getMessage().contains("3040"));
  }
 }
}
