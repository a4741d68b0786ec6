package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.adapter.DBAdapter;
import com.norsalor.bridgegate.adapter.FTPAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {

  private SessionManager sessionMgr;
  private String configView;
  private String kerberosView;

  private void deleteLogEvent(User user, Account account, HttpServletRequest request, String aliasName) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("DELETE_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    dt.setNextPlaceHolder(aliasName);
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);
  }

  private void deleteLogEventFailed(User user, Account account, HttpServletRequest request, String aliasName) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("DELETE_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    dt.setNextPlaceHolder(aliasName);
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);
  }

  public ModelAndView dwnldFile(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException {
    Map model = new HashMap();
    byte[] byteArr = null;
    StringBuffer errors = new StringBuffer();
    String inFileNameEncoded = (String) request.getAttribute("FILE");
    String ipAddressEncoded = (String) request.getAttribute("IPADDRESS");
    String inFileName = "";
    String ipAddress = "";
    try {
      inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
      ipAddress = URLDecoder.decode(ipAddressEncoded, "UTF-8");
      // These pseudo files are rendered as HTML pages instead of read from the server
      if(("/system.environment".equals(inFileName)) || ("/system.properties".equals(inFileName)) || ("/BridgeGateController.properties".equals(inFileName))) {
        StringBuffer sb = new StringBuffer();
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        sb.append("<!-- <!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"> --> ");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
        if("/system.environment".equals(inFileName)) {
          sb.append("<title>system.environment</title></head><body><table><tr><td>");
          Map<String,String> envMap = SystemManager.getSystem(ipAddress).getSystemEnv();
          sb.append(TextUtil.formatHashMapToStringSorted(envMap));
        }
        else if("/system.properties".equals(inFileName)) {
          sb.append("<title>system.properties</title></head><body><table><tr><td>");
          Map<String,String> propsMap = SystemManager.getSystem(ipAddress).getSystemProperties();
          sb.append(TextUtil.formatHashMapToStringSorted(propsMap));
        }
        else if("/BridgeGateController.properties".equals(inFileName)) {
          sb.append("<title>BridgeGateController.properties</title></head><body><table><tr><td>");
          Map<String,String> propsMap = SystemManager.getSystem(ipAddress).getBridgeGateControllerProperties();
          sb.append(TextUtil.formatHashMapToStringSorted(propsMap));
        }
        sb.append("</td></tr></table></body></html>");
        byteArr = sb.toString().getBytes();
        inFileName = inFileName + ".html";
      }
      else {
        byteArr = SystemManager.getFileEJB().getFileAsBinary(ipAddress, inFileName, -1);
      }
    }
    catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }

    if (byteArr != null && byteArr.length > 0) {
      try {
        // send it to the client
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=" +
                           inFileName.replaceAll("[\\r\\n]", ""));
        BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
        out.write(byteArr);
        out.flush();
        out.close();
      }
      catch (IOException e) {
        Log.error(getClass(), e.getMessage(), e);
      }
    }
    else {
      errors.append(LocalizedText.getLocalizedString("MSG_CONFIG_FILE_NAVAIL", LocaleContextHolder.getLocale())).
        append("<BR>");
    }
    if (errors != null && errors.length() > 0) {
      request.getSession().setAttribute("MSG_PROBLEM", errors);
      return new ModelAndView(configView, model);
    }
    else {
      return null;
    }
  }

  public ModelAndView getKerberosProperties(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException, UnknownHostException {
    Map model = new HashMap();
    User user = (User) sessionMgr.getUser(request);
    String MODE = request.getParameter("MODE");
    String krbConfFile = request.getParameter("KRB.CONF");
    String loginConfFile = request.getParameter("LOGIN.CONF");
    String serverIP = getInArg(request, "SERVER_IP");
    if(serverIP == null) {
        serverIP = sessionMgr.getServerIp(request);
    }
    else {
        sessionMgr.setServerIp(request, serverIP);
    }
    if("MODIFYFILE".equals(MODE)) {
      try {
        try {
          SystemManager.getFileEJB().writeFileToServer(serverIP,
                                                       krbConfFile,
                                                       SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"),
                                                       4);
        }
        catch (Exception e) {
          Log.error(getClass(), e.getMessage(), e);
        }
        try {
          SystemManager.getFileEJB().writeFileToServer(serverIP,
                                                       loginConfFile,
                                                       SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"),
                                                       4);
        }
        catch (Exception e) {
          Log.error(getClass(), e.getMessage(), e);
        }
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
    }
    try {
      List<Map<String,String>> keberosFilesList = new ArrayList<Map<String,String>>();
      try {
        Map<String,String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), request, response, serverIP);
        keberosFilesList.add(fileStatsMap);
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
      try {
        Map<String,String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), request, response, serverIP);
        keberosFilesList.add(fileStatsMap);
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
      request.setAttribute("KERBEROSFILESLIST", keberosFilesList);
    }
    catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }
    model = fillinServerIdentificationForDisplay(serverIP, model);
    if (user.hasRight("ADMIN_RIGHTS") ||
        user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
      model.put("KERBEROS", true);
    }
    else {
      model.put("KERBEROS", false);
    }

    return new ModelAndView(kerberosView, model);
  }

  public Map<String, String> getKerberosFile(String inFileName, HttpServletRequest request,
                                HttpServletResponse response, String serverIp) throws
      CommandExecutionException {
    StringBuffer errors = new StringBuffer();
    Map<String,String> fileStatsMap = null;
    try {
      StringBuffer buf = new StringBuffer();
      String MODE = "text";
      String file = "";
      String charsetName = "UTF-8";
      boolean tooLrg = false;

      try {
        String serverIP = sessionMgr.getServerIp(request);
        Member member = SystemManager.getMemberByIp(serverIP);
        fileStatsMap = ((IFile) SystemManager.getFileEJB(member).get()).
                             getFileWithStats(inFileName, 4, -1, charsetName);
        if(isBinaryFile(fileStatsMap, inFileName, request)) {
          String binaryExceptionMsg = LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale());
          fileStatsMap.put("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
          throw new Exception(binaryExceptionMsg);
        }
        if (fileStatsMap != null) {
          file = (String) fileStatsMap.get("FILE");
        }
        boolean isXMLFile = false;
        try {
          isXMLFile = file != null && file.trim().
              startsWith("<") &&
              DOM.parseXML(file) != null;
        }
        catch (Exception ex) {
          isXMLFile = false;
        }
        if (file != null) {
          buf = new StringBuffer(file);
          int maxPostSize = Integer.parseInt(SystemManager.getSystem(serverIp).getBridgeGatePropertyValue("MaxPostSize"));
          if (maxPostSize > -1 &&
              maxPostSize < buf.length()) {
            errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale())).append(" ");
            errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale())).append("<BR>");
            buf = new StringBuffer(errors);
            tooLrg = true;
          } else {
            if (isXMLFile) {
              file = TextUtil.formatStringAsXML(file);
              buf = new StringBuffer(file);
            }
            tooLrg = false;
          }
        }
      } catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }

      fileStatsMap.put("FILE_NAME", inFileName != null ? inFileName : "");
      if (!tooLrg) {
        fileStatsMap.put("KERBEROSFILE", (buf != null && buf.length() > 0) ? buf.toString() : "");
      }
      fileStatsMap.put("MODE", (MODE != null ? MODE : "text"));
    } catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }
    return fileStatsMap;
  }

  public ModelAndView editAccountKey(HttpServletRequest request,
                                 HttpServletResponse response) throws
      CommandExecutionException {
    Map model = new HashMap();
    try {
        String accountKey = (String) request.getAttribute("ACCOUNTKEY");
        request.setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        model.put("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        request.getSession().setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        String accountName = (String) request.getAttribute("ACCOUNT_NAME");
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        request.getSession().setAttribute("ACCOUNT_NAME", accountName);
        String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
        request.setAttribute("ACCOUNTVALUE", accountValue);
        model.put("ACCOUNTVALUE", accountValue);
        request.getSession().setAttribute("ACCOUNTVALUE", accountValue);
        String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
        request.setAttribute("ACCOUNTFIELDID", accountFldId);
        model.put("ACCOUNTFIELDID", accountFldId);
        request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);
        String mode = "EDIT";
        request.setAttribute("MODE", mode);
        model.put("MODE", mode);
        request.getSession().setAttribute("MODE", mode);
      }
      catch (Exception e) {
        Log.debug(getClass(), " editAccountKey Command Error", e);
        e.printStackTrace();
      }
    return new ModelAndView(getEditAccountKeyView(), model);
  }

  public ModelAndView savePdc(HttpServletRequest request,
                              HttpServletResponse response) throws
      CommandExecutionException {
      try {
        String actionSet = getInArg(request, "actionSet");
        if ("TEST-PDC".equalsIgnoreCase(actionSet)) {
          return testPdc(request, response);
        } else {
            try {
              saveDataConnection(request, response);
            }
            catch (Exception ex) {
                if (Log.isDebug(getClass())) {
                    Log.debug(getClass(), " savePdc() error: ", ex);
                }
            }
        }
      } catch (Exception e) {
        Log.debug(getClass(), " listWfs Command Error", e);
        e.printStackTrace();
      }
      return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/pdcadmin", false));
  }

  public ModelAndView testPdc(HttpServletRequest request,
                              HttpServletResponse response) throws
      CommandExecutionException, JsonGenerationException, JsonMappingException,
      IOException {
    User _user = (User)sessionMgr.getUser(request);
    String testResults = "";
    try {
      HashMap<String,Object> adapterAttributeMap = Maps.newHashMap();
      HashMap<String,String> props = null;
      PDCWrapper pdcw = null;
        List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>)request.getSession().getAttribute("PDCLIST");
        String accountName = request.getParameter("accountName");
        String pdcDirection = request.getParameter("pdcDirection");
        String connName = request.getParameter("connName");
        if((pdcList != null) && (!pdcList.isEmpty())) {
          pdcw = (PDCWrapper)pdcList.get(0);
          if((pdcw != null) && (accountName != null) && (accountName.equals(pdcw.getAccountName()))
             && (pdcDirection != null) && (pdcDirection.equals(pdcw.getDirection()))
             && (connName != null) && (connName.equals(pdcw.getConnName()))) {
          }
          else {
            // The cached wrapper does not match the request, so load the data connection again
            List pds = null;
            String accountId = null;
            try {
              final AdminPersister ap = AdminPersister.getInstance();
              accountId = ap.getAccountIdForAccountName(accountName);
            }
            catch (Exception ex) {
              Log.debug(getClass(), " error getting AccountId For AccountName ", ex);
            }
            String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection, "\u001f",
                           "\u001e", "\u001d");
            if ((pdc != null) && (!pdc.isEmpty())) {
              try {
                pds = parseDataConnections(accountName, pdc);
              }
              catch (Exception ex) {
                Log.debug(getClass(), " error parsing DataConnections ", ex);
              }
              if ((pds != null) && (pds.size() == 1)) {
                final DataConnection dc = (DataConnection) pds.get(0);
                pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
                if(pdcw != null) {
                  User _sessionUser = (User)sessionMgr.getUser(request);
                  pdcw.setActiveUser(_sessionUser);
                  pdcList.add(pdcw);
                }
              }
            }
          }
          props = (HashMap<String,String>)pdcw.getDataConnection().getProps().clone();
          if(props == null) {
            props = new HashMap<String,String>();
          }
        }
      final List<String> pdcAdapterKeyList = (List<String>)pdcw.getPDCAdapterKeyList();
      try {
        props.keySet().removeIf(key -> (pdcAdapterKeyList != null) && (!pdcAdapterKeyList.contains(key)));
      }
      catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
      try {
        for (final String pdcKey : pdcAdapterKeyList) {
          final String formValue = request.getParameter("arg_" + pdcKey);
          pdcw.setPDCProperty(props, pdcKey, formValue, request);
        }
      } catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
      try {
        IAdapter iAdapter = pdcw.getAdapter();
        if("DATABASE".equals(iAdapter.getAdapterType()) || "FTP".equals(iAdapter.getAdapterType())) {
          User user = (User)sessionMgr.getUser(request);
          user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());
          try {
            for (final String pdcKey : pdcAdapterKeyList) {
                final String formValue = request.getParameter("arg_" + pdcKey);
                pdcw.setPDCProperty(props, pdcKey, formValue, request);
            }
          props = (HashMap<String,String>)pdcw.getDataConnection().getProps().clone();
          for(final String pdcKey: props.keySet()) {
            adapterAttributeMap.put(pdcKey, props.get(pdcKey));
          }
          } catch (Exception ex) {
                Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
          }
          if("DATABASE".equals(iAdapter.getAdapterType())) {
            ((DBAdapter)iAdapter).setAdapterAttributeMap(adapterAttributeMap);
            testResults = ((DBAdapter)iAdapter).testConnection();
          }
          else if("FTP".equals(iAdapter.getAdapterType())) {
            ((FTPAdapter)iAdapter).setAdapterAttributeMap(adapterAttributeMap);
            testResults = ((FTPAdapter)iAdapter).testConnection();
          }
        }
        else {
          testResults = "This Adapter does not support Testing Connection.";
        }
      }
      catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
    } catch (final Exception ex) {
          Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
    }
    Map resultModel = new HashMap();
    resultModel.put("TEST_PDC_RESULT", testResults);
    response.setContentType("application/json");
    request.getSession().setAttribute("ajaxMode", "true");
    new ObjectMapper().writeValue(response.getWriter(), resultModel);
    return null;
  }

}
