package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.HashMap;

public interface IDataType {
	
	/**
	 * This method is called for each record being processed and is 
	 * used to setup the inital state of the data types data structure 
	 * 
	 * @param loop
	 */
	void init(Loop loop);
	
	/**
	 * This method is called for each record being processed and is
	 * used to setup the initial state of the data types data structure
	 * 
	 * @param loop - the Loop for which the document is being initialized
	 * 
	 */
	void init(Loop loop, StatusContainer sc);
	
	/**
	 * returns a string representation of the format being created
	 */
    String  flush(WFSession wfSession, IAdapter gateRef);
    
    /**
	 * returns a string representation of the format being created
	 */
    String  flush(WFSession wfSession, IAdapter gateRef, boolean isFlat);
	
	public String processFields(Field field);
	
	/**
	 * Tells the caller whether a delimiter is written between fields; GraphQL returns false.
	 */
	public boolean appendDelimiter(); 
	
	
	/**
	 * return the data type as a string
	 */
	public String getDataTypeString();
	
	public void setDataType(String dt);
	
	public void append(StringBuffer inBuffer, String value);

	
	public void appendDelimiter(StringBuffer inBuffer, String value);
	
	public String openLoop(Loop loop);

	public String closeLoop(Loop loop);

    public String createLoop(String loopName, Field field); 
    
    public String closeLoop(String loopName, Field field);

	public String closeField(String fieldValue, Field field);
	
	/**
	 * Character used to quote field values in this format.
	 */
	public  String getQuoteChar();
	
	public  String startRepeatingField(Field field);

	public  String closeRepeatingField(Field field); 

	
	HashMap<String,Integer> getDataTypeErrors();
	
	boolean isCSV();

	boolean isDELIMITED();
	
	boolean isMULTI_DELIMITED();

	/**
	 * Decides whether a sub-loop's output is merged into its parent loop's record.
	 */
	boolean isMergeSubLoop(Loop loop);
	
	boolean isEXCEL();

	boolean isEDI(); 
    
    boolean isFIXED_LENGTH();

    boolean isBYTE_DELIMITED();

    boolean isDATABASE();
   
    boolean isGraphQL();
    
    boolean isSERVLET();

	boolean isXML();
	
	boolean isNVP();
	
	boolean isJSON();

	boolean isSalesForce();
	
	boolean isNCPDP();
	
	boolean isHL7();
	
	/**
	 * Sets whether each record is processed as soon as it is read rather than in a batch.
	 */
	void setProcessRecordRealTime(boolean processRecordRealTime);
	
	boolean processRecordRealTime();
	
	public String getWfItemId();

	public void setWfItemId(String wfItemId);
	
	public boolean isStreaming();
}
