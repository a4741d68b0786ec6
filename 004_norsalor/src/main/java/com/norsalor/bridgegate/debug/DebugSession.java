/*
 * Runs one debugging session for a workflow or for an inbound/outbound template pair on its own
 * thread. The session is driven by UI command strings set from outside and by testing events from
 * the local event publisher. The run loop polls the command every 10 ms: "START_WF" or "START"
 * registers the session on three topics, runs the test to completion and marks the shared
 * TestingSession FINISHED. While a test runs, consumeEvent blocks the thread that delivers each
 * event in a one-second sleep loop for as long as the session is paused, until setPaused(false) is
 * called. Paused, step-forward and current-state access synchronize on the session object, and the
 * TestingSession carries the action, user and breakpoints between both sides.
 */
package com.norsalor.bridgegate.debug;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.EDITemplateOptions;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateLocalEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Callers set the account, user, group names, template names and test data before setting a start
 * command, because both test paths dereference them once the thread is running.
 */
public class DebugSession extends Thread implements BridgeGateLocalEventConsumer {

    // our session id
    protected String sessionId;

    // the wf we are work on.
    protected Workflow workflow;

    // who is currently debugging this data
    protected String user = "";

    // the data to test with
    protected String testData;

    /**
     * Assigned only by testWorkflow; testTemplate uses its own local API instance, so this field
     * stays null after a template test.
     */
    BridgeGateWFAPI bgwfapi;

    /**
     * Assigned by whichever test starts; setJSONTempalte hands it to OutboundTemplateMaintenance,
     * so it is null there unless a test has already assigned it or a caller set it.
     */
    public WFSession wfSession;

    /**
     * Command polled by run; it starts as "" and setUiEvent ignores null, so it never holds null,
     * and run clears it to "" once a command is taken.
     */
    private String uiEvent = "";

    // paused
    boolean paused = false;


    /**
     * When true, consumeEvent pauses before every item that reaches its third branch, and the
     * breakpoint branch does not set the pause itself.
     */
    boolean stepForwarded = false;


    /**
     * Static, so one limit is shared by every session in the process.
     */
    static int maxDataSize = 512000;

    // our testing session
    public TestingSession testingSession = new TestingSession(true);

    /**
     * Supplies the account name used as the first segment of every template path and the account
     * id passed to the template tests.
     */
    Account account;

    /**
     * Group names form the second path segment, as in "account/group/inbound_templates/name".
     */
    public String wfGroupNameIn;
    public String wfGroupNameOut;
    String inbound;
    String outbound;

    /**
     * Passed through to the template tests; the test data file itself is always written as UTF-8,
     * whatever this is set to.
     */
    String inEncoding = "UTF-8";
    String outEncoding = "UTF-8";

    public boolean isTestByTemplateFromTestByWorkflow = false;

    // if this session is started by test by template, pause until resume.
    // it will not have any WFItems therefore needs seperate handling.
    public boolean isStartedByTestByTemplate = false;

    /**
     * Holds what testStaticTemplate or testTemplates returned; it stays "" after a workflow test
     * or when the template call throws.
     */
    String results = "";

    // options for the inbound and outbound template
    EDITemplateOptions outboundTemplateOptions = new EDITemplateOptions();
    /**
     * Both option sets are passed only on the non-static template path; testStaticTemplate
     * receives neither.
     */
    EDITemplateOptions inboundTemplateOptions = new EDITemplateOptions();

    // files to be deleted when debug finishes
    ArrayList<String> filesToCleanUp = new ArrayList<>();

    public String fileTimeTemplateList = "";

    /**
     * Setting RUN here keeps the run loop's STOP check false and makes getCurrentState report
     * EXECUTING until the session is paused or finished.
     */
    public DebugSession(String sessionId, Workflow wf) {
        this.sessionId = sessionId;
        this.testingSession.setDebugSession(this);
        this.workflow = wf;
        this.testingSession.setAction(TestingSession.RUN);
    }


    /**
     * Paths collected here are deleted only when cleanUpFiles is called; nothing in run does it.
     */
    public void addToFilesToCleanUp(String s) {
        this.filesToCleanUp.add(s);
    }

    public String getResults() {
        return results;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow wf) {
        this.workflow = wf;
    }
    public void setSessionId(String id) {
        this.sessionId = id;
    }
    public String getSessionId() {
        return sessionId;
    }

