/*
 * A single shared factory that builds the aggregator for an outbound template, passing every
 * argument through unchanged.
 */
package com.norsalor.bridgegate.aggregator;

import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.HashMap;

/** Creates the aggregator that collects an outbound template's output. */
public class DataAggregatorFactory
{
 private static final DataAggregatorFactory instance = new DataAggregatorFactory();

 private DataAggregatorFactory()
 {
 }

 public static DataAggregatorFactory getInstance()
 {
  return instance;
 }

 public OutDataAggregator createAggregator(IDataType dataType, HashMap templateHeader, StatusContainer statusContainer,
   WFSession wfSession, String wfItemId, String charsetName)
 {
  // Each call returns a new aggregator with its own buffers and output file; the factory keeps no
  // reference to it.
  return new OutDataAggregator(dataType, templateHeader, statusContainer, wfSession, wfItemId, charsetName);
 }
}
