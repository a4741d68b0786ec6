/*
 * Holds the identifiers and names of an account and a message queue. It also holds an optional
 * list of further instances of the same type, so one object can carry a set of queue entries. The
 * string getters return an empty string for null.
 */
package com.norsalor.bridgegate.web4.workflow.proc;

import java.io.Serializable;
import java.util.ArrayList;

public class MsgQueParams implements Serializable
{
   private String                      accountId           = null;
   private String                      accountName         = null;
   private String                      queueId             = null;
   private String                      queueName           = null;
   private String                      queueType           = null;
   /**
    * Null until set, and its getter passes null through, so callers must check before iterating.
    */
   private ArrayList<MsgQueParams>     msgQueParamsList    = null;

   public MsgQueParams()
   {}

   public String getAccountId()
   {
      return accountId != null ? accountId : "";
   }

   public String getAccountName()
   {
      return accountName != null ? accountName : "";
   }

   public String getQueueId()
   {
      return queueId != null ? queueId : "";
   }

   public String getQueueName()
   {
      return queueName != null ? queueName : "";
   }

   public String getQueueType()
   {
      return queueType != null ? queueType : "";
   }

   public ArrayList<MsgQueParams> getMsgQueParamsList()
   {
      return msgQueParamsList != null ? msgQueParamsList : null;
   }
   
   public void setAccountId(String accountId)
   {
      this.accountId = accountId;
   }

   public void setAccountName(String accountName)
   {
      this.accountName = accountName;
   }

   public void setQueueId(String queueId)
   {
      this.queueId = queueId;
   }

   public void setQueueName(String queueName)
   {
      this.queueName = queueName;
   }

   public void setQueueType(String queueType)
   {
      this.queueType = queueType;
   }

   /**
    * Stores the caller's list without copying it, so later additions by the caller show up here.
    */
   public void setMsgQueParamsList(ArrayList<MsgQueParams> msgQueParamsList)
   {
      this.msgQueParamsList = msgQueParamsList;
   }

}