    public EDITemplateOptions getInboundTemplateOptions() {
        return inboundTemplateOptions;
    }

    public EDITemplateOptions getOutboundTemplateOptions() {
        return outboundTemplateOptions;
    }


    public void setWfGroupNameIn(String wfGroupNameIn) {
        this.wfGroupNameIn = wfGroupNameIn;
    }

    public void setWfGroupNameOut(String wfGroupNameOut) {
        this.wfGroupNameOut = wfGroupNameOut;
    }


    public void setInbound(String inbound) {
        this.inbound = inbound;
    }

    public void setOutbound(String outbound) {
        this.outbound = outbound;
    }

    public String getInbound() {
        return inbound;
    }

    public String getOutbound() {
        return outbound;
    }

    public void setInEncoding(String inEncoding) {
        this.inEncoding = inEncoding;
    }

    public void setOutEncoding(String outEncoding) {
        this.outEncoding = outEncoding;
    }

    public void setAccount(Account account) {
         this.account = account;
    }

    public String getUser() {
        return user;
    }

    /**
     * The user is copied onto the testing session because consumeEvent drops events whose
     * testing-session user differs, and only matching events are marked processed.
     */
    public void setUser(String user) {
        this.user = user;
        if (testingSession != null) {
            testingSession.user = user;
        }
    }

     public static int getMaxDataSize() {
        return maxDataSize;
    }


    public static void setMaxDataSize(int m) {
        DebugSession.maxDataSize = m;
    }

    public static void init() {
     }

    public String getTestData() {
        return testData;
    }

    public void setTestData(String testData) {
        this.testData = testData;
    }


    public String getUiEvent() {
        return uiEvent;
    }

    /**
     * A null command is ignored, so run's comparisons and equalsIgnoreCase never see null.
     */
    public void setUiEvent(String uiEvent) {

       if (uiEvent != null) {
            synchronized (uiEvent) {
                this.uiEvent = uiEvent;
            }
       }
    }


    public void run() {

        // The loop ends when the testing action is STOP or the command is "STOP" in any case;
        // FINISHED alone does not end it, which is why both start branches also set "STOP".
        while (testingSession.getAction() != TestingSession.STOP && !"STOP".equalsIgnoreCase(getUiEvent())) {
            try {


                // Consumers are registered before the test starts, so events raised while it runs
                // reach consumeEvent on this session.
                if (getUiEvent() == "START_WF") {

                    setUiEvent("");

                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/testing/translate");
                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/core/workflowstatus");
                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/testing/workflow");

                    testWorkflow(workflow);

                    // Once the test returns, "STOP" ends the loop at the next check, and unpausing
                    // lets any waiting consumeEvent call return.
                    setUiEvent("STOP");
                    setPaused(false);
                    testingSession.setAction(TestingSession.FINISHED);

                } else if (getUiEvent() == "START") {

                    setUiEvent("");

                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/testing/translate");
                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/core/workflowstatus");
                    BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/testing/workflow");

                    testTemplate();

                    setUiEvent("STOP");

                    setPaused(false);
                    testingSession.setAction(TestingSession.FINISHED);

                } else if (getUiEvent() == "NEXT_RECORD") {
                    setUiEvent("");
                } else if (getUiEvent() == "STEP") {
                    setUiEvent("");
                } else if (getUiEvent() == "RESUME") {

                    setUiEvent("");
                }
                else if (getUiEvent() == "PAUSE") {
                    setUiEvent("");
                }

                // The 10 ms sleep paces the polling of the command field.
                sleep(10);

            } catch (Exception e) {


                // A message containing "DEBUG_STOP" is not logged, but any exception, logged or
                // not, ends the session the same way a finished test does.
                if (e.getMessage() == null || ((e.getMessage() != null && !e.getMessage().contains("DEBUG_STOP")))) {
                    Log.exception(this.getClass(), e);
                }

                setUiEvent("STOP");
                setPaused(false);
                testingSession.setAction(TestingSession.FINISHED);
            }
        }


        // The consumers are removed again on every exit path; exceptions from the publisher here
        // are swallowed so the thread still ends.
        try {
            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/core/workflowstatus");
            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/testing/workflow");

            testingSession.setAction(TestingSession.FINISHED);

            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/testing/translate");
        } catch (Exception e) {
            // problem removing the event handler
        }

    }

