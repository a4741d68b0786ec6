/*
 * Declares a file service whose methods take a string key or path plus int selectors such as file
 * type, connection number or timestamp, and often an optional temporary transaction id. It covers
 * reading content as a String or a byte array, optionally from history or together with stats in a
 * HashMap. It also covers writing and deleting on one named server or on all servers, listing and
 * locating files, and creating directories and copying files. Only some methods declare
 * BridgeGateException, so the others report failure through return values or unchecked exceptions.
 */
package com.norsalor.bridgegate.ejb.file;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.oam.synchronizer.FileStats;

import java.util.List;

public interface IFile {

    /**
     * The getFile overloads differ in which selectors the caller supplies. The later overload with
     * writeOnNotExist takes tmpTransId before dbConn, which is the reverse of the overload that
     * takes dbConn before tmpTransId.
     */
    public java.lang.String getFile(java.lang.String key, int fileType, int validate);

    public java.lang.String getFile(java.lang.String key, int dbConn, int fileType, java.lang.String tmpTransId);

    public byte[] getFileAsBinary(java.lang.String key, int fileType);

    public byte[] getFileAsBinaryFromHistory(java.lang.String key, int timestamp);

    public java.lang.String getFile(java.lang.String key, int fileType);

    public java.lang.String getFile(java.lang.String key, java.lang.String tmpTransId, int dbConn, int fileType, boolean writeOnNotExist);

    public byte[] getFileAsBinary(java.lang.String key, java.lang.String tmpTransId, int dbConn);

    /**
     * Returns a raw HashMap, so this signature does not fix the key and value types of the stats
     * it carries.
     */
    public java.util.HashMap getFileWithStats(java.lang.String key, int dbConn, int timestamp, java.lang.String tmpTransId);

    public java.util.HashMap getFileWithStatsFromHistory(java.lang.String key, int dbConn, int timestamp, java.lang.String tmpTransId);

    public void writeFileToAllServers(java.lang.String key, java.lang.String value, int dbConn) throws BridgeGateException;

    public void writeFileToAllServers(java.lang.String key, java.lang.String value, int dbConn, java.lang.String tmpTransId) throws BridgeGateException;

    /**
     * The byte-array overloads here and in writeFile take the value before the key, the reverse of
     * their String counterparts. A swapped argument order may still compile whenever the types
     * happen to line up.
     */
    public void writeFileToAllServers(byte[] value, java.lang.String key, int dbConn) throws BridgeGateException;

    /**
     * Unlike the other writeFileToServer overloads, this one declares no checked exception.
     */
    public void writeFileToServer(java.lang.String key, java.lang.String value, java.lang.String server, int dbConn);

    public void writeFileToServer(java.lang.String key, java.lang.String value, java.lang.String server, int dbConn, java.lang.String tmpTransId) throws BridgeGateException;

    public void writeFileToServer(java.lang.String key, byte[] value, java.lang.String server, int dbConn) throws BridgeGateException;

    public void deleteFileFromAllServers(java.lang.String key, int dbConn);

    public void deleteFileFromAllServers(java.lang.String key, java.lang.String tmpTransId, int dbConn);

    public boolean deleteFile(java.lang.String key);

    public boolean deleteFile(java.lang.String key, int isDir);

    public void writeFile(java.lang.String key, java.lang.String template, int aliasName) throws BridgeGateException;

    /**
     * Here and in the next overload dbConn is a String, while the other methods in this interface
     * take the connection as an int.
     */
    public void writeFile(java.lang.String key, java.lang.String template, int aliasName, java.lang.String dbConn) throws BridgeGateException;

    public void writeFile(java.lang.String key, java.lang.String template, int aliasName, java.lang.String dbConn, java.lang.String tmpTransId) throws BridgeGateException;

    public void writeFile(byte[] value, java.lang.String key, int dbConn) throws BridgeGateException;

    public void setFileLastModified(java.lang.String path, int filetype, long lastModified);

    public java.util.List<FileStats> getFileStatsForDirectory(java.lang.String pattern, java.lang.String tmpTransId, List<String> subDirectories);

    public java.util.List<FileStats> getFileStatsForDirectory(java.lang.String pattern, java.lang.String tmpTransId);

    public java.lang.String[] getDirectoryListing(final String pattern, final int dbconn, final String tmpTransId);

    public java.lang.String locateFile(final String key, final int dbconn, final long timestamp);

    public java.lang.String locateFile(final String key, final int dbconn, final long timestamp, String tmpTransId);

    /**
     * Adds an isRegex flag to the two shorter locateFile overloads. The history variant below
     * returns a String-to-String map instead of a single String.
     */
    public java.lang.String locateFile(final String key, final int dbconn, final long timestamp, boolean isRegex, String tmpTransId);

    public java.util.Map<String, String> locateFileFromHistory(String key, int dbconn, long timestamp, final String tmpTransId);

    public byte[] locateFileAsBinary(final String key, final int dbconn);

    public byte[] locateFileAsBinaryFromHistory(final String key, final int dbconn);

    public java.lang.String prefixFile(String key, int fileType);

    public void clearTemplateCache();

    public void createDirectory(final String newDirectory, final int dbconn) throws BridgeGateException;

    public void createDirOnServer(final String newDirectory, final String domain, final int fileType) throws BridgeGateException;

    public void copyFile(final String sourceFile, final String target, final int dbconn) throws BridgeGateException;

    public void copyFilesOnServer(final String sourceFile, final String targetDir, final String domain, final int fileType) throws BridgeGateException;

    public java.lang.String getFileFromCluster(final String key);
}
