/*
 * Reads an X12 stream, splits it into segment strings and builds a tree of relations from the
 * parsed records, which it queues for outbound processing. getNextString cuts the buffered input
 * at the caller's delimiter; once an ISA header is seen it cuts before each GS segment instead.
 * run takes records from the data collector one at a time, parses and validates them, formats
 * their fields and hangs each under the right master relation. A master is queued when a new
 * top-level record starts or at end of input. In large-translate mode it may be queued early, and
 * it may wait for the outbound side to catch up.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Function;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.datatypes.EDIDataType;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.events.WFSessionEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.format.StandardDateFormatter;
import com.norsalor.bridgegate.format.StandardFloatFormatter;
import com.norsalor.bridgegate.format.StandardIntegerFormatter;
import com.norsalor.bridgegate.format.StandardPackedIntFormatter;
import com.norsalor.bridgegate.format.StandardStringFormatter;
import com.norsalor.bridgegate.format.StandardZonedIntFormatter;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.EDIParser;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class X12DataHandler extends DataHandlerBase {
    /**
     * Last outbound record number seen by waitForOutboundToCatchUp. A wait is only considered when
     * a template reports a different number, and the value is shared across all templates and
     * calls.
     */
    private long prevOutboundRecNum = 0;
    private static final long serialVersionUID = 1L;

    protected X12DataHandler()
    {
    	// The no-argument constructor sets up no parser; only the stream constructor below creates
    	// one.
    	relationCount = 0;
    }
    
    public X12DataHandler(BufferedInputStream stream,String hint,CustomCharMapping ccm)
    {
    	super(stream,hint,ccm);    	
    	relationCount = 0;
    	// Each handler gets its own EDIParser with the EDI data type. Large-translate mode starts
    	// off here and is decided again at the start of run.
    	parser = new EDIParser();
    	parser.setDataType(new EDIDataType());
    	setLargeTranslateOption(Boolean.FALSE);
    }

    @Override
    public String getNextString(String lineDelimiter) throws Exception{
        // checkISA stays true until the first 20-character window checked does not start with ISA.
        // While it is true, segments are cut before GS markers rather than after the caller's
        // delimiter.
        boolean checkISA = true;
        String recordDelimiter = null;
        String gsDelim = null;
        boolean changedDelim = false;

        String inputString = "";

        // A null delimiter is treated as empty. With an empty delimiter no search is made, and the
        // loop ends only at end of stream with the whole buffer.
        if(lineDelimiter==null) lineDelimiter="";
        String delim = lineDelimiter;

        //preseta the delimiter if its a linefeed or carriage return delimited passed in
        if(lineDelimiter.equals("CRLF")){
            delim="\r\n";
        }
        else if(lineDelimiter.equals("CR")){
            delim = "\r";
        }
        else
        {
            delim = lineDelimiter;
        }

        try{
	        while ((true)) {
	        	
	            // newPointer of -1 means the last search failed, so more input is buffered. Any
	            // partial text already gathered in inputString is moved to the front of the
	            // buffer, so the next search covers it together with the new data.
	            if(newPointer==-1){
	        		initInReader();
	           	
	                bufferData(bufferSize);	                
	            	
	                if(inputString.length()>0){
	                    StringBuffer streamBufferTemp = new StringBuffer();
	                    streamBufferTemp.append(streamBuffer);
	                    streamBuffer.setLength(0);
	                    streamBuffer.append(inputString);
	                    streamBuffer.append(streamBufferTemp);
	                    inputString = "";
	                }
	            	
	            }

	            //check for the ISA segment
	            if(checkISA){
	                // At least 21 characters must remain past the pointer. The 20-character window
	                // is trimmed, so leading whitespace before ISA is allowed.
	                if((bufferPointer + 20) < streamBuffer.length()){
	                    String temp = streamBuffer.substring(bufferPointer, bufferPointer + 20);
	                    if(temp.trim().startsWith("ISA")){

	                        delim="GS";
	                        changedDelim = true;
	                        try{
	                            // In X12 the character right after "ISA" is the element separator.
	                            // It is kept so the GS marker can be searched as "GS" plus that
	                            // separator.
	                            int idx = streamBuffer.indexOf("ISA");
	                            if(idx>-1) gsDelim = streamBuffer.substring(idx + 3,idx + 4);
	                        }catch(Exception e){}

	                    }
	                    else{
	                        checkISA = false;
	                    }
	                }
	                if(recordDelimiter==null && changedDelim){
	                    int idx = streamBuffer.indexOf("ISA");
	                    if(idx>-1){
	                        recordDelimiter = streamBuffer.substring(idx + 3,idx + 4);
	                    }
	                }
	            }

	            if(lineDelimiter.length()>0){
	                if(changedDelim){
	                    // Past the ISA header the search skips the first 100 characters. A GS
	                    // found more than 120 characters on is discarded in favour of a search for
	                    // "GS"+separator from the pointer. Example: pointer 0 and GS at 110 keeps
	                    // 110; GS at 300 falls back to the separator search. With 100 characters
	                    // or fewer left, a plain search is used.
	                    if((bufferPointer + 100) < streamBuffer.length()){
	                        newPointer = streamBuffer.indexOf(delim,bufferPointer+100);
	                        if(delim!=null && delim.contains("GS")){
	                            if(newPointer > (bufferPointer + 120)){
	                                newPointer=-1;
	                            }
	                        }
	                        if(newPointer==-1){
	                            newPointer = streamBuffer.indexOf("GS" +(gsDelim!=null?gsDelim:"*"),bufferPointer);
	                        }
	                    }   
	                    else{
	                        newPointer = streamBuffer.indexOf(delim,bufferPointer);
	                    }
	                }
	                else{
	                    newPointer = streamBuffer.indexOf(delim,bufferPointer);
	                }
	            }

	            if(newPointer>-1)
	            {
	                delimiterfound = true;
	                // Text up to the match is appended, so a segment split across two buffer fills
	                // is joined.
	                inputString = inputString + streamBuffer.substring(bufferPointer,newPointer);

	                bufferPointer = newPointer+delim.length();
	                // While cutting on GS the pointer is moved back onto the marker, so "GS" stays
	                // at the start of the next string instead of being dropped.
	                if(checkISA && delim.equals("GS")){
	                    bufferPointer = bufferPointer - delim.length();
	                }

	                if(lineDelimiter.length()>0) break;
	            }
	            else
	            {
	                // At end of stream whatever is left in the buffer is returned as the last
	                // string and the buffer is emptied.
	                if(endOfStream)
	                {
	                    if(lineDelimiter.length()==0)
	                    {
	                        inputString = streamBuffer.toString();
	                        delimiterfound = false;
	                    }
	                    else
	                    {
	                        inputString = streamBuffer.toString();
	                        delimiterfound = false;
	                    }
	                    streamBuffer.setLength(0);
	                    break;
	                }
	                else
	                {
	                    // No delimiter is in the rest of the buffer yet. The leftover text becomes
	                    // the start of inputString and the pointer moves to the end; newPointer is
	                    // still -1, so the next pass refills and prepends it.
	                    if(delimiterfound && bufferPointer>0)
	                    {
	                        inputString = streamBuffer.substring(bufferPointer);
	                        bufferPointer=streamBuffer.length();

	                    }
	                }
	            }
	        }
        }catch(Exception e){
        	// Any failure while reading is rethrown as a BridgeGateException with a localized
        	// parse-error key in front of the original message.
        	BridgeGateException be = new BridgeGateException(LocalizedText.encodeKey("ERR_PARSE_X12_DATA_") + e.getMessage(),e);
        	throw be;
        }
        // A blank result at end of stream is turned into null, so callers see null once the input
        // is used up.
        if(inputString !=null && inputString.trim().equals("") && endOfStream) {
        	inputString=null;
        }
        return inputString;
    }

    

    @Override
    protected RelationQueueElement processRelations(Translator translator,IDataHandler dht) throws Exception, BridgeGateException {
		RelationQueueElement queueElement = null;
		// Takes queued relations from the given handler until it returns null, creating an out
		// record for each relation's "NONE" parent lookup. The element returned is the value left
		// after the loop ends.
		while ((queueElement = dht.getNextRelation()) != null)
		{

			Relation relation = queueElement.getRelation();

			Relation parentRelation = relation.getParentRelation("NONE");

			createOutRecord(parentRelation, queueElement.getTranslatorInfo());
		}
		return queueElement;
	}

    @Override
    public void run(){

        // Large-translate mode is fixed once per run and copied to the translator info, so parsing
        // and outbound use the same mode.
        setLargeTranslateOption(isLargeTranslate());
        getTranslatorInfo().setLargeTranslateOption(largeTranslateOption);

        setPriority(MAX_PRIORITY - 1);

        int recNum = parser.getRecordNumber();
        IWorkflowItem wfItem = wfSession.getWfItemById(parser.getWfItemId());
        // relation starts as the parentRelation field, which is cleared. The first record number
        // is stored on it if it has none yet.
        Relation relation = parentRelation;
        parentRelation = null;
        parser.setDataHandlerThread(this);
        boolean partiallyQueued = false;

        try{

            Relation masterRelation = createNewRelation();

            // Each item from the data collector counts as one record, whether it is text or bytes.
            // Its length is added to both the progress counter and the work item's record size,
            // but only non-empty strings are parsed.
            while((oRecord=dataCollector.getNext(parser.getTranslator().getTranslatorInfo()))!=null){
                
            	displayProgress(recNum);

                parser.setRecordNumber(++recNum);
                if(Log.isDebug(getClass())){
                	Log.debug(getClass(), "Processing record " + recNum);	
                }

                if(relation.getRecordNumber()==0){
                    relation.setRecordNumber(recNum);
                }

                if(oRecord instanceof String){
                    String record = (String) oRecord;
                    displayCurrentProcessedSize += record.length();
                    wfItem.setRecordSize(wfItem.getRecordSize() + record.length());
                }else if (oRecord instanceof byte[]) {
                	displayCurrentProcessedSize +=  ((byte[])oRecord).length;
                	wfItem.setRecordSize(wfItem.getRecordSize() + ((byte[])oRecord).length);
				}

                parser.getTranslator().getDataValidator().setErrorRelation(null);

                if(oRecord instanceof String && ((String)oRecord).length() > 0){
                	// Counts records parsed since the last queueMaster, which resets it. In
                	// large-translate mode, going over BridgeGateController.maxParserRelations
                	// triggers one partial queue per master.
                	parserControlRelationCount++;
                    relation = parser.parseRecord(oRecord,null,null,recNum);
                    
                    if(isLargeTranslateOption()) {
                    	relation.setLargeTranslateOption(true);
                    	relation.setFullyLoaded(false);
                    }
                    
                    if(relation.getParsedRelationRecord() != null){
	                    wfSession.incrementRecTypeCount(relation.getParsedRelationRecord().getRecordType());
	
	                    // A record whose parent is "NONE" starts a new top-level group. The master
	                    // built so far is queued first, if it holds anything, and a fresh master
	                    // replaces it.
	                    if(relation.getParsedRelationRecord().getParent() == "NONE" && masterRelation != null && !masterRelation.isEmpty()){
	                        queueMaster(masterRelation);
	
	                        // create a new master relation
	                        masterRelation = createNewRelation();
	                        partiallyQueued = false;
	                    }
                    }

                    // With stop-on-error set, an invalid record halts the run. keepRunning is
                    // cleared, the work item is flagged and an exception is thrown; the catch
                    // below stores it in bge.
                    boolean isInvalid = parser.getTranslator().getDataValidator().validate(relation);
                    if(isInvalid && parser.getTranslator().getTranslatorInfo().isStopTranslatingOnError()) {
                        keepRunning = false;
                        wfSession.addWfItemVar(wfItem.getId(), "STOPPED_BY_VALIDATION_ERROR", "TRUE");
                        throw new BridgeGateException("STOPPED_BY_VALIDATION_ERROR");
                    }

                    // Fields are formatted before the record is attached. The returned relation
                    // becomes the master that the next record is placed against.
                    masterRelation = addToMasterRelation(postProcessRelation(relation), masterRelation);
                    waitForOutboundToCatchUp(recNum);

                    if(!partiallyQueued && isLargeTranslateOption() && parserControlRelationCount > BridgeGateController.maxParserRelations ){
                        queuePartial(masterRelation);
                        partiallyQueued = true;
                    }
                }
            }

            // After the last record, the validator is closed and a final validation runs on the
            // whole tree. The root is queued here only if queueRelation has not already sent it.
            parser.getTranslator().getDataValidator().close();
            addValidationErrorRelation(masterRelation.getParentRelation("NONE"), wfSession);

            Relation root = getCompletedRootRelation(masterRelation);
            if(!root.isAlreadySentToQueue()){
                queueOutRecord(root,wfSession,getTranslatorInfo());
            }

            // returnStatus is false only when the input ran out and nothing at all was attached to
            // the master.
            if(oRecord==null && masterRelation.isEmpty()){
            	returnStatus = false;
            }

        }catch(BridgeGateException bgexc){

            Log.error(getClass(), "Exception in X12 DH", bgexc);
            bge = bgexc;

        }catch(Throwable e){
        	// Errors other than BridgeGateException are wrapped with localized read/parse text
        	// plus the cause's message and added to the work item. endProcessing runs in every
        	// case.
        	Log.error(getClass(), "Exception in X12 DH", e);
            String msg = "";
            if(e!=null && e.getMessage()!=null && e.getMessage().length()>0){
                msg = e.getMessage();
            }

            String errText = DBUtils.formatErrorText(wfSession,"ERR_READ_PARSE_DATA_");

            if(errText==null)errText="";
            if(msg==null)msg="";
            bge = new BridgeGateException(errText + msg,e);
            wfSession.getWfItemById(parser.getWfItemId()).appendErrorMessage(bge);

        }finally{
            endProcessing();
        }
    }

    @Override
    public boolean isLargeTranslate() {
    	// Returns true when the workflow forces large-translate mode. Otherwise it needs the EDI
    	// memory switch on, exactly one outbound template parser, and output that is not a single
    	// JSON outbound.
    	boolean retVal = false;
    	if(	wfSession!=null && wfSession.getWorkflow()!=null && wfSession.getWorkflow().isForceLargeTranslateOption()){
    		retVal = true;
    	}else{
    		// memory optimized mode only when switched on, with a single outbound template that is not a JSON string
    		retVal = BridgeGateController.memoryManagementSwitchEdi && getTranslatorInfo().getOutTemplateParsers().size()==1 && !getTranslatorInfo().isSingleOutboundJSON();
    	}
       	return retVal;
    }

    private Relation createNewRelation(){
        Log.debug(getClass(), () -> "Creating new master");
        // Masters start not fully loaded and take the handler's current large-translate mode.
        Relation masterRelation = new Relation();
        masterRelation.setFullyLoaded(false);
        masterRelation.setLargeTranslateOption(isLargeTranslateOption());
        return masterRelation;
    }

    private void displayProgress(int recNum){
    	// Display every x number of records...or at the beginning.
        if(displayCntr==21 && recNum>1000){
            displayCntr = 411;
        }

        if(displayCntr==411 && recNum>5000){
        	displayCntr=1811;
        }

        if((recNum % displayCntr==0) || (recNum==1)) {
            String perc = "";
            if(dataCollector.getSize()>0 && recNum>0){
                // Percent is bytes or characters processed divided by the collector's size. For
                // example, 2550 of 10000 gives 0.255, formatted by "#.#%" as "25.5%".
                float f = (float)displayCurrentProcessedSize / (float)dataCollector.getSize();
                DecimalFormat df = new DecimalFormat("#.#%");
                perc = " - " + df.format(f) + " Processed";
                wfSession.getWfItemById(parser.getWfItemId()).getStatusContainer().setRuntimeStatusMessage("PERCENT",df.format(f));
            }
            // "####,##0" adds grouping separators, so record 12345 shows as "12,345" in the status
            // message.
            java.text.DecimalFormat df = new java.text.DecimalFormat("####,##0");
            String rowStr = df.format(recNum);
            wfSession.getWfItemById(parser.getWfItemId()).getStatusContainer().setRuntimeStatusMessage("PARSER",LocalizedText.getLocalizedString("PROGRESS_INBOUND_TRANSLATING") + " " + rowStr + perc);
            // Test workflows also publish the same progress text as a session event on the
            // workflow-status topic.
            if(wfSession.isTestWorkflow()){
                BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1,LocalizedText.getLocalizedString("PROGRESS_INBOUND_TRANSLATING") + " " + rowStr + perc ,new Date()),"topic/bridgegate/core/workflowstatus");
            }
        }
    }

    private void waitForOutboundToCatchUp(long recNum){
    	/** *** check that Outbound Memory Optimized Mode is On.
    	         If the outbound lags behind by more than the configured number of records,
    	         the Data Handler sleeps until the outbound keeps pace with the Data Extraction,
    	         or gives up once the outbound makes no progress over two sleep cycles***/
    	if(isLargeTranslateOption()){
	    	 long outboundRecNum =0;
	    	 // Each template with an outbound template is told the current inbound record number.
	    	 // A wait is considered only once its outbound count is above zero and has changed
	    	 // since the last check.
	    	 for(OutputTemplateJSONParser ot  :getTranslatorInfo().getOutTemplateParsers()){
	    		 if(ot.isOutboundTemplateExists()){
	    	    	 int numberOfTimesWaiting = 0;
	    	    	 ot.setDataHanlderLoadingRecNumber(recNum);
	    	    	 outboundRecNum = ot.getOutboundProcessingRecNumber();
		    		 if(outboundRecNum>0 && prevOutboundRecNum != outboundRecNum){
		    	    	// Sleeps while inbound is more than the configured gap ahead. For example,
		    	    	// with a gap of 100, record 500 waits while outbound is below 400. After
		    	    	// the second sleep with no outbound progress the loop gives up and loading
		    	    	// goes on.
		    	    	while(recNum > (outboundRecNum+BridgeGateController.recordsDifferenceInProcessingForDataHandlerToWait)){
		    	    		Log.debug(getClass(), () -> "More than " + BridgeGateController.recordsDifferenceInProcessingForDataHandlerToWait + " records to be processed by outbound. Sleep for a while. rec = "  + recNum + " outboundRec="  + ot.getOutboundProcessingRecNumber());
		    				try {
		    					Thread.sleep(BridgeGateController.timeInMillisecondsToSleepByDataHandler);
		    					if(++numberOfTimesWaiting>1 && outboundRecNum == ot.getOutboundProcessingRecNumber()){
		    						Log.debug(getClass(),() -> "Outbound is too slow. No new records processed after 2 sleep cycles. Continuing to load inbound data"  );
		    						break;
		    					}
	    					} catch (InterruptedException ie) {
	    						Log.debug(getClass(),() -> "Interrupt Exception during thread sleep");
	    						ie.printStackTrace();
	    					}
		    	    		outboundRecNum = ot.getOutboundProcessingRecNumber();
		    	    	}
		    		 }
		    		 prevOutboundRecNum = outboundRecNum;
	    		 }
	    	 }
    	}
    }

    /**
     * postProcessRelation will go through the relation object and format all
     * data fields that are type Date, Integer, Float, etc that are represented
     * as Strings right now.
     *
     * @param relation relation
     * @return Relation the return relation
     */
    private Relation postProcessRelation(Relation relation){

        // A relation with no parsed record, such as one for an unknown segment, is returned
        // without change.
        if(relation == null || relation.getParsedRelationRecord() == null){
            return relation;
        }

        for (TemplateItem item : relation.getParsedRelationRecord().getFieldList())
        {
            if (item instanceof Field)
            {
                Field f = (Field)item;
                Object data = relation.getRelationMap().get(f.getMapName());
                // A repeating field is assumed to hold a list of strings. Each value becomes its
                // own child relation through getRelationsFromValues.
                if (f.isRepeatingField())
                {
                    //Repeating node can be a list of strings only...
            	    relation.put(f.getMapName(), getRelationsFromValues(f, (List)data, relation));
                }
                else
                {
                    relation.put(f.getMapName(), formatData(f, (String)data));
                }
            }
            else if (item instanceof FieldGroup)
            {
                FieldGroup fg = (FieldGroup)item;
                Object data = relation.getRelationMap().get(fg.getRecordType());
                List<Relation> newList = new ArrayList<Relation>();
                // Child groups are formatted recursively and re-parented to this relation. A
                // NoDataRelation placeholder is replaced by an empty list.
                if(!(data instanceof NoDataRelation)){
                    for(Relation inRel : (List<Relation>)data){
                        Relation p = postProcessRelation(inRel);
                        p.setParentRelation(relation);
                        newList.add(p);
                    }
                }
                relation.put(fg.getRecordType(), newList);
            }
        }
        return relation;
    }

    /**
     * This function calls the formatters for a given field and format it according to the type specified for that field.
     *
     * @param f field
     * @param value value of the field
     * @return object
     */
    private Object formatData(Field f, String value){
        // Chooses a formatter by the field's declared type. Packed and zoned integers also get the
        // work item's status container. Any other type returns the raw string.
        if (f.getFieldType() == "CHAR")
        {
            return new StandardStringFormatter(getTranslatorInfo()).format(value, f).getValue();
        }
        else if (f.getFieldType() == "INTEGER")
        {
            return new StandardIntegerFormatter(getTranslatorInfo()).format(value, f).getValue();
        }
        else if (f.getFieldType() == "FLOAT")
        {
            return new StandardFloatFormatter(getTranslatorInfo()).format(value, f).getValue();
        }
        else if (f.getFieldType() == "DATE")
        {
            return new StandardDateFormatter(getTranslatorInfo()).format(value,f).getValue();
        }
        else if (f.getFieldType() == "PACKED_INT")
        {
            return new StandardPackedIntFormatter(getTranslatorInfo(), getParser().getWfSession().getStatusContainer(getWfItemId())).format(value,f).getValue();
        }
        else if (f.getFieldType() == "ZONED_INT")
        {
            return new StandardZonedIntFormatter(getTranslatorInfo(), getParser().getWfSession().getStatusContainer(getWfItemId())).format(value,f).getValue();
        }
        else
        {
            return value;
        }
    }

    private List<Relation> getRelationsFromValues(Field repeatingField, List<String> valueList, Relation parent){
    	List<Relation> relations = new ArrayList<Relation>();
        // Each value becomes a one-entry relation keyed and typed by the field's map name and
        // linked to the parent, so an empty list yields no children.
        for (String value : valueList)
        {
            Relation rel = new Relation();
            //Due to memory management. Consider the input as large translate, Only just this record will be fully loaded and it will accumulate into the large relation
            rel.setLargeTranslateOption(true);
            rel.getRelationMap().put(repeatingField.getMapName(), formatData(repeatingField, value));
            rel.setType(repeatingField.getMapName());
            rel.setParentRelation(parent);
            rel.setParentType(parent.getType());
            relations.add(rel);
        }
        return relations;
    }

    /**
     * If this relation is a header or trailer, the parser calling methods should be notified.
     *
     * @param relation relation
     */
    private void checkForHeaderOrTrailer(Relation relation){
        // Header and trailer are found by looking up the translator's header and trailer record
        // types on the relation. Matches are passed to the EDIParser.
        boolean isHeader = isHeaderRelation(relation);
        if (isHeader){
            ((EDIParser) parser).setHeaderRelation(relation.getParentRelation("NONE"));
        }

        boolean isTrailer = isTrailerRelation(relation);
        if (isTrailer){
            ((EDIParser) parser).setFileTrailer(relation.getParentRelation("NONE"));
        }
    }

    /**
     * This method will add a new relation to the master relation
     *
     * @param relation relation
     * @param master master relation
     * @return Relation return new master relation
     */
    final Relation addToMasterRelation(Relation relation, final Relation master){

    	// Walks up from the given master to find where the record belongs. If the record's parent
    	// type matches the master's type, it is attached as a child and returned as the new
    	// master. Otherwise the master is marked fully loaded and the search goes on with its
    	// parent. Example: master of type B and a record whose parent is B gives the record as the
    	// new master. A record with no parsed record leaves the master unchanged.
    	relation.setFullyLoaded(false);

        Relation newMaster = (Relation) Option.of(relation.getParsedRelationRecord())
                .some(new Function<Record, Relation>() {
                    @Override
                    public Relation apply(final Record relationRecord) {

                        return (Relation) Option.of(master.getParsedRelationRecord())
                                .some(new Function<Record, Relation>() {
                                    @Override
                                    public Relation apply(Record masterRecord) {
                                        if(relationRecord.getParent()!=null && relationRecord.getParent().equals(master.getType())){

                                            // this is a child, add it and return master
                                        	
                                            if(master.isLargeTranslateOption()) addFullyLoadedChildren(masterRecord, master, relationRecord);

                                            master.addRelation(relation);

                                            relation.setParentRelation(master);
                                            relation.setParentType(master.getType());

                                            return relation;
                                        }
                                        // return master relation
                                        setFullyLoaded(master);
                                        return addToMasterRelation(relation, master.getParentRelation());
                                    }
                                })
                                .none(new Function0<Relation>() {
                                    @Override
                                    public Relation apply(){
                                    	// Against a master with no parsed record, such as a
                                    	// freshly created one, the record is attached directly
                                    	// unless its type is the translator's trailer type. It is
                                    	// returned as the new master either way.
                                    	String trailerRecType =getTranslatorInfo().getTrailerRecType();
                                        if(!relation.getType().equals(trailerRecType)){
                                            master.addRelation(relation);
                                            relation.setParentRelation(master);
                                            relation.setParentType(master.getType());
                                        }
                                        return relation;
                                    }
                                });
                    }
                })
                 //No known record so the relation should not be added
                .none(new Function0<Relation>() {
                    @Override
                    public Relation apply() {
                        Log.debug(getClass(), () -> "Unknown relation passed in, returning master");
                        return master;
                    }
                });
        // this is where Bridgegate checks if a record is a Header record or Trailer record and then set the parserDelegate
        checkForHeaderOrTrailer(newMaster);
        return newMaster;
    }

    protected boolean isHeaderRelation(Relation relation)
    {
        return relation != null && relation.getParentRelation(getTranslatorInfo().getHeaderRecType()) != null;
    }

    protected boolean isTrailerRelation(Relation relation)
    {
        return relation != null && relation.getParentRelation(getTranslatorInfo().getTrailerRecType()) != null;
    }
    
    protected Relation queuePartial(final Relation partial){
    	// Sends the tree found by the "NONE" parent lookup to the queue while parsing of the
    	// current master goes on.
    	Log.debug(getClass(),() -> "queuePartial(" + partial.getType() + ") [" + partial.getParentRelation("NONE").recursiveSize() + "]");
        return queueRelation(partial, partial.getParentRelation("NONE"));
        
    }
    
    protected Relation queueMaster(final Relation master){
    	
    	// Empty masters are skipped. Otherwise the tree is validated, every relation from the
    	// master up to the root is marked fully loaded, the root is queued, and the partial-queue
    	// counter is reset.
    	if(master == null || master.isEmpty()){
    		return master;
    	}

        addValidationErrorRelation(master.getParentRelation("NONE"),wfSession);
        
    	final Relation rootRelation = getCompletedRootRelation(master);
    	Log.debug(getClass(),() -> "queueMaster(" + master.getType() + ") ~ Already sent? [" + rootRelation.isAlreadySentToQueue() + "]");
        Relation retRel = queueRelation(master, rootRelation);
        parserControlRelationCount = 0;
        return retRel;    	
    }
    
    protected Relation queueRelation(final Relation relation, final Relation root){

        if(relation == null || relation.isEmpty()){
            return relation;
        }
        
        // With a group-by record type, queueing depends on group values changing. Otherwise the
        // root is queued at most once, tracked by its already-sent flag, and never for a header
        // relation.
        if(getTranslatorInfo().getGroupRecType()!=null){
        	queueGroupByRelation(relation);
        }else if(relation.getType() != null && !isHeaderRelation(relation) && !root.isAlreadySentToQueue()){
            queueOutRecord(root,wfSession,getTranslatorInfo());
            root.setAlreadySentToQueue(true);	
        }
        
        return relation;
    }

    private Relation getCompletedRootRelation(final Relation master){
    	setFullyLoaded(master);
        // Marks this relation and each ancestor fully loaded, and returns the topmost one.
        return (master.getParentRelation() == null) ? master : getCompletedRootRelation(master.getParentRelation());
    }
    
    protected Relation queueGroupByRelation(Relation masterRelation) throws BridgeGateParseException {
    	String lastGroupByVal = getTranslatorInfo().getLastGroupByVal();
    	String currentGroupByVal = getTranslatorInfo().getCurrentGroupByVal();
    	// Queues the root only when both the last and current group-by values are set and differ.
    	// Equal or missing values leave the relation waiting.
    	if(lastGroupByVal!=null && currentGroupByVal!=null && !currentGroupByVal.equals(lastGroupByVal) ){
    		//queue the current group by data 
    		final Relation rootRelation = getCompletedRootRelation(masterRelation);
    		queueOutRecord(rootRelation,wfSession,getTranslatorInfo());
    		getTranslator().setCheckCondTemplates(true);//this is usually set once the out relation is created. Hence setting this to delay the main template processing the group by
    	}
    	return masterRelation;
    }

    private void addValidationErrorRelation(Relation parent, WFSession wfSession){
        // Validates the whole tree; with stop-on-error an invalid result flags the work item, adds
        // a status message and throws.
        boolean isInvalid = parser.getTranslator().getDataValidator().validate(parent.getParentRelation("NONE"), true);
        if(isInvalid && getTranslatorInfo().isStopTranslatingOnError()) {
            keepRunning = false;
            wfSession.addWfItemVar(parser.getWfItemId(), "STOPPED_BY_VALIDATION_ERROR", "TRUE");
            StatusContainer sc = wfSession.getStatusContainer(parser.getWfItemId());
            sc.addStatusMessage(LocalizedText.getLocalizedString("STOPPED_BY_VALIDATION_ERROR"));
            throw new BridgeGateParseException("STOPPED_BY_VALIDATION_ERROR");
        }

        // For X12 input, if the parent holds any list-valued entry, the session's EDI error
        // relation is added under it and the error container is closed.
        if(parser.getTranslator().isEDIX12() && containsFunctionalGroupInfo(parent)){
            Relation r = wfSession.getEdiErrorContainer().getRelation(wfSession);
            Log.debug(getClass(), "Adding relation [" + r.getType() + "] to [" + parent.getType() + "]");
            parent.addRelation(r);
            wfSession.closeErrorContainer();
        }
    }

    private boolean containsFunctionalGroupInfo(Relation relation){
        boolean containsFG = false;
        // Locks the relation map while it is scanned. Only values that are ArrayList instances
        // count, and the first one found ends the scan.
        synchronized(relation.getRelationMap()){
            for(Object sub : relation.getRelationMap().keySet()){
                if(relation.getRelationMap().get(sub) instanceof ArrayList){
                    containsFG = true;
                    break;
                }
            }
        }
        return containsFG;
    }

    final void setFullyLoaded(Relation master){
        Record rec = master.getParsedRelationRecord();
        if(rec != null){
            // Each sub-record of the master's record is taken off the inherited missingRecords set
            // before the master is flagged fully loaded.
            for(TemplateItem item : rec.getRecordList()){
                if(item instanceof Record){
                	missingRecords.remove((Record)item);
                }
            }	
        }
        
        master.setFullyLoaded(true);
    }
}
