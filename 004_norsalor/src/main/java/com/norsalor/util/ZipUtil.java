package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.compressor.ZipCompressor;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Util class for working with ZipFile.
 */
public class ZipUtil
{
    /**
     * This is set only when doesFileExistInZip finds a match and is never cleared. After a failed
     * search on the same instance it still holds the path from the previous successful search, or
     * null.
     */
    private String zEntryFilePath;
     /**
     * Extracts all entries of the zip file.
     * @param fileName the file name of the zip file
     * @param location  the optional location to extract the entries to.
     * @return the name of the last extracted entry.
     * @throws IOException
     */
    public String deflateZipFile(String fileName, String location) throws IOException
    {
        String retVal = "";
        ZipFile zip = new ZipFile(fileName);
        Enumeration<? extends ZipEntry> list = zip.entries();
        while ( list.hasMoreElements() )
        {
            ZipEntry entry = list.nextElement();
            // The result is the name of the last entry in enumeration order, whether or not its
            // extraction succeeded. For an empty archive it stays "".
            retVal = entry.getName();
            Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_PROCESSING_") + entry.getName());//"Processing: "
            performExtraction(zip, entry.getName(), location);
        }
        zip.close();
        return retVal;
   }
    
    /**
     * 
     * @param zip
     * @param entryName
     */
    private void performExtraction(ZipFile zip, String entryName)
   {
       performExtraction(zip, entryName, null);
   }
       
