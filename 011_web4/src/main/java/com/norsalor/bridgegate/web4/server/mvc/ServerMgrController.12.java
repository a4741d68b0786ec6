package com.norsalor.bridgegate.web4.server.mvc;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {
    private SessionManager sessionMgr;
    private IGroupService groupService;
    private Msger msger;

    private String tpView;

    public ModelAndView tpSubmit(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException {
        Map model = new HashMap();

        User _sessionUser = (User) sessionMgr.getUser(request);
        model.put("_sessionUser", _sessionUser);

        request.setAttribute("_sessionUser", _sessionUser);
        String accountName = "";
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
            account = _accounts.get(0);
        } else {
            accountName = "ALL";
            account = new Account();
        }

        String actionMode = ServletRequestUtils.getStringParameter(request, "mode", null);

        String ajaxmode = ServletRequestUtils.getStringParameter(request, "ajaxmode", null);

        String importpartnermode = ServletRequestUtils.getStringParameter(request, "importpartnermode", null);
        if (importpartnermode == null && (request.getAttribute("importpartnermode") != null)) {
            importpartnermode = String.valueOf(request.getAttribute("importpartnermode"));
        } else {
            if (ServletFileUpload.isMultipartContent(request)) {
                importpartnermode = "importpartnermode";
            }
        }

        try {
            String tpSearch = ServletRequestUtils.getStringParameter(request, "search", null);
            if (tpSearch == null && (request.getAttribute("search") != null)) {
                tpSearch = (String) request.getAttribute("search");
            }

            if (tpSearch != null && !tpSearch.isEmpty()) {
                HttpSession sess = request.getSession(true);
                if (sess != null) {
                    sess.setAttribute("TPSEARCH", tpSearch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String tpSearchBtn = ServletRequestUtils.getStringParameter(request, "find", null);
            if (tpSearchBtn == null && (request.getAttribute("find") != null)) {
                tpSearchBtn = (String) request.getAttribute("find");
            }

            if (tpSearchBtn != null && !tpSearchBtn.isEmpty()) {
                HttpSession sess = request.getSession(true);
                if (sess != null) {
                    sess.setAttribute("TPSEARCHBTN", tpSearchBtn);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if ("ajaxSetSelectedtab".equalsIgnoreCase(ajaxmode)) {
                try {
                    String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);

                    if (selectedtab != null && !selectedtab.isEmpty()) {
                        HttpSession sess = request.getSession(true);
                        if (sess != null) {
                            sess.setAttribute("selectedtab", selectedtab);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    Response result = null;
                    result = new Response(200, model);

                    response.setContentType("application/json");
                    response.setStatus(result.getResultCode());
                    new ObjectMapper().writeValue(response.getWriter(), result.getModel());
                    return null;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    return null;
                }
            } else if ("ajaxExportTP".equalsIgnoreCase(ajaxmode)) {
                try {
                    Map jsonModel = new HashMap();

                    StringBuilder sb = new StringBuilder();

                    try {
                        List<TradingPartnerInfo> accountTPIList = Lists.newArrayList();

                        String filename = account.getAccountName() + "_tp_download.csv";
                        account = TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);
                        if (account != null) {
                            accountTPIList = account.getTradingPartnerInfoList();
                            jsonModel.put("FILENAME", filename);

                            if (accountTPIList != null && !accountTPIList.isEmpty()) {
                                TradingPartnerInfo tpiOrig, tpi;
                                String fieldKey;
                                String fieldValue;
                                sb.append("account,trading_partner,field_key,field_value");

                                for (int idx = 0; idx < accountTPIList.size(); idx++) {
                                    try {
                                        tpiOrig = accountTPIList.get(idx);
                                        if (tpiOrig != null) {
                                            List<TradingPartnerInfo> tps = tpiOrig.getTradingPartnerInfoList();
                                            // info: sort the tps
                                            Collections.sort(tps, new BeanComparator("fieldKey"));

                                            for (int i = 0; i < tps.size(); i++) {
                                                try {
                                                    tpi = tps.get(i);
                                                    if (tpi != null) {
                                                        fieldKey = tpi.getFieldKey();
                                                        fieldValue = tpi.getFieldValue();
                                                        if (fieldKey != null) {
                                                            sb.append("\n");
                                                            sb.append(
                                                                    account.getAccountName() + "," +
                                                                            tpi.getTradingPartnerId() + "," +
                                                                            fieldKey + "," +
                                                                            (fieldValue != null ? fieldValue : "")
                                                            );
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                sb.append("\n");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        jsonModel.put("DOWNLOADCSV", sb.toString());
                    }

                    Response result = null;
                    result = new Response(200, jsonModel);

                    response.setContentType("application/json");
                    response.setStatus(result.getResultCode());
                    new ObjectMapper().writeValue(response.getWriter(), result.getModel());
                    return null;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    return null;
                }
            } else if ("importpartnermode".equalsIgnoreCase(importpartnermode)) {
                Map<TradingPartnerInfo, String> skippedRows = Maps.newLinkedHashMap();

                String fileUploadTmpDir = "";
                try {
                    fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
                } catch (Throwable e1) {
                }
                File tmpDir = new File(fileUploadTmpDir);
                String uploadFileName = "";
                Map<String, Account> accntMap = Maps.newHashMap();

                final UploadListener listener = new UploadListener(request, 0L);

                if (ServletFileUpload.isMultipartContent(request)) {
                    String accntName = null;
                    String accntId = null;
                    DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);

                    // Set factory constraints
                    factory.setRepository(tmpDir);

                    // Create a new file upload handler
                    ServletFileUpload upload = new ServletFileUpload(factory);

                    try {
                        ByteArrayOutputStream baos = null;
                        // Parse the request
                        List items = upload.parseRequest(request);
                        Iterator iter = items.iterator();
                        FileItem item = null;

                        while (iter.hasNext()) {
                            try {
                                item = (FileItem) iter.next();
                                if (item.isFormField()) {
                                } else {
                                    baos = new ByteArrayOutputStream();
                                    item.getInputStream().transferTo(baos);
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        List<String> addedTPNames = Lists.newArrayList();

                        List<TradingPartnerInfo> tpInfoList = Lists.newLinkedList();
                        if (baos != null) {
                            String data = baos.toString();
                            List<String> uploadList = Arrays.asList(data.split("\\r?\\n"));
                            if (uploadList != null && !uploadList.isEmpty() &&
                                    uploadList.get(0).startsWith("account,trading_partner,field_key,field_value")) {
                                for (String s : uploadList) {
                                    try {
                                        if (s != null && !s.isEmpty() &&
                                                !s.startsWith("account,trading_partner,field_key,field_value")) {
                                            String[] tpInfo = null;
                                            if (s.endsWith("\r")) {
                                                s = s.substring(0, s.length() - "\r".length());
                                            }
                                            if (s.endsWith("\n")) {
                                                s = s.substring(0, s.length() - "\n".length());
                                            }

                                            // parse record here
                                            try {
                                                com.norsalor.bridgegate.Record r = null;
                                                List<TemplateItem> l = Lists.newArrayList();
                                                r = new com.norsalor.bridgegate.Record();
                                                String[] flds = {"account", "trading_partner", "field_key", "field_value"};
                                                for (String nm : flds) {
                                                    Field f = new Field();
                                                    f.setName("account");
                                                    ((List) l).add(f);
                                                }
                                                r.setFieldList(l);

                                                parseRecord(r, s);

                                                List<String> fieldList = (List) r.getFieldList().stream().filter(obj -> (Object) obj instanceof Field).map(obj -> (Field) (Object) obj).map(Field::getValue).collect(Collectors.toList());
                                                tpInfo = fieldList.toArray(new String[]{});
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            TradingPartnerInfo newTpInfo = new TradingPartnerInfo();

                                            if (tpInfo != null && tpInfo.length > 0) {
                                                accntName = tpInfo[0];
                                                accntId = "" + AdminPersister.getAccountIdByName(accntName);

                                                newTpInfo.setAccountName(accntName);
                                                newTpInfo.setAccountId(accntId);

                                                if (!accntMap.containsKey(accntName)) {
                                                    Account tpAccount = AdminPersister.getInstance().getAccountByName(accntName);
                                                    if (!"0".equalsIgnoreCase(newTpInfo.getAccountId()) &&
                                                            (newTpInfo.getAccountName() == null ||
                                                                    newTpInfo.getAccountName().isEmpty() ||
                                                                    accntMap.containsKey(newTpInfo.getAccountName()))) {
                                                        tpAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(tpAccount);
                                                    }

                                                    accntMap.putIfAbsent(accntName, tpAccount);
                                                }
                                            }

                                            if (tpInfo != null && tpInfo.length > 1) {
                                                newTpInfo.setTradingPartnerId(tpInfo[1]);
                                            }
                                            if (tpInfo != null && tpInfo.length > 2) {
                                                newTpInfo.setFieldKey(tpInfo[2]);
                                            }
                                            if (tpInfo != null && tpInfo.length > 3) {
                                                newTpInfo.setFieldValue(tpInfo[3]);
                                            }

                                            tpInfoList.add(newTpInfo);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                if (tpInfoList != null && !tpInfoList.isEmpty()) {
                                    TradingPartnerInfo accntInnerTPI = null;
                                    boolean success = false;
                                    ArrayList<String> variables = null;
                                    Tuple2<Boolean, String> isValidTPI = null;
                                    try {
                                        for (TradingPartnerInfo tpi : tpInfoList) {
                                            if (!"0".equalsIgnoreCase(tpi.getAccountId()) &&
                                                    (tpi.getAccountName() == null ||
                                                            tpi.getAccountName().isEmpty() ||
                                                            accntMap.containsKey(tpi.getAccountName()))) {
                                                Account dbAccount = accntMap.get(tpi.getAccountName());
                                                if (dbAccount != null) {
                                                    isValidTPI = isValidTPI(tpi);
                                                    if (isValidTPI == null || !(Boolean) isValidTPI.getFirst()) {
                                                        if (tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty() &&
                                                                dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId()) == null) {
                                                            try {
                                                                success = TradingPartnerPersister.getInstance().createNewTradingPartner(tpi.getTradingPartnerId(), tpi.getAccountName(), _sessionUser.getUserName());
                                                                if (success) {
                                                                    addedTPNames.add(tpi.getTradingPartnerId());
                                                                    try {
                                                                        Account tpAccount = AdminPersister.getInstance().getAccountByName(tpi.getAccountName());
                                                                        tpAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(tpAccount);
                                                                        accntMap.replace(tpi.getAccountName(), tpAccount);
                                                                        dbAccount = accntMap.get(tpi.getAccountName());
                                                                    } catch (Exception ex) {
                                                                        Log.debug(this.getClass(), "Error: " + ex.getMessage(), ex);
                                                                    }

                                                                    // modify for eventlogger
                                                                    variables = new ArrayList<>();
                                                                    variables.add(tpi.getTradingPartnerId());

                                                                    groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                                                                    // add keys
                                                                    try {
                                                                        dbAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(dbAccount);
                                                                        if (dbAccount != null) {
                                                                            accntInnerTPI = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                                                                            if (accntInnerTPI != null && accntInnerTPI.getTradingPartnerInfoMap().containsKey(tpi.getFieldKey())) {
                                                                                success = TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey(tpi.getFieldKey(), tpi.getFieldValue(), tpi.getTradingPartnerId(), tpi.getAccountName());
                                                                                if (success) {
                                                                                    // modify for eventlogger
                                                                                    variables = new ArrayList<>();
                                                                                    variables.add(tpi.getFieldKey());
                                                                                    variables.add("VALUE");
                                                                                    variables.add(accntInnerTPI.getFieldValue());
                                                                                    variables.add(tpi.getFieldValue());
                                                                                    variables.add(tpi.getAccountName());
                                                                                    variables.add(tpi.getTradingPartnerId());

                                                                                    groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                                                                                }
                                                                            } else {
                                                                                skippedRows.put(tpi, "TP Key not found on server");
                                                                            }
                                                                        }
                                                                    } catch (Throwable th) {
                                                                        Log.debug(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                                                                    }
                                                                }
                                                            } catch (Throwable th) {
                                                                Log.debug(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                                                            }
                                                        } else {
                                                            if (dbAccount != null) {
                                                                accntInnerTPI = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                                                                if (accntInnerTPI != null && accntInnerTPI.getTradingPartnerInfoMap().containsKey(tpi.getFieldKey())) {
                                                                    if (isValueChanged((TradingPartnerInfo) accntInnerTPI.getTradingPartnerInfoMap().get(tpi.getFieldKey()), tpi)) {
                                                                        success = TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey(tpi.getFieldKey(), tpi.getFieldValue(), tpi.getTradingPartnerId(), tpi.getAccountName());
                                                                        if (success) {
                                                                            // modify for eventlogger
                                                                            variables = new ArrayList<>();
                                                                            variables.add(tpi.getFieldKey());
                                                                            variables.add("VALUE");
                                                                            variables.add(accntInnerTPI.getFieldValue());
                                                                            variables.add(tpi.getFieldValue());
                                                                            variables.add(tpi.getAccountName());
                                                                            variables.add(tpi.getTradingPartnerId());

                                                                            groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                                                                        }
                                                                    } else {
                                                                        // an unchanged TP_NAME of a newly added TP is not reported
                                                                        if (!addedTPNames.contains(tpi.getTradingPartnerId()) ||
                                                                                !"TP_NAME".equalsIgnoreCase(tpi.getFieldKey())) {
                                                                            skippedRows.put(tpi, "Value unchanged");
                                                                        }
                                                                    }
                                                                } else {
                                                                    skippedRows.put(tpi, "TP Key not found on server");
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (isValidTPI.getSecond() != null && !isValidTPI.getSecond().isEmpty()) {
                                                            skippedRows.put(tpi, "Required field(s) missing: " + isValidTPI.getSecond());
                                                        } else {
                                                            skippedRows.put(tpi, "Missing required field(s)");
                                                        }
                                                    }
                                                } else {
                                                    skippedRows.put(tpi, "Account not found on server");
                                                }
                                            } else {
                                                if (tpi.getAccountName() != null && !tpi.getAccountName().isEmpty()) {
                                                    skippedRows.put(tpi, "Account not found on server");
                                                } else {
                                                    isValidTPI = isValidTPI(tpi);
                                                    if (isValidTPI != null && !(Boolean) isValidTPI.getFirst()) {
                                                        if (isValidTPI.getSecond() != null && !isValidTPI.getSecond().isEmpty()) {
                                                            skippedRows.put(tpi, "Required field(s) missing: " + isValidTPI.getSecond());
                                                        } else {
                                                            skippedRows.put(tpi, "Missing required field(s)");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // output skipped rows:
                                        String error = null;
                                        String errMsg = null;
                                        try {
                                            if (skippedRows != null && !skippedRows.isEmpty()) {
                                                for (TradingPartnerInfo tpiKey : skippedRows.keySet()) {
                                                    try {
                                                        error = skippedRows.get(tpiKey);
                                                        errMsg = "Row: " + tpiKey.getAccountName() + "," + tpiKey.getTradingPartnerId() + "," + tpiKey.getFieldKey() + "," + tpiKey.getFieldValue();
                                                        if ("Account not found on server".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("Missing required field(s)".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if (error != null && error.startsWith("Required field(s) missing")) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("TP Key not found on server".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("Value unchanged".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        }
                                                        msger.ERR(TextUtil.formatStrForTD(errMsg, 750), null);
                                                    } catch (Exception ex2) {
                                                        ex2.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception ex3) {
                                            ex3.printStackTrace();
                                        }

                                        // write skipped rows to the log
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            skippedRows.entrySet().forEach(entry -> {
                                                sb.append(entry.getKey() + entry.getValue());
                                            });

                                            if (sb != null && !sb.isEmpty()) {
                                                Log.debug(ServerMgrController.class, "TP Upload errors\n" + sb.toString());
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                msger.ERR(TextUtil.formatStrForTD("Upload rejected: The Upload file must have the following header: account,trading_partner,field_key,field_value", 750), null);
                            }
                        }
                    } catch (FileUploadException fe) {
                        Log.error(this.getClass(), fe);
                    } catch (Exception e1) {
                        Log.error(this.getClass(), e1);
                    } catch (Throwable e1) {
                    } finally {
                        model.put("selectedtab", "TP");
                        model.put("actionMode", "IMPORTTP");
                        return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
                    }
                }

                model.put("selectedtab", "TP");
                model.put("actionMode", "IMPORTTP");
                return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (StringUtils.isBlank(actionMode)) {
            return new ModelAndView(tpView, model);
        } else if (actionMode.equalsIgnoreCase("getFieldsAndValuesForTp")) {
            String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            if (StringUtils.isNotBlank(selTp)) {
                model.put("selecteditem", selTp);
            }
            // defaulting selected tab
            model.put("selectedtab", "TPValues");
            model.put("actionMode", "getFieldsAndValuesForTp");
            return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
        }
        createOrEditTP(request, account, actionMode, model);
        createOrEditTPKey(request, account, actionMode);
        editTPKeyAndValue(request, account, actionMode);

        String existingTpKey = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        if (StringUtils.isNotBlank(existingTpKey)) {
            model.put("selectedOption", existingTpKey);
            model.put("selecteditem", existingTpKey);
        } else {
            String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            if (StringUtils.isNotBlank(selTp)) {
                model.put("selecteditem", selTp);
            }

            String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
            if (actionMode.equalsIgnoreCase("createnewtp")) {
                model.put("selecteditem", selTradingPrtnr);
            }
        }
        model.put("selectedtab", tabNamesMap.get(actionMode.toUpperCase()));

        return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
    }
}
