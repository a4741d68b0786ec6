package com.norsalor.bridgegate.web4.server.mvc;

import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;
import com.sun.syndication.io.XmlReader;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Server management controller: refreshes the server configuration, writes server
 * management history events, looks up downloadable files and parses and saves
 * data connections.
 */
public class ServerMgrController extends ExtMultiActionController
{
	
  private SessionManager sessionMgr;
  private String configView;
  private IServerService serverService;
  private Msger msger;
  private String filePath = "";
	
  
 
  public static String getDefaultURLForDatabaseType(HttpServletRequest request, String databaseType)
    throws CommandExecutionException
    {
      String databaseTypeDefaultURL = null;
      try
      {
        HashMap dbs = BridgeGateController.getInstance().getDatabaseDrivers();
        if((databaseType != null) && (databaseType.trim().length() > 0))
        {
          HashMap attrMap = (HashMap)dbs.get(databaseType);
          databaseTypeDefaultURL = (String)attrMap.get("DEFAULT_URL");
        }
      } 
      catch(Exception e) 
      {
    	  
      }
      return (databaseTypeDefaultURL != null) ? databaseTypeDefaultURL:"";
  }
  
  
  public ModelAndView refreshBGCfg(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException {
      User user = (User)sessionMgr.getUser(request);
      String serverIP = (String)request.getAttribute("SERVER_IP");
      if (serverIP == null)
        serverIP = request.getParameter("SERVER_IP");
      Map model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), 
                                                       serverIP);
    model.put("SERVER_IP", serverIP);
      msger.INFO(LocalizedText.getLocalizedString("REFRESHED_BGXML", 
                                                    LocaleContextHolder.getLocale()), 
                   "Success. Bridgegate xml was refreshed ");
      getDownloadableFiles(request, response, model);
      addServerConfigRights(request, model);
      return new ModelAndView(configView, model);
  }
  
  public void afterPropertiesSet()
    throws Exception
  {
  }

  private boolean isValid(String wfKey) 
  throws Exception 
  {
      boolean retVal = false;
      try { 
  	  if ((wfKey == null) || wfKey.isEmpty() || "SELECT".equals(wfKey) || "ALL".equals(wfKey)) {
            retVal = false;
  	  } else {
            retVal = true;
  	  } 
      } catch (Exception e) {
      }
      return retVal;
  } 
  
  private void logRestartEvent(User user, Account account, ServerLoadStats stats) 
  {
    try 
   {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTART_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e) 
    {
      
    }
  }
  
  private void logStartEvent(User user, Account account, ServerLoadStats stats) {
    try 
   {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("START_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e)
    {
      
    }
  }
  
  private void logStopEvent(User user, Account account, ServerLoadStats stats) {
    try 
    {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("STOP_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e) 
   {
    }
  }
  
  private void logPauseEvent(User user, Account account, ServerLoadStats stats) 
   {
    try 
    {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("PAUSE_PROCESSING_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch(Exception e) 
   {
    }
  }
  

  public Map<ServerLoadStats,List<FileProperties>> getDownloadableFilesMap(HttpServletRequest request, HttpServletResponse response, String serverIP)
  throws CommandExecutionException
  {
    Map<ServerLoadStats,List<FileProperties>> retMap = null;
    try 
    {
      retMap = serverService.getDownloadableFilesMap(LocaleContextHolder.getLocale(), serverIP);
    }
    catch(Exception e) {
      Log.debug(getClass()," getDownloadableFilesMap() ",e);
    }
    return retMap;
  }
  
  public Map<ServerLoadStats,List<Properties>> getComboPooledDataSourcePropertiesMap(HttpServletRequest request, HttpServletResponse response)
  throws CommandExecutionException 
  {
    Map<ServerLoadStats,List<Properties>> retMap = null;
    try
    {
      retMap = serverService.getComboPooledDataSourcePropertiesMap(LocaleContextHolder.getLocale());
    }
    catch(Exception e) {
      Log.debug(getClass()," getComboPooledDataSourcePropertiesMap() ",e);
    }
    return retMap;
  }
  
  public void restartLog4j() {
    
  }
  
    private boolean isBinaryFile(Map<String, String> fileStatsMap, String inFileName, HttpServletRequest request)
          throws Exception 
  {
    request.getSession().setAttribute("BINARY_FILE_EXCEPTION_MSG", null);
    String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp", 2);    
    String fileName = null;
    if(fileStatsMap != null) 
    {
      fileName = (String)fileStatsMap.get("FILE_NAME");
    }
    String filePathUpToArchive = filePathUpToTmp.substring(0, filePathUpToTmp.lastIndexOf("/") + 1);
    String filePathUpToTmpFile = "";
    if (fileName != null) 
    {
      filePathUpToTmpFile = filePathUpToArchive + fileName;
    } 
    else 
    {
      filePathUpToTmpFile = filePathUpToTmp + "/" + inFileName;
    }
    File file = new File(filePathUpToTmpFile);
    FormatDescription fd = FormatIdentification.identify(file);
    return fd != null;
  }
  
  
  private String getUnicodeEncoding(String inFileName)
    throws Exception {
    filePath = "";
    String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp", 2);    
    String filePathUpToArchive = filePathUpToTmp.substring(0, filePathUpToTmp.lastIndexOf("/") + 1);    
    File dir = new File(filePathUpToArchive);
    traverseFiles(dir.listFiles(), inFileName);
    XmlReader xr = new XmlReader(new File(this.filePath)); 
    try {
      String fileEncoding = xr.getEncoding();
      if ((fileEncoding.equals("UTF-16")) || (fileEncoding.equals("UTF-16BE")) || (fileEncoding.equals("UTF-16LE"))) 
      {
        return "UTF-16";
      }
    } finally{
      xr.close();
    } 
    return null;
  }

  
  private void traverseFiles(File[] files, String inFileName) 
  {
    for (File file: files) 
    {
      if(file.isDirectory()) 
      {
        traverseFiles(file.listFiles(), inFileName);
      } 
      else if(file.isFile()) 
      {
        if(file.getName().equals(inFileName)) 
       {
         filePath = file.getAbsolutePath();
       }
      }
    }
  }
  
  @Deprecated
  public List<DataConnection> parseDataConnections(String accountName, String dataConnections) 
  {
	  return parseDataConnections(dataConnections);
  }
  
  public List<DataConnection> parseDataConnections(String dataConnections) {
    List<DataConnection> connections = new ArrayList<DataConnection>();
    do
    {      
        dataConnections = dataConnections.substring("\035".length());      
        try {
    	String completeDataConnection = "";          
        if(dataConnections.indexOf("\035") != -1) 
       {
          completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\035"));          
          dataConnections = dataConnections.substring(dataConnections.indexOf("\035"));          
          String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\036"));
          String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\036") + "\036".length());
          DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));
          connections.add(dc);          
        } 
       else 
       {	       
          completeDataConnection = dataConnections;          
          String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\036"));
          String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\036") + "\036".length());
          DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));          
          connections.add(dc);
          break;
        }
      }
        catch (Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);          
        }
          
    }while (true);
    return connections;
  }
  
  
  public void saveDataConnection(HttpServletRequest request, HttpServletResponse response)
  {
    try
   {
      HashMap<String, String> props = null;
      PDCWrapper pdcw = null;
      List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>)request.getSession().getAttribute("PDCLIST");
      String accountName = request.getParameter("accountName");
      String pdcDirection = request.getParameter("pdcDirection");
      String connName = request.getParameter("connName");
      
      if(pdcList != null && !pdcList.isEmpty()) {   
             pdcw = pdcList.get(0);
          if(pdcw == null || accountName == null 
             || (!accountName.equals(pdcw.getAccountName())) 
             || (pdcDirection == null) || 
             (!pdcDirection.equals(pdcw.getDirection())) 
            ||(connName ==null) || (!connName.equals(pdcw.getConnName())))  
         {
            List pds = null;
            String accountId = null;
            try 
            {
            AdminPersister ap = AdminPersister.getInstance();
             accountId = ap.getAccountIdForAccountName(accountName);
              }catch(Exception e) {
               Log.debug(getClass(), " error getting AccountId For AccountName ", e);
            }
        
            String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName,pdcDirection, "\037", "\036", "\035");
            if (pdc != null && !pdc.isEmpty())
            {
               try 
              {
                 pds = parseDataConnections( accountName, pdc);
              }catch(Exception e) {
                    Log.debug(getClass(), " error parsing DataConnections ", e);
             }    
               if (pds != null && pds.size() == 1)
              {
                 DataConnection dc = (DataConnection)pds.get(0);
                 pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), 
                   dc, dc.getType());
                 if(pdcw != null)
                {
                   User _sessionUser = (User)(sessionMgr.getUser(request));
                   pdcw.setActiveUser(_sessionUser);
                   pdcList.add(pdcw);
                 }
            }  
                 }                     
	}  
          props = (HashMap<String, String>)pdcw.getDataConnection().getProps().clone();        
          if(props == null)
         {  
            props = new HashMap<String, String>();
          }
       }
      
      List<String> pdcAdapterKeyList = pdcw.getPDCAdapterKeyList();
      try
      {
        // drop properties that the adapter does not define
        props.keySet().removeIf(key -> pdcAdapterKeyList != null && !pdcAdapterKeyList.contains(key));
      }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
     }
      try {
   
       for(String pdcKey: pdcAdapterKeyList) {           
            String formValue = request.getParameter("arg_"+pdcKey);
            pdcw.setPDCProperty(props, pdcKey, formValue, request);
        }
      }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
      } 
      
      try {
         List<AdapterArg> keyValueArgs = pdcw.getKeyValueArgs();
          if(keyValueArgs != null && !keyValueArgs.isEmpty()) 
         {
            for(AdapterArg arg: keyValueArgs) 
             {
                arg.getKeyValuesForArg(props, arg.getIdName());
                String idx = null;
                Map<String, Tuple2<String, String>> formKeyValueArgMap = Maps.newHashMap();
                Map<String, String> formKeyValueMap = Maps.newHashMap();
                try {
                  
                   arg.getColumnList();
                   List<String> idNames = arg.getIdnameList();
                   Enumeration<?> parameterNames = request.getParameterNames();
                   while(parameterNames.hasMoreElements())
                  {
                      String parameterName = (String)parameterNames.nextElement();
                      if(parameterName != null && (parameterName.startsWith(idNames.get(0)) || parameterName.startsWith(idNames.get(1))))
                     {
                        formKeyValueMap.put(parameterName, request.getParameter(parameterName));
                      }
                   }
                   String key = null;  String value = null;
                   
                  for(String formKey: formKeyValueMap.keySet()) 
                 {
                      String formParamName = formKey;
                      idx = formParamName.substring(formParamName.lastIndexOf("_") + 1);
                      if(TextUtil.isIntegralNumeric(idx)) {
                          int index = Integer.parseInt(idx);
                          if(index > -1) {
                            if(!formKeyValueArgMap.containsKey(idx)) {
                               key = formKeyValueMap.get(idNames.get(0) + "_" + index);
                               if(key != null && !key.isEmpty())
                               {
                                 value = formKeyValueMap.get(idNames.get(1) + "_" + index);
                                  if(value == null) {
                                          value = "";
                                  }
                                  Tuple2<String, String> t2 = new Tuple2<String, String>(key, value);
                                  formKeyValueArgMap.put(idx, t2);
                               }
                            }  
                          }        
                       } 
                       key = null; value = null;
                   }
            
             } catch (Exception ex) { ex.printStackTrace(); }
            String appValues = "";
            if(formKeyValueArgMap != null && !formKeyValueArgMap.isEmpty()) {
          	  
                for(Tuple2<String, String> t2: formKeyValueArgMap.values())
               {
                    appValues += t2.getFirst() + "\037" + t2.getSecond() +"\036";
                    props.put(arg.getKeyValueArgPropsKey(), appValues);
                }
          } else {
        	  
        	  props.remove(arg.getKeyValueArgPropsKey());
          }
         } 
      } 
       }catch(Exception e){
        Log.debug(getClass(), "Exception: " + e.getMessage(), e);
      }   
      
   
     try{
           Map<String, String> connection = new HashMap<String, String>();
           String connectionname = URLEncoder.encode(pdcw.getDataConnection().getName(), "UTF-8") + "%1D" +pdcw.getDataConnection().getDirection();
           connection.put(connectionname, URLEncoder.encode(props.toString(), "UTF-8"));
           User user = (User)(sessionMgr.getUser(request));	  
      	   user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());      	   
      	   BridgegatePersister.getInstance().updateDataConnectionForAccount(connection, accountName, null, user);
     }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
     }
      
    
      
     try {
        ISystem sysBean = SystemManager.getSystem();
        sysBean.clearPredefinedPools(accountName);
        sysBean.clearDataConnectionCache();
        
     } catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
    }
  
   }catch(Exception ex) {
      Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);
   }
  }
  

}