    /**
     * The path is split on "/" after makePathConsistant; for "A/G/outbound_templates/T.json" the
     * parts are A, G, outbound_templates and T.json, giving group "G" and template "T". A path
     * starting with "/", with fewer than four parts or without a "." in the fourth part sets
     * nothing or only the group; the exception is logged.
     */
    public void setOutboundFromPath(String path) {

        path = FileUtil.makePathConsistant(path);
        if (path != null && path.indexOf("/") > 0) {
            try {
                String[] parts = path.split("/");
                setWfGroupNameOut(parts[1]);
                setOutbound(parts[3].substring(0, parts[3].indexOf(".")));
            } catch (Exception e) {
                Log.error(this.getClass(), "Error parsting outbound tempalte name", e);
            }
        }

    }

    /**
     * An inbound name starting with "-- " marks a static inbound, so the testing session gets a
     * null inbound JSON template. The inbound path has no ".json" appended, while the outbound
     * path does.
     */
    public void setJSONTempalte() {

        if ((inbound != null && wfGroupNameIn != null)) {

            boolean staticOB = inbound.startsWith("-- ");

            if (staticOB == true)
                testingSession.setInboundJsonTemplate(null);
            else {

                InboundTemplateMaintenance mtnt = new InboundTemplateMaintenance();

                testingSession.setInboundJsonTemplate(mtnt.getTemplateJSON(user, account.getAccountName() + "/" + wfGroupNameIn + "/inbound_templates/" + inbound, true));
            }
        }

        if ((outbound != null && wfGroupNameOut != null)) {

            OutboundTemplateMaintenance mtnt = new OutboundTemplateMaintenance(wfSession);

            testingSession.setOutboundJsonTemplate(mtnt.getTemplateJSON(user, account.getAccountName() + "/" + wfGroupNameOut + "/outbound_templates/" + outbound + ".json", true));
        }


    }

    private void testTemplate() throws Exception {
        BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();
        // The session is switched to test DB access and template-test mode before anything runs on
        // it.
        bgwfapi.getWfSession().setTestDBAccess(true);

        wfSession = bgwfapi.getWfSession();
        wfSession.setTracingEnabled(true);

        bgwfapi.getWfSession().setTestTemplate(true);
        bgwfapi.getWfSession().setTestingSession(testingSession);

        // The "-- " prefix selects the static test below instead of the inbound/outbound pair.
        boolean staticOB = (inbound.startsWith("-- ") ? true : false);

        // With account A, group G and inbound X this is "A/G/inbound_templates/X.json".
        String inTemplate = account.getAccountName() + "/" + wfGroupNameIn + "/inbound_templates/" + inbound + ".json";

        String outTempFolder = account.getAccountName() + "/" + wfGroupNameOut + "/outbound_templates";


        // also set the inbound and outbound json templates on the testing session
        setJSONTempalte();


        // The static or empty-inbound case calls testStaticTemplate without writing the data file
        // and without template options.
        if (staticOB == true || inbound == null || inbound.length() == 0) {

            results = bgwfapi.testStaticTemplate(account.getAccountName(),
                    account.getAccountId(),
                    wfGroupNameIn,
                    outTempFolder,
                    outbound + ".json",
                    BridgeGateController.getInstance().getDataArchiveRootDir(),
                    "testTemplateData-" + sessionId + ".dat",
                    inEncoding,
                    outEncoding,
                    false,
                    "testtempout-" + sessionId + ".txt");


        } else {
            try {

                // The data archive directory is created first because the test data file is
                // written into it and read back by name.
                new File(BridgeGateController.getInstance().getDataArchiveRootDir()).mkdirs();

                // The session id in the file name keeps the data files of concurrent sessions
                // apart; the output file name follows the same pattern.
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + "testTemplateData-" + sessionId + ".dat"), "UTF-8"));

                // Test data must be set before "START"; writing null throws, and the exception is
                // caught and logged below.
                out.write(getTestData());
                out.close();

