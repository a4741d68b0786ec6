package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the X12 997 (functional acknowledgment) outbound template of a release (4010 or 5010)
 * from the standard's structure, without SEF data: ST, AK1, the AK2 loop (AK3 with its AK4s, then
 * AK5) for each transaction set acknowledged, AK9, SE, in the ISA/GS envelope. ST01 is written as
 * 997; the other elements are to be mapped (the validation errors of a run come as the EDIVALERRS
 * relation).
 */
public class EDI997OutTemplateBuilder extends EDIOutTemplateBuilder
{
 private static final Map<String,String[]> ELEMENTS = new HashMap<String,String[]>();
 static
 {
  ELEMENTS.put("ST", new String[] { "143", "329", "1705" });
  ELEMENTS.put("AK1", new String[] { "479", "28", "480" });
  ELEMENTS.put("AK2", new String[] { "143", "329", "1705" });
  ELEMENTS.put("AK3", new String[] { "721", "719", "447", "720" });
  ELEMENTS.put("AK4", new String[] { "C030", "725", "723", "724" });
  ELEMENTS.put("AK5", new String[] { "717", "718", "718", "718", "718", "718" });
  ELEMENTS.put("AK9", new String[] { "715", "97", "123", "2", "716", "716", "716", "716", "716" });
  ELEMENTS.put("SE", new String[] { "96", "329" });
 }

 public EDI997OutTemplateBuilder(String version, String type)
 {
  super(version, type, true);
 }

 @Override
 protected Loop transactionSet(Loop parent)
 {
  Loop st = segment("ST", null, parent, true);
  for (Object o : st.getFieldList())
  {
   if (o instanceof Field && "ST01".equals(((Field) o).getName()))
   {
    ((Field) o).getTemplateAttribs().put("FIELDTYPE", "CONSTANT");
    ((Field) o).setValue("997");
    ((Field) o).getTemplateAttribs().put("VALUE", "997");
   }
  }
  segment("AK1", null, st, false);
  Loop ak2 = segment("AK2", "AK2", st, true);
  Loop ak3 = segment("AK3", "AK3", ak2, true);
  segment("AK4", null, ak3, true);
  segment("AK5", null, ak2, false);
  segment("AK9", null, st, false);
  segment("SE", null, st, false);
  return st;
 }

 /** The elements of the 997 segments (4010 has no ST03, AK103 or AK204). */
 @Override
 protected List<String[]> elements(String segId)
 {
  String[] ids = ELEMENTS.get(segId);
  if (ids == null)
   return super.elements(segId);
  int count = ids.length;
  if (!"5010".equals(getVersion()) && ("ST".equals(segId) || "AK1".equals(segId) || "AK2".equals(segId)))
   count--;
  List<String[]> ret = new ArrayList<String[]>();
  for (int i = 0; i < count; i++)
   ret.add(new String[] { segId + formatTwoDigit(i + 1), ids[i], null });
  return ret;
 }
}
