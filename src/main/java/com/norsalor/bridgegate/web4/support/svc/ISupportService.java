package com.norsalor.bridgegate.web4.support.svc;

import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The support pages' service: the service packs and external jar zips of the server. */
public interface ISupportService {

	/** Fills SERVICE_PACKS and EXT_JARS of the model; gives the model back. */
	Map GetServicePackHistory(Map model, Locale locale) throws CommandExecutionException;

	/** Stages the named service pack so that the next restart reverts to it. */
	void PrepareRevertServicePack(String servicePackName, Locale locale) throws CommandExecutionException;

	/** Deletes the named service pack from every server. */
	void DeleteServicePack(String servicePackName, Locale locale, HttpServletRequest request) throws CommandExecutionException;

	/** Deletes the named external jar zip from every server. */
	void DeleteExternalJarZip(String externalJarsZipName, Locale locale, HttpServletRequest request) throws CommandExecutionException;
}
