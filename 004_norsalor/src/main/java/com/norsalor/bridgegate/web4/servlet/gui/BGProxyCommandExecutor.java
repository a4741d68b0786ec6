/*
 * Serves a socket protocol for an AS2 server adapter. Each request is a UTF header holding
 * adapter, action and filename joined by the ASCII unit separator (0x1F), then a long length, then
 * that many payload bytes for PUT and echo requests. execute reads the header, handleRequest picks
 * the action and collects the reply as a list of typed items, and the inherited writeData encodes
 * that list onto the output stream. After the reply is written, handlePostRequestTasks moves a
 * file that was just sent from the local inbox into the pending directory. File names for GET,
 * PUT, pending deletes and moves are checked with isWithinBase against each directory they are
 * joined to.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.bgproxy.BGProxyConstants;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

public class BGProxyCommandExecutor extends GUICommandExecutor {
	@Override
	public List<? extends Object> apply(ClientAuthentication auth, DataInputStream in, DataOutputStream out) {
		// Returns null; the execute override below handles requests without calling apply.
		return null;
	}

	/**
	 * Joins adapter, action and filename with 0x1F, and returns "" when adapter or action is null
	 * or empty. The final trim strips every character at or below a space from both ends, 0x1F
	 * included, so an empty filename also drops the last separator: ("AS2SERVER", "AS2INBX", "")
	 * gives "AS2SERVER<0x1F>AS2INBX".
	 */
	public static String buildRequestHeaderStr(final String adapter,  final String action, final String filename) {
		String socketRequestStr = "";
		try {
			if ((adapter != null) && (!adapter.isEmpty()) && (action != null) && (!action.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				sb.append(adapter);
				sb.append("\u001f");
				sb.append(action);
				sb.append("\u001f");
				sb.append(((filename != null) ? filename : BGProxyConstants.nul));
				socketRequestStr = sb.toString().trim();
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "", ex);
		}
		return (socketRequestStr);
	}

	@Override
	protected void writeData(List<?> data, DataOutputStream out) throws IOException {
        super.writeData(data, out);        
    }

	@Override
	public void execute(ClientAuthentication auth, DataInputStream iStream, DataOutputStream oStream) {
		ImmutableList<Object> builtList = null;
        ImmutableList.Builder<Object> builder = ImmutableList.builder();
		try {
			String headers = "";
			// readUTF reads a two-byte length and then that many modified UTF-8 bytes; an EOF or
			// malformed header throws, is logged, and leaves the builder empty for the finally
			// block.
			headers = iStream.readUTF();
			if (headers != null && !headers.isEmpty()) {
				builder.addAll(handleRequest(headers, iStream, oStream));
			} else {
				// The adapter is empty, so buildRequestHeaderStr returns "" and this reply is an
				// empty UTF string followed by the long -999.
				builder.add(buildRequestHeaderStr("", BGProxyConstants.ACTION.GETACK.name(), ""));
				builder.add(-999l);
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "execute()" + "error  " , ex);
		} finally {
	        // A reply is written even when reading or handling failed. Post-request tasks run
	        // last, after the reply and any file content have been streamed.
	        try {
	        	builtList = builder.build();
	            writeData(builtList, oStream);
	         } catch (Exception ex) {
	    		Log.error(BGProxyCommandExecutor.class, "execute() writeData error", ex);
	        } finally {
	        	handlePostRequestTasks(builtList);
	    	}
		}
	}

	/**
	 * Scans the reply just sent for a string that contains GETACK and whose filename field starts
	 * with "Found", such as doGet's success header. It then moves the named file from the local
	 * inbox into the pending directory.
	 */
	public void handlePostRequestTasks(ImmutableList<Object> builtList) {
		ImmutableList.Builder<Object> builder = ImmutableList.builder();
		try {
			for (Object item: builtList) {
				if (item != null) {
					if (item instanceof String) {
						if  (((String)item).contains(BGProxyConstants.ACTION.GETACK.name())) {
							String[] headersSplits = ((String)item).split("\u001f");
							String adapter = (headersSplits.length > 0) ? headersSplits[0] : "";
							String action = (headersSplits.length > 1) ? headersSplits[1] : "";
							String filename = (headersSplits.length > 2) ? headersSplits[2] : "";
							if ((filename != null) && (!filename.isEmpty()) && (filename.startsWith("Found"))) {
								String[] filenameSplits = ((String)item).split(" ");
								// The name is taken from the whole header after its last space: a
								// header ending in "Found a.edi" yields "a.edi".
								String filenameToMove = filenameSplits[filenameSplits.length - 1];
								// The name is joined to both the inbox and the pending path, so it
								// must resolve inside each.
								if ((filenameToMove != null) && (!filenameToMove.isEmpty())
										&& isWithinBase(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH, filenameToMove)
										&& isWithinBase(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH, filenameToMove)) {
									Path filePathToMove = Paths.get(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + filenameToMove);
									Path bgproxyPendingPath = Paths.get(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH + filenameToMove);
						            // A missing pending parent is created with rwxrwxrwx
						            // permissions; if that fails, the error is logged and the move
						            // below is still tried.
						            if (Files.notExists(bgproxyPendingPath.getParent())) {
						                try {
						                	Files.createDirectories(bgproxyPendingPath.getParent());
						                	Files.setPosixFilePermissions(bgproxyPendingPath.getParent(), PosixFilePermissions.fromString("rwxrwxrwx"));
						                } catch (IOException ex) {
						            		Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.createDirectories() error ", ex);
						                }
						            }
									try {
										// If the atomic move throws, for example across file
										// systems, a plain move with REPLACE_EXISTING is tried
										// instead; that move may copy the file and then delete the
										// source.
										Files.move(filePathToMove, bgproxyPendingPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
									} catch (IOException ex) {
				                		Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.move(ATOMIC_MOVE) error ", ex);
				                		try {
											Files.move(filePathToMove, bgproxyPendingPath, StandardCopyOption.REPLACE_EXISTING);
				                		} catch (IOException ex2) {
				                    		Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.move() error ", ex2);
				                		}
									}
								}
							}
						}
					} else if (item instanceof byte[]) {
					} else if (item instanceof Integer || item instanceof Long) {
					} else if (item instanceof Boolean) {
					}
				}
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "execute()" + "error  " , ex);
		} 
	}
	
	/**
	 * Deletes the path as given and reports the result as text: "SUCCESSFULLY deleted x", "ALREADY
	 * deleted x" when the file is absent, or "Delete failed for x" when delete returns false. A
	 * null or empty name also gives the failed form, e.g. "Delete failed for null".
	 */
	private String doDelete(final String adapter, final String filename) {
		String retMsg = "SUCCESSFULLY deleted " + filename;
		try {
			if ((filename != null) && (!filename.isEmpty())) {
				File delFile = new File(filename);
				if (delFile.exists()) {
					if (!delFile.delete()) {
						retMsg = "Delete failed for " + filename;
					}
				} else {
					retMsg = "ALREADY deleted " + filename;
				}
			} else {
				retMsg = "Delete failed for " + filename;
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doDelete() ", ex);
		}
		return(retMsg);
	}

	/**
	 * Joins the name to the pending directory and deletes the file if the path stays inside it;
	 * when delete fails, the file is scheduled for removal at JVM exit. Nothing is returned, so
	 * the caller's acknowledgement text does not depend on the outcome.
	 */
	private void doDeletePendingFile(final String adapter, final String filename) {
		try {
			if ((filename != null) && (!filename.isEmpty())) {
				File delFile = new File(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH + filename);
				if (isWithinBase(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH, filename) && delFile.exists()) {
					if (!delFile.delete()) {
						delFile.deleteOnExit();
					}
				}
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doDeletePendingFile() ", ex);
		}
	}

	/**
	 * On success the reply is a GETACK header with "Found <name>", the file length as a long, and
	 * an open FileChannel. Any other case gives a "Failed to get <name>" header and -999. The
	 * "Found" prefix is what handlePostRequestTasks looks for before moving the file afterwards.
	 */
	private List<? extends Object> doGet(final String adapter, final String filename, final DataOutputStream oStream) {
		ImmutableList.Builder<Object> builder = ImmutableList.builder();
		try {
			boolean canGetFile = false;
			if ((filename != null) && (!filename.isEmpty())) {
				File targetFile = new File(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + filename);
				if ((targetFile != null) && isWithinBase(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH, filename)
						&& (targetFile.isFile()) && (targetFile.canRead())) {
					canGetFile = true;
				}
				if (canGetFile) {
					long length = 0l;
					try {
						builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), "Found " + filename));
						length = targetFile.length();
						builder.add(length);
						try {
							Path path = Paths.get(targetFile.getAbsolutePath());
							// The channel stays open after this method returns; writeData later
							// streams it and closes it with try-with-resources.
							builder.add(FileChannel.open(path));
						} catch (Exception ex) {
							Log.debug(BGProxyCommandExecutor.class, () -> "doGet() ", ex);
						}
					} catch (Exception ex) {
						Log.debug(BGProxyCommandExecutor.class, () -> "", ex);
					}
				} else {
					try {
						builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), "Failed to get " + filename));
						builder.add(-999l);
					} catch (Exception ex) {
						Log.debug(BGProxyCommandExecutor.class, () -> "", ex);
					}
				}
			} else {
				builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), "Failed to get " + filename));
				builder.add(-999l);
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doGet() ", ex);
		}
		return(builder.build());
	}

	/**
	 * Streams the payload into a file in the temp directory and then moves it into the outbox, so
	 * the outbox entry appears in one step whenever the atomic move succeeds. The name must
	 * resolve inside both the outbox and the temp directory.
	 */
	private String doPut(final String adapter, final String filename, final DataInputStream iStream, final long length) {
		String retMsg = "Put failed for " + filename;
		try {
			if ((filename != null) && (!filename.isEmpty()) && iStream != null) {
				String bgproxyPath = "";
				File bgproxyDir = new File(BGProxyConstants.BGPROXY_AS2SERVER_TEMP_PATH);
				if (!bgproxyDir.exists()) {
					bgproxyDir.mkdirs();
				}
				bgproxyPath = bgproxyDir.getAbsolutePath();
				Path finalPath = Paths.get(BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH + filename);
				Path tempPath = Paths.get(bgproxyPath + File.separator + filename);
				if (!isWithinBase(BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH, filename)
						|| !isWithinBase(bgproxyPath + File.separator, filename)) {
					return(retMsg);
				}
				int bytesRead = 0;
				int totalBytesRead = 0;
				try (BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(tempPath.toFile()))) {
					byte[] buffer = new byte[1048576];
					// Reads in 1 MiB chunks until the running total equals the announced length or
					// the stream ends. For example, a length of 2500000 takes reads of up to
					// 1048576, 1048576 and 402848 bytes.
					while (true) {
						bytesRead = iStream.read(buffer, 0, 1048576);
						if (bytesRead > -1) {
							byte[] outBytes = new byte[bytesRead];
							System.arraycopy(buffer, 0, outBytes, 0, bytesRead);
							oStream.write(outBytes);
							totalBytesRead = totalBytesRead + bytesRead;
							if (length == totalBytesRead) {
								break;
							}
						} else {
							break;
						}
					}
					oStream.flush();
				} catch (Exception ex) {
					Log.error(BGProxyCommandExecutor.class, "doPut() output to temp file error: ", ex);
				}
				try {
					// Uses the same atomic-then-plain move fallback as handlePostRequestTasks, and
					// REPLACE_EXISTING lets a later PUT overwrite a file of the same name.
					Files.move(tempPath, finalPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
            		Log.error(BGProxyCommandExecutor.class, "doPut() Files.move(ATOMIC_MOVE) error ", ex);
            		try {
						Files.move(tempPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
            		} catch (IOException ex2) {
                		Log.error(BGProxyCommandExecutor.class, "doPut() Files.move() error ", ex2);
            		}
				}
				retMsg = "SUCCESSFULLY put " + filename;
			}
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doPut() ", ex);
		}
		return(retMsg);
	}

	/**
	 * Appending "x" and taking the parent gives the directory named by a base that ends with a
	 * separator, and normalizing the target resolves ".." before the prefix test. With base
	 * "/in/", "a.edi" gives /in/a.edi and passes, "../etc/p" gives /etc/p and fails, and "" gives
	 * /in itself, which the equals test rejects.
	 */
	private static boolean isWithinBase(final String base, final String filename) {
		Path baseDir = Paths.get(base + "x").toAbsolutePath().normalize().getParent();
		Path target = Paths.get(base + filename).toAbsolutePath().normalize();
		return (baseDir != null) && target.startsWith(baseDir) && !target.equals(baseDir);
	}

	/**
	 * Acts only when the adapter is AS2SERVER and AS2 is enabled; any other request, and any
	 * action not matched below, yields an empty reply list.
	 */
	private List<? extends Object> handleRequest(final String headers, final DataInputStream iStream, final DataOutputStream oStream) {
		ImmutableList.Builder<Object> builder = ImmutableList.builder();
		try {
			Log.debug(BGProxyCommandExecutor.class, "handleRequest() " + headers);
			String[] headersSplits = headers.split("\u001f");
			String adapter = (headersSplits.length > 0) ? headersSplits[0] : "";
			String action = (headersSplits.length > 1) ? headersSplits[1] : "";
			String filename = (headersSplits.length > 2) ? headersSplits[2] : "";
			// The length is read for every request, so a client must send it after the header even
			// when no payload follows.
			final long length = iStream.readLong();
			if ("AS2SERVER".equals(adapter))  {
				BridgeGateController.getInstance();
				if (BridgeGateController.isAS2Enabled) {
					if (   
							(!BGProxyConstants.ACTION.TEST.name().equalsIgnoreCase(action))&& 
							(!BGProxyConstants.ACTION.ECHO.name().equalsIgnoreCase(action))
							) {
						if ((action != null) && (!action.isEmpty())) {
							if (BGProxyConstants.ACTION.DEL.name().equalsIgnoreCase(action)) {
								try {
									String results = doDelete(adapter, filename);
									builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.DELACK.name(), results));
									builder.add(-999l);
								} finally {
						        	if (oStream != null) {
										oStream.flush();
						        	}
								}
							} else if (BGProxyConstants.ACTION.DELFILE.name().equalsIgnoreCase(action)) {
								try {
									doDeletePendingFile(adapter, filename);
									builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.DELACK.name(), "Delete Pending File Called for " + filename));
									builder.add(-999l);
								} finally {
						        	if (oStream != null) {
										oStream.flush();
						        	}
								}
							} else if (BGProxyConstants.ACTION.LISTAS2INBOX.name().equalsIgnoreCase(action)) {
								try {
									// The text starts as the marker "NO FILES FOUND" and is
									// replaced at the first regular file; each name is followed by
									// 0x1C, e.g. "a.edi<0x1C>b.edi<0x1C>".
									StringBuilder sb = new StringBuilder("NO FILES FOUND");
									Log.debug(getClass(), "Checking " + BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH);
									String path = BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH;
									File as2Inbox = new File(path);
									if (as2Inbox.exists()) {
										// sort by last modified time
										File[] files = FileUtil.sortByLastModifiedTime(as2Inbox.listFiles(), false);
										// A null result from sorting is treated as an empty
										// directory.
										if (files == null) {
											files = new File[0];
										}
										if (files != null) {
											for (File file: files) {
												if (file.isFile()) {
													if ("NO FILES FOUND".equalsIgnoreCase(sb.toString())) {
														sb = new StringBuilder();
													}
													sb.append(file.getName());
													sb.append("\u001c");
												}
											}
										}
									}
									builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.AS2INBX.name(), ""));
									// The long sent before the data is the UTF-8 byte count rather
									// than the character count, so it matches the raw bytes that
									// writeData writes next.
									byte[] resultsData = sb.toString().getBytes("UTF8");
									builder.add(Long.valueOf(resultsData.length));
									builder.add(resultsData);
								} finally {
						        	if (oStream != null) {
										oStream.flush();
						        	}
								}
							} else if (BGProxyConstants.ACTION.GET.name().equalsIgnoreCase(action)) {
								try {
									builder.addAll(doGet(adapter, filename, oStream));
								} finally {
						        	if (oStream != null) {
										oStream.flush();
						        	}
								}
							} else if (BGProxyConstants.ACTION.PUT.name().equalsIgnoreCase(action)) {
								try {
									String results = doPut(adapter, filename, iStream, length);
									builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.PUTACK.name(), results));
									builder.add(-999l);
								} finally {
						        	if (oStream != null) {
										oStream.flush();
						        	}
								}
							}
						}	
					} else {
						// TEST answers with a TESTACK header and -999. The other case here is
						// ECHO, which sends back the header and length followed by that many
						// payload bytes read into memory.
						try {
							if (BGProxyConstants.ACTION.TEST.name().equalsIgnoreCase(action)) {
								builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.TESTACK.name(), ""));
								builder.add(-999l);
							} else {
								builder.add(buildRequestHeaderStr(adapter, action, filename));
								builder.add(length);
								if (length > 0) {
									int bytesRead = 0;
									int totalBytesRead = 0;
									ByteArrayOutputStream boas = new ByteArrayOutputStream();
									byte[] buffer = new byte[1048576];
									while (true) {
										 bytesRead = iStream.read(buffer, 0, 1048576);
										if (bytesRead > -1) {
											byte[] outBytes = new byte[bytesRead];
											System.arraycopy(buffer, 0, outBytes, 0, bytesRead);
											boas.write(outBytes);
											totalBytesRead = totalBytesRead + bytesRead;
											if (length == totalBytesRead) {
												break;
											}
										} else {
											break;
										}
									}
									// writeData writes these buffered bytes raw and then closes
									// the stream.
									builder.add(boas);
								}
							}
						} finally {
				        	if (oStream != null) {
								oStream.flush();
				        	}
						}
					}
				} 
			} 
		} catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "handleRequest() ", ex);
		}
		return(builder.build());
	}
	
}