                results = bgwfapi.testTemplates(account.getAccountName(),
                        account.getAccountId(),
                        wfGroupNameIn,
                        inTemplate,
                        outTempFolder,
                        outbound + ".json",
                        BridgeGateController.getInstance().getDataArchiveRootDir(),
                        "testTemplateData-" + sessionId + ".dat",
                        inEncoding,
                        outEncoding,
                        false,
                        inboundTemplateOptions,
                        outboundTemplateOptions,
                        "testtempout-" + sessionId + ".txt");
            } catch (BridgeGateException be) {
                // A DEBUG_STOP in the message is treated as a requested stop, not logged, and
                // leaves results unchanged.
                if (be.getMessage() == null || !be.getMessage().contains("DEBUG_STOP")) {
                    Log.exception(this.getClass(), be);
                }
            } catch (Exception e) {
                Log.exception(this.getClass(), e);
            } finally {
                // Unpausing releases any consumeEvent call still waiting, and the temp data file
                // is deleted whether the test succeeded or not.
                setPaused(false);
                // remove temp file
                new File(BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + "testTemplateData-" + sessionId + ".dat").delete();
            }
        }
    }


    private void testWorkflow(Workflow wf) {
        BridgeGateController bgc = BridgeGateController.getInstance();

        // make sure the data archive directory exists
        File dataArchive;
        try {
            dataArchive = new File(bgc.getDataArchiveRootDir());
            // A failure to create the directory is ignored; runWf still runs and reports its own
            // error if the directory is needed.
            if (!dataArchive.exists())
                dataArchive.mkdirs();
        } catch (Throwable e) {
            // ignored
        }


        try {

            bgwfapi = new BridgeGateWFAPI();

            wfSession = bgwfapi.getWfSession();
            // The testing session is attached before runWf so the session handed to the workflow
            // carries this debug session's breakpoints, user and action.
            wfSession.setTestingSession(testingSession);

            wfSession.setTestDBAccess(true);
            wfSession.setTestWorkflow(true);
            wfSession.setAccount(this.account);

            wfSession.setWorkflow(wf);

            // The action is reset to RUN in case a stop or finish was recorded on the shared
            // testing session earlier.
            wfSession.getTestingSession().setAction(TestingSession.RUN);

            bgwfapi.runWf(wf, wfSession);


         } catch (Exception e) {
            Log.error(this.getClass(), "Exception debugging Workflow ", e);
        } finally {
            // Whatever happens, the session is left stopped, unpaused and FINISHED, and the last
            // event is marked processed. The consumers are removed so no later events reach this
            // session.
            setUiEvent("STOP");
            setPaused(false);
            testingSession.setEventProcessed();
            testingSession.setAction(TestingSession.FINISHED);
            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/testing/translate");
            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/core/workflowstatus");
            BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/testing/workflow");
        }
    }

    /**
     * The wait loops in consumeEvent poll isPaused once a second, so a resume can take up to a
     * second to take effect.
     */
    public synchronized void setPaused(boolean tf) {
        Log.debug(this.getClass(), user + " " + sessionId + " Setting is paused = " + tf);
        this.paused = tf;
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized boolean isStepForward() {
        return this.stepForwarded;
    }

    public synchronized void setStepForward(boolean sf) {
        this.stepForwarded = sf;
    }

    /**
     * FINISHED takes precedence over STOP, and STOP over PAUSED, so a finished session reports
     * FINISHED even if it is still flagged paused.
     */
    public synchronized String getCurrentState() {

        if (testingSession.getAction() == TestingSession.FINISHED) {
            return "FINISHED";
        } else if (testingSession.getAction() == TestingSession.STOP) {
            return "STOP";
        } else if (isPaused()) {
            return "PAUSED";
        } else {
            return "EXECUTING";
        }
    }

    public void consumeEvent(BridgeGateEvent we) {

        if (we instanceof TestingEvent) {
            TestingEvent tEvent = (TestingEvent) we;
            IWorkflowItem currentItem;

            try {

                // Events from another user's testing session are ignored; the finally block then
                // skips setEventProcessed too, since it checks the same user. A null user lets the
                // event through.
                if (tEvent.getTestingSession().user != null && !tEvent.getTestingSession().user.equals(user)) {
                    return;
                }

                // A template test has no workflow items, so it pauses on BREAK_UNTIL_RESUME or
                // whenever stepping is on, and waits until unpaused.
                if (isStartedByTestByTemplate == true) {

                   if (tEvent.getTestingSession() != null && (tEvent.getType() == tEvent.BREAK_UNTIL_RESUME ||  tEvent.getTestingSession().hasStep())) {
                       Log.debug(this.getClass(), user + " " + sessionId + " Setting Debug Session to PAUSED - BREAK_UNTIL_RESUME");
                       this.setPaused(true);

                       while (isPaused()) {
                           try {
                               Thread.sleep(1000);
                           } catch (Exception e) {}
                       }

                       Log.debug(this.getClass(), user + " " + sessionId + "  Finsihed Debug Session Pause.");
                   }
                }


                if (!isStartedByTestByTemplate) {
                    currentItem = tEvent.getTestingSession().getCurrentWFItem();


                    if (currentItem != null) {
                        // An item without a session borrows the workflow's session before its
                        // structure id is checked.
                        if (currentItem.getWfSession() == null)
                            currentItem.setWfSession(workflow.getWfSession());
                        // For structure id "0" the workflow template JSON is fetched with the
                        // current state, and the testing session's breakpoints are applied to the
                        // item.
                        if (currentItem.getStructureId().equals("0")) {
                            WorkFlowTemplateMaintenance mtce = new WorkFlowTemplateMaintenance();
                            mtce.getTemplateJSON(this.getWorkflow().getWfGroup(), this.getWorkflow(), getCurrentState(), "");
                            currentItem.updateBreakPoints(getTestingSession().getBreakPoints());
                        }
                    }


                    // Stepping: every PRE_EXECUTION event pauses, and the item is flagged as a
                    // breakpoint, unless the action is STOP.
                    if (tEvent.getTestingSession() != null && currentItem != null && tEvent.getTestingSession().hasStep() && tEvent.getType() == tEvent.PRE_EXECUTION
                            && tEvent.getTestingSession().getAction() != TestingSession.STOP) {
                        setPaused(true);
                        currentItem.setBreakPoint(true);

                        while (isPaused()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {}
                        }
                    } else if (tEvent.getTestingSession() != null && currentItem != null && (tEvent.getTestingSession().hasStep() || tEvent.getTestingSession().shouldBreakWFItem(currentItem.getStructureId()))
                            && tEvent.getType() == tEvent.PRE_EXECUTION
                            && tEvent.getTestingSession().getAction() != TestingSession.STOP) {


                        // This branch is reached only when stepping is off, so it is a configured
                        // breakpoint on the structure id. With step-forward set it does not pause
                        // by itself, but still waits if already paused.
                        if (!isStepForward()) {
                            setPaused(true);
                        }

                        while (isPaused()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {}
                        }
                    } else if (isStepForward() && tEvent.getTestingSession() != null && currentItem != null && tEvent.getType() == tEvent.PRE_EXECUTION
                            && tEvent.getTestingSession().getAction() != TestingSession.STOP) {

                        // Step-forward with no breakpoint on this item: the item is flagged and
                        // execution pauses before it anyway.
                        currentItem.setBreakPoint(true);
                        setPaused(true);

                        while (isPaused()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {}
                        }
                    }
                }
            } catch (Throwable tt) {
                // Errors are printed, not rethrown, so the finally block still marks the event
                // processed.
                tt.printStackTrace();

            } finally {
                // release the waiting item
                if (tEvent.getTestingSession() != null && tEvent.getTestingSession().user != null && tEvent.getTestingSession().user.equals(user))
                    tEvent.getTestingSession().setEventProcessed();

            }
        }


    }

    public TestingSession getTestingSession() {
        return testingSession;
    }

    public void setTestingSession(TestingSession testingSession) {
        this.testingSession = testingSession;
    }


    /**
     * Any exception, including a null workflow when only a template is being tested, is swallowed,
     * leaving breakpoints unchanged.
     */
    public void updateWorkflowBreakPoints(Workflow wf) {
        try {
            workflow.updateBreakPoints(wf);
        } catch (Exception e) {
            //workflow is null, if workflow not set as yet only template set.
        }
    }


    /**
     * Each delete is attempted independently and failures are ignored; the list is not cleared, so
     * a later call retries the same paths.
     */
    public void cleanUpFiles() {
        Iterator<String> itr = this.filesToCleanUp.iterator();

        while(itr.hasNext()) {
            try {
                new File(itr.next()).delete();
            } catch (Exception e) {
                // no harm in a temp file being left
            }
        }

    }
}
