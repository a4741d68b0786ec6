/*
 * Declares the service behind the processes pages: portal-executed adapters and services for a
 * list of accounts, a workflow's service history, real-time execution for an account and group,
 * and listing, deleting, creating and modifying message queues. Every method but getRemainingCount
 * returns a Map page model and may throw CommandExecutionException.
 */
package com.norsalor.bridgegate.web4.workflow.proc.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The processes pages' service: the services and portal-executed adapters of the accounts,
 * their history, and the message queues. A Map given back is the page model.
 */
public interface IBGServicesService {

	Map getPrtlExecAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException;

	Map getPrtlExecAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException;

	Map getServicesAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException;

	/**
	 * Takes a Service and gives a Service back, with no checked exception; whether it is the same
	 * object depends on the implementation.
	 */
	Service getRemainingCount(Service svc);

	Map getServicesAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException;

	Map getServiceHistoryLog(Workflow _workflow, Locale locale) throws CommandExecutionException;

	/**
	 * Same history lookup as the two-argument form, with the extra forceWebExecName flag.
	 */
	Map getServiceHistoryLog(Workflow _workflow, Locale locale, boolean forceWebExecName) throws CommandExecutionException;

	Map getRealTimeExec(String accountName, String wfGroup, Locale locale) throws CommandExecutionException;

	/**
	 * The message-queue methods are given the model to fill, the user and the accounts, and return
	 * a model.
	 */
	Map getMsgQueues(Map model, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException;

	Map delMsgQueue(Map model, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException;

	/**
	 * Creating and modifying also take the submitted form's MsgQueParams.
	 */
	Map newMsgQueue(Map model, User user, ArrayList<Account> accounts, MsgQueParams form, Locale locale) throws CommandExecutionException;

	Map modMsgQueues(Map model, User user, ArrayList<Account> accounts, MsgQueParams form, Locale locale) throws CommandExecutionException;
}
