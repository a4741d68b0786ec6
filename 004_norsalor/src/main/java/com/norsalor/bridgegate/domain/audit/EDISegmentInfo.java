/*
 * Holds the segment id, loop id and position of an EDI segment as three strings. The values come
 * either straight from the caller or from an EDIErrorObject. Every setter passes its value through
 * GeneralUtil.getOrElse with an empty-string fallback and then through StringFactory.intern.
 * Equality, hashing and text form all use the same three fields, so two instances describing the
 * same segment match in hash-based collections.
 */
package com.norsalor.bridgegate.domain.audit;

import com.norsalor.bridgegate.util.StringFactory;
import com.norsalor.util.GeneralUtil;

public class EDISegmentInfo
{
   private String segmentId = "";        // Segment id
   private String loopId = "";           // Loop id
   private String position = "";         // Exact position

   ////////////////////////////////////////////////////////////////////
   // Constructors
   ////////////////////////////////////////////////////////////////////
   public EDISegmentInfo(String segId, String loopId, String segPos)
   {
      this.setSegmentId(segId);
      this.setLoopId(loopId);
      this.setPosition(segPos);
   }

   /**
    * Copies the error object's segment id, loop id and segment position through the same setters,
    * so the same fallback and interning apply as in the other constructor.
    */
   public EDISegmentInfo(EDIErrorObject eeo)
   {
      this.setSegmentId(eeo.getSegId());
      this.setLoopId(eeo.getLoopId());
      this.setPosition(eeo.getSegPos());
   }

   ////////////////////////////////////////////////////////////////////
   // Accessors
   ////////////////////////////////////////////////////////////////////
   public String getSegmentId()
   {
      return segmentId;
   }

   public void setSegmentId(String segmentId)
   {
      this.segmentId = StringFactory.intern(GeneralUtil.getOrElse(segmentId, ""));
   }

   public String getLoopId()
   {
      return loopId;
   }

   public void setLoopId(String loopId)
   {
      this.loopId = StringFactory.intern(GeneralUtil.getOrElse(loopId, ""));
   }

   public String getPosition()
   {
      return position;
   }

   public void setPosition(String position)
   {
      this.position = StringFactory.intern(GeneralUtil.getOrElse(position, ""));
   }


   ////////////////////////////////////////////////////////////////////
   // Overrides
   ////////////////////////////////////////////////////////////////////
   @Override
   public boolean equals(Object obj)
   {
      boolean equals = false;
      EDISegmentInfo segInfo;

      // Each field matches when both references are identical or String.equals holds. The cast to
      // EDISegmentInfo happens inside the first loop-id test, which runs only after instanceof has
      // passed.
      if((obj instanceof EDISegmentInfo) &&
          ((this.loopId == (segInfo = (EDISegmentInfo) obj).getLoopId() ||
                  (this.loopId != null && this.loopId.equals(segInfo.getLoopId()))) &&
                  (this.segmentId == segInfo.getSegmentId() ||
                          (this.segmentId != null && this.segmentId.equals(segInfo.getSegmentId()))) &&
                  (this.position == segInfo.getPosition() ||
                          (this.position != null && this.position.equals(segInfo.getPosition()))))) {
         equals = true;
      }
      return equals;
   }

   @Override
   public int hashCode()
   {
      // Adding the hashes of all three fields keeps hashCode consistent with equals, because equal
      // strings give equal hashes whether or not they are copies.
      return (new String(segmentId)).hashCode() + (new String(loopId)).hashCode() + (new String(position)).hashCode();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      // The fields are joined with hyphens in the order segment, loop, position, so segment N1,
      // loop 2000 and position 5 give N1-2000-5.
      sb.append(segmentId).append("-").append(loopId).append("-").append(position);
      return sb.toString();
   }
}