   /**
    * 
    * @param zip
    * @param entryName
    * @param location
    */
   public void performExtraction(ZipFile zip, String entryName, String location)
   {
       try
       {
           ZipEntry entry = zip.getEntry(entryName);
           Log.debug(getClass(), entryName + LocalizedText.getLocalizedString("_FRG_OPENED_") + entry); //" opened "
           if (entry != null)
           {
               InputStream entryStream = zip.getInputStream(entry);
               Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_") + entry);//"After getEntry(), entry="
               try 
               {
                   // Declared before the open so that the finally below only ever sees a stream
                   // that was opened; a failed open skips it.
                   FileOutputStream file = null;
                   File baseDir;
                   File target;
                   // A null or empty location means the entries are extracted relative to the
                   // working directory, and the containment check is then made against ".".
                   if (location != null && location.length() > 0)
                   {
                       baseDir = new File(location);
                       target = new File(location + "/" + entry.getName());
                   }
                   else
                   {
                       baseDir = new File(".");
                       target = new File(entry.getName());
                   }
                   // The check runs before the FileOutputStream is opened, so an entry that
                   // resolves outside the base directory never creates or truncates a file there.
                   if (!isWithinDirectory(baseDir, target))
                   {
                       throw new IOException("Entry is outside the target directory: " + entry.getName());
                   }
                   // Parent directories are not created here, so an entry in a subdirectory only
                   // extracts if that directory already exists. Otherwise the open fails, and the
                   // catch below logs it and moves on.
                   file = new FileOutputStream(target);
                   try 
                   {                
                       byte[] buffer = new byte[1024];
                       int bytesRead;

                       while ((bytesRead = entryStream.read(buffer)) != -1) 
                       {
                           file.write(buffer, 0, bytesRead);
                       }
                       Log.debug(getClass(), entry.getName() + LocalizedText.getLocalizedString("_FRG_EXTRACTED"));//" extracted."
                   } 
                   finally 
                   {
                       file.close();
                   }
               } 
               finally 
               {
                   // This closes the entry stream even when the output file cannot be created or
                   // the containment check throws.
                   entryStream.close();
               }
           }
           else
           {
               Log.debug(getClass(), entryName + LocalizedText.getLocalizedString("_FRG_NOT_FOUND")); //"not found."
           }
       }
       catch (Exception e)
       {
           Log.debug(getClass(), LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
       }
   }    

   /**
    * Canonical paths resolve "..", "." and symbolic links, so an entry named "../../etc/x" is
    * judged by where it would really be written and not by how its name looks.
    */
   private static boolean isWithinDirectory(File dir, File target) throws IOException
   {
       String dirPath = dir.getCanonicalPath();
       String targetPath = target.getCanonicalPath();
       // The trailing separator is added so that a sibling directory sharing the prefix is not
       // accepted. Without it, "/data/out" would match "/data/outside/x"; with it, only paths
       // under "/data/out/" match.
       if (!dirPath.endsWith(File.separator))
       {
           dirPath = dirPath + File.separator;
       }
       return targetPath.startsWith(dirPath);
   }
        
    /**
     * 
     * @param pathToZipFile
     * @return
     * @throws IOException
     */
    public static List<String> getFilesInZip(String pathToZipFile) throws IOException
    {
        ZipFile zf = null;
        List<String> list = new ArrayList<>();
        try
        {
            zf = new ZipFile(pathToZipFile);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry zipEntry = entries.nextElement();
                String zipEntryFilePath = zipEntry.getName();
                // Entries containing '$' are skipped, which leaves out nested and anonymous
                // classes and keeps only top-level class names.
                if (zipEntryFilePath.endsWith(".class") && zipEntryFilePath.indexOf("$")==-1)
                {
                    zipEntryFilePath = zipEntryFilePath.replaceAll("/", "."); 
                    // Six is the length of ".class". For example, "com/norsalor/util/ZipUtil.class"
                    // becomes "com.norsalor.util.ZipUtil".
                    list.add(zipEntryFilePath.substring(0, zipEntryFilePath.length() - 6));
                }
            }
        } 
        catch (IOException ioe)
        {
            // An unreadable archive yields an empty or partial list instead of an exception, even
            // though the method declares IOException.
            ioe.printStackTrace();
            Log.error(ZipUtil.class, " getFilesInZip() pathToZipFile=" + pathToZipFile + " error:" + ioe.getMessage());
        }
        finally
        {
            try
            {
                if (zf!=null)
                {
                    zf.close();
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return list;
    }

    /**
     * This method looks for a file in a zip file.  It turns out we 
     * have to use entries.nextElement().getName to find the file instead
     * of getEntry(fileToSearchFor) because there are paths inside the zip file.
     * 
     * We allow two modes of operation.
     * 1.
     * For mode 1 (useMakePathConsistant=false), the compares are done without the normalizing paths.
     * 
     * 2.
     * For mode 2 (useMakePathConsistant=true), the entry names are normalized with FileUtil.makePathConsistant
     * before the compare.
     * 
     * @param pathToZipFile
     * @param fileToSearchFor
     * @return
     * @throws IOException
     */
    public boolean doesFileExistInZip(String pathToZipFile, String fileToSearchFor) throws IOException
    {
        return doesFileExistInZip(pathToZipFile, fileToSearchFor, false);
    }
    
    /**
     * 
     * @param pathToZipFile
     * @param fileToSearchFor
     * @param useMakePathConsistant
     * @return
     * @throws IOException
     */
    public  boolean doesFileExistInZip(String pathToZipFile, String fileToSearchFor, boolean useMakePathConsistant) throws IOException
    {
        boolean doesFileExist = false;
        char charToLookFor = '/';
    
        // Opening the archive is outside any try, so an unreadable file propagates as IOException.
        // If a later step throws, the ZipFile is left open.
        ZipFile zf = new ZipFile(pathToZipFile);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements())
        {
            String zipEntryFilePath = entries.nextElement().getName();
            String zipEntryFileName = getFileNameFromEntry(zipEntryFilePath);
            // This removes the slash that getFileNameFromEntry leaves in front, so "a/b/c.txt" is
            // compared as "c.txt". The search therefore matches on the bare file name only, and
            // the first entry with that name wins whichever directory it is in.
            if (zipEntryFileName.charAt(0) == charToLookFor)
            {
                zipEntryFileName = zipEntryFileName.substring(1, zipEntryFileName.length());
            }
            if (useMakePathConsistant)
            {
                zipEntryFileName = FileUtil.makePathConsistant(zipEntryFileName);
            }
            if (fileToSearchFor.equals(zipEntryFileName))
            {
                doesFileExist = true;
                // The full entry path is stored, with its directories, not the stripped file name
                // that was compared.
                setZipEntryPath(zipEntryFilePath); // This stores the path in the class so we can get to it later
                // The archive is closed before the early return. A match returns at once, so only
                // the first entry with that bare name is recorded.
                zf.close();
               //Break from the loop.
                return doesFileExist;
            }
        }
        zf.close();
        return doesFileExist;
    }

    
    /**
     * 
     * @param zipEntry
     */
    private void setZipEntryPath(String zipEntry)
    {
        zEntryFilePath = zipEntry;
    }
    
    /**
     * 
     * @return
     */
    public String getZipEntryPath()
    {
        return zEntryFilePath;
    }
    
    /**
     * This call returns just the file name of the full path of the file, starting at the last slash.
     * @param zipEntryFilePath
     * @return
     */
    public String getFileNameFromEntry(String zipEntryFilePath)
    {
        char charToLookFor = '/';
        int length = zipEntryFilePath.length();
        for (int i = length - 1; i >= 0; i--)
        {
            if (zipEntryFilePath.charAt(i) == charToLookFor)
            {
                // The substring starts at the slash itself, so the slash is kept. For example,
                // "a/b/c.txt" gives "/c.txt". A name with no slash is returned unchanged, and a
                // directory entry "a/b/" gives "/".
                zipEntryFilePath = zipEntryFilePath.substring(i, length);
                break;
            }
        }
        return zipEntryFilePath;
    }

    /**
     * 
     * @param zipName
     * @param files
     * @throws IOException
     */
    public DataStream createZipFile(String zipName, HashMap<?, ?> files)throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipName)))
        {
            Log.debug(getClass(), zipName + LocalizedText.getLocalizedString("_FRG_CREATED_"));//" created ."
            byte[] buffer = new byte[1024];
            // Each key is the path of a file on disk and its value is the entry name it gets
            // inside the archive. Both are taken with toString(), so a null key or value throws.
            Iterator<?> it = files.keySet().iterator();
            while (it.hasNext())
            {
                Object key = it.next();
                Object value = files.get(key);
                String fileName = key.toString();
                String newFileName = value.toString();
                // Opening the source file before putNextEntry means a missing file throws before
                // an empty entry is written. The exception ends the whole method, and the
                // try-with-resources closes the partly written archive.
                try (FileInputStream file = new FileInputStream(fileName))
                {
                    ZipEntry entry = new ZipEntry(newFileName);
                    zip.putNextEntry(entry);
                    Log.debug(getClass(), entry.getName() + LocalizedText.getLocalizedString("_FRG_ADDED"));//" added."
                    int bytesRead;
                    while ((bytesRead = file.read(buffer)) != -1)
                    {
                        zip.write(buffer, 0, bytesRead);
                    }
                }
            }          
        }
        // This is built after the try block has closed the ZipOutputStream, so the central
        // directory has been written and the file on disk is a complete archive.
        return new DataStream(new File(zipName));
    }
    
    /**
     * 
     * @param fileName
     * @param prefix
     * @param maxLength
     * @param charset
     * @return
     */
    public static Map<String, String> getFileFromZippedHistory(String fileName, int prefix, long maxLength, Charset charset)
    {
        Map<String, String> retMap = null;
        fileName = FileUtil.prefixFile(fileName, prefix);
        fileName = FileUtil.makePathConsistant(fileName);
        BridgeGateController bgc = BridgeGateController.getInstance();
        String historyDir = bgc.getDataHistoryRootDir();
        String[] fileNameSplits = fileName.split("/");
        // The archive date is the second-to-last path segment. For
        // "backup/gateway/custom/20161008/widget/inst/inst1" that segment is "inst", so callers
        // must pass a path whose second-to-last segment is the yyyyMMdd date.
        String archiveDateStr = fileNameSplits[fileNameSplits.length-2]; // pulls the date out of backup/gateway/custom/20161008/widget/inst/inst1
        Date archiveDate = DateUtil.createDate(archiveDateStr, "yyyyMMdd");
        Calendar archiveCal = Calendar.getInstance();
        archiveCal.setTime(archiveDate);
        int period = Integer.parseInt(bgc.getDataRetentionPeriod() + "5");
        archiveCal.add(Calendar.DATE, period);
        // Archives are tried in the order the listing returns them, and the first one in the date
        // window that yields content is the one reported.
        ArrayList<File> allZipsList = FileUtil.getFileListing(new File(historyDir));
        for (File aZipFile : allZipsList)
        {
            try
            {
                // The zip's date is taken as everything after the last underscore in its absolute
                // path, with ".zip" removed. For example, "history_20161010.zip" gives "20161010".
                // Names without that shape fail to parse and are skipped by the catch below.
                String[] zipFileNameSplits = aZipFile.getAbsolutePath().split("_");
                String zipFileDateStr = zipFileNameSplits[zipFileNameSplits.length-1];
                if(zipFileDateStr.endsWith(".zip"))
                {
                    zipFileDateStr = zipFileDateStr.substring(0, zipFileDateStr.indexOf(".zip"));
                }
                Date zipFileDate = DateUtil.createDate(zipFileDateStr, "yyyyMMdd");
                // The window is inclusive at both ends: from the archive date up to the archive
                // date plus period days.
                if(!zipFileDate.before(archiveDate) && !zipFileDate.after(archiveCal.getTime())) 
                {
                    String fileAsString = null;
                    /* this call returns an empty string if the file is not found inside the zip file. If it throws,
                     * the zip file is retried with the data history zip password.*/
                    try
                    {
                        fileAsString = getFileAsStringFromZip(aZipFile.getAbsolutePath(), fileName, true, maxLength, charset);
                    }
                    catch(Throwable th)
                    {
                        // getFileAsStringFromZip failed. We get the password and try the ZipCompressor.
                        String dataHistoryZipPwd = bgc.getDataHistoryZipPwd();
                        if ((dataHistoryZipPwd != null) && (fileName != null && !fileName.isEmpty())) 
                        {
                            ZipCompressor zipCompressor = new ZipCompressor();
                            fileAsString = zipCompressor.getFileAsString(aZipFile.getAbsolutePath(), fileName, dataHistoryZipPwd);
                        }                    
                    }
                    
                    // An empty string is what getFileAsStringFromZip returns when nothing matched,
                    // so it is treated as not found and the search goes on to the next archive.
                    if((fileAsString != null) && !fileAsString.isEmpty()) 
                    {
                        // the Map holds the file and the zip file where the file was retrieved.
                        retMap = new HashMap<String, String>(2);
                        retMap.put("FILE", fileAsString);
                        retMap.put("ZIP_FILE_PATH", aZipFile.getAbsolutePath());
                        break;
                    }
                }
            }
            catch(Throwable th)
            {
                th.printStackTrace();
            }
        }
        return retMap;
    }

    /**
     * If the path is a directory, this will return an empty string.
     * This looks for a file in a zip file.  It turns out we 
     * have to use entries.nextElement().getName to find the file instead
     * of getEntry(fileToSearchFor) because there are paths inside the zip file.
     * 
     * We allow two modes of operation.
     * 1.
     * For mode 1 (useMakePathConsistant=false), the compares are done without the normalizing paths.
     * 
     * 2.
     * For mode 2 (useMakePathConsistant=true), the entry names are normalized with FileUtil.makePathConsistant
     * before the compare.
     * 
     * @param pathToZipFile
     * @param fileToSearchFor
     * @param useMakePathConsistant
     * @param maxLength
     * @param charset
     * @return
     * @throws IOException
     */
    public static String getFileAsStringFromZip(String pathToZipFile, String fileToSearchFor, boolean useMakePathConsistant, long maxLength, Charset charset) throws IOException
    {
        String retVal = "";
        ZipUtil zu = new ZipUtil(); 
        char charToLookFor = '/';
    
        ZipFile zf = new ZipFile(pathToZipFile);
        try
        {
            boolean foundit = false;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                String zipEntryFilePath = entries.nextElement().getName();
                String zipEntryFileName = zu.getFileNameFromEntry(zipEntryFilePath);
                if (zipEntryFileName.charAt(0) == charToLookFor)
                {
                    zipEntryFileName = zipEntryFileName.substring(1, zipEntryFileName.length());
                }
                String compareZipEntryFileName = zipEntryFileName;
                if (useMakePathConsistant)
                {
                    compareZipEntryFileName = FileUtil.makePathConsistant(compareZipEntryFileName);
                }
                // The normalized name is used only for comparing; the unnormalized stripped name
                // is what gets looked up in the archive.
                if (fileToSearchFor.equals(compareZipEntryFileName))
                {
                    InputStream entryInputStream = null;
                    ZipEntry entry = null;
                    try
                    {
                        // The entry is looked up by the stripped file name, not by
                        // zipEntryFilePath. A matching entry inside a directory therefore resolves
                        // only if the archive also has an entry with that bare name; otherwise the
                        // branch below logs "not found" and the scan continues.
                        entry = zf.getEntry(zipEntryFileName);
                        Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_OPENED_") + entry); //" opened "
                        if (entry != null)
                        {
                            entryInputStream = zf.getInputStream(entry);
                            if(entryInputStream != null) 
                            {
                                byte[] bytes = FileUtil.readStreamAsBytes(entryInputStream, maxLength);
                                // A zero-length entry does not count as found. The scan then
                                // continues, and a later entry with the same name can still supply
                                // content.
                                if((bytes != null) && (bytes.length > 0))
                                {
                                    retVal = new String(bytes, charset);
                                    foundit = true;                                    
                                }
                            }
                            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_") + entry);//"After getEntry(), entry="
                        }
                        else
                        {
                            Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_NOT_FOUND")); //"not found."
                        }
                    }
                    catch (Exception e)
                    {
                        Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
                    }
                    finally
                    {
                        if (entryInputStream != null)
                        {
                            entryInputStream.close();
                        }
                    }
                }
                if (foundit)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
        }
        finally
        {
            if (zf!=null)
            {
                zf.close();
            }
        }
        return retVal;
    }

    /**
     * 
     * @param file
     * @return
     */
    public static byte[] getFileAsBytesFromZippedHistory(File file)
    {
        byte[] retVal = null;
        String fileName = file.getAbsolutePath();
        fileName = FileUtil.makePathConsistant(fileName);
        BridgeGateController bgc = BridgeGateController.getInstance();
        String historyDir = bgc.getDataHistoryRootDir();
        String[] fileNameSplits = fileName.split("/");
        String archiveDateStr = fileNameSplits[fileNameSplits.length-2]; // pulls the date out of backup/gateway/custom/20161008/widget/inst/inst1
        Date archiveDate = DateUtil.createDate(archiveDateStr, "yyyyMMdd");
        Calendar archiveCal = Calendar.getInstance();
        archiveCal.setTime(archiveDate);
        int period = Integer.parseInt(bgc.getDataRetentionPeriod() + "5");
        archiveCal.add(Calendar.DATE, period);
        ArrayList<File> allZipsList = FileUtil.getFileListing(new File(historyDir));
        for (File aZipFile : allZipsList)
        {
            try
            {
                String[] zipFileNameSplits = aZipFile.getAbsolutePath().split("_");
                String zipFileDateStr = zipFileNameSplits[zipFileNameSplits.length-1];
                // Unlike the string and streaming variants, this does not strip ".zip" before
                // parsing, so the date text here includes whatever follows the last underscore.
                Date zipFileDate = DateUtil.createDate(zipFileDateStr, "yyyyMMdd");
                if(!zipFileDate.before(archiveDate) && !zipFileDate.after(archiveCal.getTime())) 
                {
                    /* this call returns null if the file is not found inside the zip file. If it throws,
                     * the zip file is retried with the data history zip password.*/
                    try
                    {
                        // The absolute path of the requested file is the search key, but entries
                        // are compared by bare file name after normalizing. A match therefore
                        // depends on makePathConsistant output equalling a bare name.
                        retVal = getFileAsBytesFromZip(aZipFile.getAbsolutePath(), fileName, true);
                    }
                    catch(Throwable th)
                    {
                        // getFileAsBytesFromZip failed. We get the password and try the ZipCompressor.
                        String dataHistoryZipPwd = bgc.getDataHistoryZipPwd();
                        if ((dataHistoryZipPwd != null) && (fileName != null && !fileName.isEmpty())) 
                        {
                            ZipCompressor zipCompressor = new ZipCompressor();
                            retVal = zipCompressor.getFileAsBytes(aZipFile.getAbsolutePath(), fileName, dataHistoryZipPwd);
                        }                    
                    }
                    // Both null and a zero-length array mean not found here, and the loop moves on
                    // to the next archive in the window.
                    if((retVal != null) && (retVal.length > 0)) 
                    {
                        break;
                    }
                }
            }
            catch(Throwable th)
            {
                th.printStackTrace();
            }
        }
        return retVal;
    }
    
    /**
     * This looks for a file in a zip file and returns its bytes, or null if it is not found.
     * It turns out we 
     * have to use entries.nextElement().getName to find the file instead
     * of getEntry(fileToSearchFor) because there are paths inside the zip file.
     * 
     * We allow two modes of operation.
     * 1.
     * For mode 1 (useMakePathConsistant=false), the compares are done without the normalizing paths.
     * 
     * 2.
     * For mode 2 (useMakePathConsistant=true), the entry names are normalized with FileUtil.makePathConsistant
     * before the compare.
     * 
     * @param pathToZipFile
     * @param fileToSearchFor
     * @param useMakePathConsistant
     * @return
     * @throws IOException
     */
    public static byte[] getFileAsBytesFromZip(String pathToZipFile, String fileToSearchFor, boolean useMakePathConsistant) throws IOException
    {
        byte[] retVal = null;
        ZipUtil zu = new ZipUtil(); 
        char charToLookFor = '/';
    
        ZipFile zf = new ZipFile(pathToZipFile);
        try
        {
            boolean foundit = false;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                String zipEntryFilePath = entries.nextElement().getName();
                String zipEntryFileName = zu.getFileNameFromEntry(zipEntryFilePath);
                if (zipEntryFileName.charAt(0) == charToLookFor)
                {
                    zipEntryFileName = zipEntryFileName.substring(1, zipEntryFileName.length());
                }
                String compareZipEntryFileName = zipEntryFileName;
                if (useMakePathConsistant)
                {
                    compareZipEntryFileName = FileUtil.makePathConsistant(compareZipEntryFileName);
                }
                if (fileToSearchFor.equals(compareZipEntryFileName))
                {
                    InputStream entryInputStream = null;
                    ZipEntry entry = null;
                    try
                    {
                        entry = zf.getEntry(zipEntryFileName);
                        Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_OPENED_") + entry); //" opened "
                        if (entry != null)
                        {
                            entryInputStream = zf.getInputStream(entry);
                            if(entryInputStream != null) 
                            {
                                retVal = FileUtil.readStreamAsBytes(entryInputStream, -1L);
                                if((retVal != null) && (retVal.length > 0))
                                {
                                    foundit = true;                                    
                                }
                            }
                            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_") + entry);//"After getEntry(), entry="
                        }
                        else
                        {
                            Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_NOT_FOUND")); //"not found."
                        }
                    }
                    catch (Exception e)
                    {
                        Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
                    }
                    finally
                    {
                        if (entryInputStream != null)
                        {
                            entryInputStream.close();
                        }
                    }
                }
                if (foundit)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
        }
        finally
        {
            if (zf!=null)
            {
                zf.close();
            }
        }
        return retVal;
    }

    /**
     * This compresses the UTF-8 bytes of the string with ZLIB.
     */
    public static byte[] compressZLib(String data)
    {
        byte[] input = null;
        try 
        {
            // A null string passes through as null, and the byte overload then returns null
            // without compressing.
            input = data != null ? data.getBytes("UTF-8") : null; 
        } catch (UnsupportedEncodingException e) 
        {
            Log.error(ZipUtil.class, " compressZLib() Exception getting bytes: ", e);
        }
        return compressZLib(input);
    }
    
    /**
     * This compresses the byte[] with ZLIB.
     */
    public static byte[] compressZLib(byte[] data)
    {
        byte[] output = null;
        if (data != null)
        {
            // Sizes are whole kilobytes by integer division, so anything under 1024 bytes logs as
            // 0 Kb.
            Log.debug(ZipUtil.class, "Original: " + (data != null ? data.length / 1024 + " Kb" : " 0Kb"));

            Deflater deflater = null;
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length))
            {
                deflater = new Deflater();
                deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
                deflater.setInput(data);
                // finish() must be called before the loop; without it, finished() never becomes
                // true and the loop would not end.
                deflater.finish();
                byte[] buffer = new byte[1024];
                while (!deflater.finished()) 
                {
                    // deflate may return 0 while output is still pending, so the loop relies on
                    // finished() rather than on the count to stop.
                    int count = deflater.deflate(buffer); // number of compressed bytes written to buffer
                    outputStream.write(buffer, 0, count);
                }
                output = outputStream.toByteArray();
                Log.debug(ZipUtil.class, "Compressed: " +
                        (output != null ? output.length / 1024 + " Kb" : " 0Kb"));
            }
            catch(Throwable th)
            {
                Log.error(ZipUtil.class, " compressZLib() Throwable compressing data: ", th);
            }
            finally
            {
                if (deflater != null) 
                {
                    // end() releases the native zlib memory, which is not tied to garbage
                    // collection. It runs even when compression throws.
                    deflater.end();
                }
            }
        }
        return output;
    }
    
    /**
     * This compresses the string with ZLIB and prepends quad byte. Format of the compressed
     * packet is: <ul> 4-bytes (little endian) representing length of data uncompressed followed by the
     * Zlib-compressed data </ul>
     */
    public static byte[] compressMySQL(String data)
    {
        byte[] input = null;
        try 
        {
            input = data != null ? data.getBytes("UTF-8") : null; 
        } catch (UnsupportedEncodingException e) 
        {
            Log.error(ZipUtil.class, " compressMySQL() Exception getting bytes: ", e);
        }
        return compressMySQL(input);
    }
    
    /**
     * This compresses the byte[] with ZLIB and prepends quad byte. Format of the compressed
     * packet is: <ul> 4-bytes (little endian) representing length of data uncompressed followed by the
     * Zlib-compressed data </ul>
     */
    public static byte[] compressMySQL(byte[] data)
    {
        byte[] result = null;
        if (data != null)
        {
            // The header is the uncompressed length as four little-endian bytes. For example, 300
            // bytes of input (0x012C) gives 2C 01 00 00 ahead of the zlib data.
            byte[] lengthBeforeCompression = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array();
            try (ByteArrayOutputStream resultStream = new ByteArrayOutputStream(data.length))
            {
                resultStream.write(lengthBeforeCompression);
                // If compressZLib fails it returns null, and write(null) throws. The catch then
                // leaves the result null instead of returning a header with no body.
                resultStream.write(compressZLib(data));
                result = resultStream.toByteArray();                
            }
            catch(Exception e)
            {
                Log.error(ZipUtil.class, " compressMySQL() Exception compressing data: ", e);
            }
        }
        return result;
    }
    
    /**
     * This will return the byte[] for data that was compressed with ZLIB.
     */
    public static byte[] decompressZLib(byte[] data)
    {
        byte[] output = null;
        if (data != null)
        {
            Log.debug(ZipUtil.class, "Original: " + (data != null ? data.length / 1024 + " Kb" : " 0Kb"));
            
            Inflater inflater = null;
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length))
            {
                inflater = new Inflater();
                inflater.setInput(data);
                byte[] buffer = new byte[1024];
                while (!inflater.finished()) 
                {
                    try
                    {
                        int count = inflater.inflate(buffer);
                        outputStream.write(buffer, 0, count);
                        // truncated or empty input can never finish
                        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                        {
                            break;
                        }
                    }
                    catch(DataFormatException dfe)
                    {
                        Log.error(ZipUtil.class, " compressZLib() Error calling inflate(buffer): " + dfe.getMessage() + " origial data=" + data);
                        break;
                    }
                }
                output = outputStream.toByteArray();
                Log.debug(ZipUtil.class, "DeCompressed: " +
                        (output != null ? output.length / 1024 + " Kb" : " 0Kb"));
            }
            catch(Exception e)
            {
                Log.error(ZipUtil.class, " compressZLib() Exception decompressing data: ", e);
            }
            finally
            {
                if (inflater != null)
                {
                    inflater.end();
                }
            }
        }
        return output;
    }
    
    /**
     * This will return the UTF-8 string for data that was compressed with ZLIB.
     */
    public static String decompressZLibAsString(byte[] input)    
    {
        String result = null;
        try
        {
            // Null or empty input gives null, not an empty string.
            result = (input != null) && (input.length > 0) ? new String(ZipUtil.decompressZLib(input), "UTF-8") : null;
        } 
        catch (UnsupportedEncodingException e)
        {
            Log.error(ZipUtil.class, " decompressZLibAsString() Exception getting bytes: ", e);
        }
        return result;
    }
    
    /**
     * 
     * @param input
     * @return
     */
    public static byte[] decompressSQL(byte[] input)
    {
        byte[] data = null;
        try
        {
            // This drops the four-byte length header written by compressMySQL. Input shorter than
            // four bytes, or null, throws here; the catch leaves the data null, and decompressZLib
            // then returns null.
            data = Arrays.copyOfRange(input, 4, input.length); //removes the first four bytes
        }
        catch(Exception e)
        {
            Log.error(ZipUtil.class, " decompressSQL() Exception copying array: ", e);
        }
        return decompressZLib(data);
    }
    
    /**
     * 
     * @param input
     * @return
     */
    public static String decompressSQLAsString(byte[] input)
    {
        String result = null;
        try
        {
            // The header's length value is not checked against the inflated size; the whole
            // remaining stream is inflated.
            result = input != null && input.length > 0 ? new String(ZipUtil.decompressSQL(input), "UTF-8") : null;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.error(ZipUtil.class, " decompressSQLAsString() Exception getting bytes: ", e);
        }
        return result;
    }
    
    /**
     * 
     * @param fileName
     * @param prefix
     * @param response
     * @param downloadName
     * @return
     */
    public static byte[] streamFileAsBytesFromZippedHistory(String fileName, int prefix, HttpServletResponse response, String downloadName)
    {
        byte[] returnVal = null;
        fileName = FileUtil.prefixFile(fileName, prefix);
        fileName = FileUtil.makePathConsistant(fileName);
        BridgeGateController bgc = BridgeGateController.getInstance();
        String historyDir = bgc.getDataHistoryRootDir();
        String[] fileNameSplits = fileName.split("/");
        String archiveDateStr = fileNameSplits[fileNameSplits.length-2]; // pulls the date out of backup/gateway/custom/20161008/widget/inst/inst1
        Date archiveDate = DateUtil.createDate(archiveDateStr, "yyyyMMdd");
        Calendar archiveCal = Calendar.getInstance();
        archiveCal.setTime(archiveDate);
        int period = Integer.parseInt(bgc.getDataRetentionPeriod() + "5");
        archiveCal.add(Calendar.DATE, period);
        ArrayList<File> allZipsList = FileUtil.getFileListing(new File(historyDir));
        for (File aZipFile : allZipsList)
        {
            try
            {
                String[] zipFileNameSplits = aZipFile.getAbsolutePath().split("_");
                String zipFileDateStr = zipFileNameSplits[zipFileNameSplits.length-1];
                if(zipFileDateStr.endsWith(".zip"))
                {
                    zipFileDateStr = zipFileDateStr.substring(0, zipFileDateStr.indexOf(".zip"));
                }
                Date zipFileDate = DateUtil.createDate(zipFileDateStr, "yyyyMMdd");
                if(!zipFileDate.before(archiveDate) && !zipFileDate.after(archiveCal.getTime())) 
                {
                    String fileAsString = null;
                    /* this call returns null if the file is not found inside the zip file. If it throws,
                     * the zip file is retried with the data history zip password.*/
                    try
                    {
                        // The response may already have been written to when this returns, so
                        // trying another archive after a partial write can append to the same
                        // response.
                        returnVal = streamFileAsBytesFromZip(aZipFile.getAbsolutePath(), fileName, true ,response, downloadName);
                    }
                    catch(Throwable th)
                    {
                        // streamFileAsBytesFromZip failed. We get the password and try the ZipCompressor.
                        String dataHistoryZipPwd = bgc.getDataHistoryZipPwd();
                        if ((dataHistoryZipPwd != null) && (fileName != null && !fileName.isEmpty())) 
                        {
                            ZipCompressor zipCompressor = new ZipCompressor();
                            returnVal = zipCompressor.getFileAsBytes(aZipFile.getAbsolutePath(), fileName, dataHistoryZipPwd);
                        }                    
                    }
                    if (returnVal != null && "success".equals(returnVal.toString()))
                    {
                        break;
                    }
                }
            }
            catch(Throwable th)
            {
                th.printStackTrace();
            }
        }
        return returnVal;
    }
    
    /**
     * This looks for a file in a zip file and writes it to the response.  It turns out we 
     * have to use entries.nextElement().getName to find the file instead
     * of getEntry(fileToSearchFor) because there are paths inside the zip file.
     * 
     * We allow two modes of operation.
     * 1.
     * For mode 1 (useMakePathConsistant=false), the compares are done without the normalizing paths.
     * 
     * 2.
     * For mode 2 (useMakePathConsistant=true), the entry names are normalized with FileUtil.makePathConsistant
     * before the compare.
     * 
     * @param pathToZipFile
     * @param fileToSearchFor
     * @param useMakePathConsistant
     * @param response
     * @param downloadName
     * @return
     * @throws IOException
     */
    public static byte[] streamFileAsBytesFromZip(String pathToZipFile, String fileToSearchFor, boolean useMakePathConsistant, HttpServletResponse response, String downloadName) throws IOException
    {
        byte[] retVal = null;
        ZipUtil zu = new ZipUtil(); 
        char charToLookFor = '/';
        ZipFile zf = new ZipFile(pathToZipFile);
        try
        {
            boolean foundit = false;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                String zipEntryFilePath = entries.nextElement().getName();
                String zipEntryFileName = zu.getFileNameFromEntry(zipEntryFilePath);
                if (zipEntryFileName.charAt(0) == charToLookFor)
                {
                    zipEntryFileName = zipEntryFileName.substring(1, zipEntryFileName.length());
                }
                String compareZipEntryFileName = zipEntryFileName;
                if (useMakePathConsistant)
                {
                    compareZipEntryFileName = FileUtil.makePathConsistant(compareZipEntryFileName);
                }
                if (fileToSearchFor.equals(compareZipEntryFileName))
                {
                    InputStream entryInputStream = null;
                    ZipEntry entry = null;
                    try
                    {
                        entry = zf.getEntry(zipEntryFileName);
                        Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_OPENED_") + entry); //" opened "
                        if (entry != null)
                        {
                            entryInputStream = zf.getInputStream(entry);
                            if(entryInputStream != null) 
                            {
                                retVal = FileUtil.writeStreamToBufferedOutputStream(entryInputStream, -1, response, downloadName);
                                // Any non-null result counts as found. By then the entry has
                                // already been written to the response, so later matches in this
                                // archive are not streamed.
                                if(retVal != null)
                                {
                                    foundit = true;                                    
                                }
                            }
                            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_") + entry);//"After getEntry(), entry="
                        }
                        else
                        {
                            Log.debug(ZipUtil.class, zipEntryFileName + LocalizedText.getLocalizedString("_FRG_NOT_FOUND")); //"not found."
                        }
                    }
                    catch (Exception e)
                    {
                        Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
                    }
                    finally
                    {
                        if (entryInputStream != null)
                        {                    
                            entryInputStream.close();
                        }
                    }
                }
                if (foundit)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_") + e.getMessage());//"ZipUtil Exception: "
        }
        finally
        {
            if (zf!=null)
            {
                zf.close();
            }
        }
        return retVal;
    }
}
