/*
 * Sends requests to a servlet as a binary body of `DataOutputStream` values and reads the
 * servlet's replies back. Every request body starts with an auth header string built by
 * `buildAuthHeader`, then a command code, then either string parameters or the bytes of a local
 * file. The methods that take no URL or credentials read them from `SessionBase` through
 * `getServerURL`; the others take them as arguments or send empty credentials. Replies come back
 * in one of two forms: a run of UTF strings read until end of stream, or a length-prefixed byte
 * block in which a negative length carries an error message. Connections use chunked POST by
 * default, but the "_Abin" and "_AbinRev" uploads open without setting chunked mode.
 */
package com.norsalor.bridgegate.connection;

import com.google.common.primitives.Ints;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Version;
import com.norsalor.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class GUIServletConnection {

	/**
	 * The reply starts with a long length; a negative length means the next UTF string is the
	 * server's error reason, which is thrown as an IOException.
	 */
	public static byte[] receiveFile(String code, ArrayList parameters) throws IOException
	{
		URLConnection con = connectAndSend(getServerURL(), code, parameters,
				SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion());
		DataInputStream in = new DataInputStream(con.getInputStream());

		long length = in.readLong();
		if (length < 0) {
			String reason = in.readUTF();
			throw new IOException(reason);
		}
		// Ints.checkedCast throws IllegalArgumentException for a length beyond int range, such as
		// 3,000,000,000. readFully throws EOFException if the stream ends before the array is
		// full.
		byte[] fileData = new byte[Ints.checkedCast(length)];
		in.readFully(fileData);
		return fileData;
	}


	public static String receiveTextFile(String code, ArrayList parameters) throws IOException
	{
		URLConnection con = connectAndSend(getServerURL(), code, parameters,
				SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion());
		DataInputStream in = new DataInputStream(con.getInputStream());

		// The reply uses the same long prefix as `receiveFile`, but here the content is a single
		// readUTF string, so its encoded form is limited to 65535 bytes.
		long length = in.readLong(); //ignore
		String fileData = in.readUTF();
		return fileData;
	}

	public static ArrayList<String> sendRequest(String code, ArrayList parameters) throws IOException
	{
		URLConnection con = connectAndSend(getServerURL(), code, parameters,
				SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion());

		ArrayList<String> retVal = new ArrayList<String>();
		if (con != null )
		{
			DataInputStream in = new DataInputStream(con.getInputStream());
			retVal = receiveResponse(in);
		}
		return retVal;
	}

	public static ArrayList<String> sendAnonymousRequest(String serverURL, String code, ArrayList parameters) throws IOException
	{
		// The empty credentials still go into the header, giving "AUTH_DATA: un=&pwd=&cv="
		// followed by the encoded version.
		URLConnection con = connectAndSend(serverURL, code, parameters, "", "", Version.getVersion());

		ArrayList<String> retVal = new ArrayList<String>();
		if (con != null )
		{
			DataInputStream in = new DataInputStream(con.getInputStream());
			retVal = receiveResponse(in);
		}
		return retVal;
	}


	public static ArrayList<String> sendRequest(String serverURL, String code, ArrayList parameters,
			String userName, String password, String version) throws IOException
	{
		URLConnection con = connectAndSend(serverURL, code, parameters,
				userName, password, version);

		ArrayList<String> retVal = new ArrayList<String>();
		if (con != null )
		{
			DataInputStream in = new DataInputStream(con.getInputStream());
			retVal = receiveResponse(in);
		}
		return retVal;
	}

	public static ArrayList sendRequest(String serverURL, String code, String srcFileName, String fileName,
			String userName, String password, String version, boolean sendBytes) throws Exception
	{
		// Connect to the servlet; "_Abin" uploads are sent without chunking
		HttpURLConnection con = null;
		if ("_Abin".equals(code))
		{
			// Passing false leaves out the Transfer-Encoding header, Connection close, the
			// explicit POST method and chunked streaming mode.
			con = connect(serverURL, false);
		}
		else
		{
			con = connect(serverURL);

		}
		String authHeader = buildAuthHeader(userName, password, version);

		// The whole body must be written before getInputStream is called, because
		// HttpURLConnection sends the request at that point and accepts no more output after it.
		sendBytes(code, srcFileName, fileName, con, authHeader);

		DataInputStream in = new DataInputStream(con.getInputStream());
		ArrayList retVal = receiveResponse(in);
		return retVal;
	}

	public static ArrayList<String> sendRequestAbinRev(String serverURL, String srcFileName, String fileName,
			String userName, String password, String version, String comment) throws Exception
	{
		HttpURLConnection con = connect(serverURL, false);
		String authHeader = buildAuthHeader(userName, password, version);

		sendBytesAbinRev(srcFileName, fileName, userName, comment, con, authHeader);

		DataInputStream in = new DataInputStream(con.getInputStream());
		return receiveResponse(in);
	}

	/**
	 * Body layout: auth header, "_AbinRev", file length, file name, comment, user name, then the
	 * raw file bytes. A null comment or user name becomes "", because writeUTF throws
	 * NullPointerException on null.
	 */
	private static void sendBytesAbinRev(String srcFileName, String fileName, String userName, String comment, HttpURLConnection con, String authHeader) throws IOException
	{
		File f = new File(srcFileName);
		long fileLength = f.length();

		// Send headers
		con.setRequestProperty("Content-type", "application/octet-stream");
		con.setRequestProperty("Content-length", "" + f.length());

		try (DataOutputStream out = new DataOutputStream(con.getOutputStream()))
		{
			out.writeUTF(authHeader);
			out.writeUTF("_AbinRev");
			out.writeLong(fileLength);
			out.writeUTF(fileName);
			out.writeUTF(((comment != null) ? comment : ""));
			out.writeUTF((userName != null) ? userName : "");
			// The whole file is held in memory. File.length returns 0 for a missing file, and
			// FileInputStream then throws FileNotFoundException.
			byte[] data = new byte[(int) fileLength];
			try (FileInputStream fis = new FileInputStream(f); BufferedInputStream bis = new BufferedInputStream(fis))
			{
				bis.read(data, 0, (int) fileLength);
			}
			out.write(data);
			out.flush();
		}
	}

	private static URLConnection connectAndSend(String serverURL, String code, ArrayList parameters, String userName, String password, String version) throws IOException
	{
		// This always uses the chunked POST connection. When no connection could be made, nothing
		// is sent and null is returned to the caller.
		URLConnection con = connect(serverURL);

		if (con != null)
		{
			String authHeader = buildAuthHeader(userName, password, version);

				send(code, parameters, con, authHeader);
		}

		return con;

	}

	/**
	 * Reads UTF strings from the stream until it ends, then closes it.
	 */
	private static ArrayList<String> receiveResponse(DataInputStream in) throws IOException
	{
		ArrayList<String> retVal = new ArrayList<String>();

		try
		{
			// The loop ends only through EOFException, which marks the end of the reply; an empty
			// reply gives an empty list. Any other IOException propagates without closing the
			// stream.
			while (true)
			{
				String stringValue = in.readUTF();
				retVal.add(stringValue);
			}
		}
		catch (EOFException e)
		{
			in.close();
		}

		return retVal;
	}

	private static void sendBytes(String code, String srcFileName, String fileName, HttpURLConnection con, String authHeader) throws IOException
	{
		File f = new File(srcFileName);
		long fileLength = f.length();

		// Send headers
		con.setRequestProperty("Content-type", "application/octet-stream");
		con.setRequestProperty("Content-length", "" + f.length());

		try (DataOutputStream out = new DataOutputStream(con.getOutputStream()))
		{
			out.writeUTF(authHeader);
			out.writeUTF(code);
			// For "_Abin" the body carries a length prefix and the whole file is buffered. Other
			// codes write only the file name and then stream the file, so the body ends where the
			// file ends.
			if ("_Abin".equals(code))
			{
				try
				{
					out.writeLong(fileLength);
					out.writeUTF(fileName);
					byte[] data = new byte[(int) fileLength];
					try (FileInputStream fis = new FileInputStream(f); BufferedInputStream bis = new BufferedInputStream(fis))
					{
						bis.read(data, 0, (int) fileLength);
					}
					out.write(data);
				}
				finally
				{
					// The flush runs in finally so the bytes already written are pushed out even
					// when reading the file fails. The exception still propagates after the flush.
					out.flush();
				}
			}
			else
			{
				out.writeUTF(fileName);

				try (FileInputStream fis = new FileInputStream(f))
				{
					try
					{
							transferStreamData(fis, out);

					}
					finally
					{
						out.flush();
					}
				}
			}
		}
	}

	/**
	 * Copies the stream in 2048-byte blocks until read returns -1, then closes `in` but leaves
	 * `out` open. The returned array is always empty.
	 */
	public static byte[] transferStreamData(InputStream in, OutputStream out) throws IOException
	{
		assert in != null;

		byte[] returnData = new byte[0];

		// Transfer the data
		try
		{
			int nRead = 0;
			byte[] data = new byte[2048];

			while ((nRead = in.read(data, 0, data.length)) != -1)
			{
				// read may fill only part of the buffer, so only `nRead` bytes are written out
				// each time.
				out.write(data, 0, nRead);
			}
		}
		finally
		{
			// Close the input stream
			try
			{
				if (in != null)
					in.close();
			}

			// Errors on closing are only printed
			catch (Exception ex)
			{
				// Errors from closing are only printed, so a copy that already completed is not
				// turned into a failure.
				ex.printStackTrace();
			}
		}

		return returnData;
	}

	private static void send(String code, ArrayList parameters, URLConnection con, String authHeader) throws IOException
	{
		// The body is built in memory first so Content-length can be set to the exact byte count.
		// A parameter that is not a String throws ClassCastException, and a null parameter makes
		// writeUTF throw NullPointerException.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOut);

		// Write out auth header
		out.writeUTF(authHeader);

		// Write out code
		out.writeUTF(code);

		// Write out the arguments
		for (int i=0; i<parameters.size(); i++)
		{
			// Parameter data
			String parameter = (String) parameters.get(i);
			out.writeUTF(parameter);
		}

		// Send the data to the OutputStream
		out.flush();
		byte[] buf = byteOut.toByteArray();

		con.setRequestProperty("Content-type","application/octet-stream");
		con.setRequestProperty("Content-length", "" + buf.length);
		DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
		dataOut.write(buf);
		dataOut.flush();
		dataOut.close();
	}

	private static HttpURLConnection connect(String serverURL) throws IOException
	{
		return connect(serverURL, true);
	}

	private static HttpURLConnection connect(String serverURL, boolean doChunked) throws IOException
	{
		HttpURLConnection con = null;
		if(serverURL.startsWith("http://")) {
			URL url = new URL(serverURL);

			// Open a connection to the servlet class
			con = (HttpURLConnection) url.openConnection();
		} else if (serverURL.startsWith("https://")) {
			URL url = new URL(serverURL);

			//Set System Property For https

			java.lang.System.setProperty("java.protocol.handler.pkgs",
					"javax.net.ssl");

			GeneralUtil.encodeURL(serverURL);

			con = (HttpURLConnection) url.openConnection();
		}


		if (con != null) {
			// Common to construct an interactive connection to a servlet
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			if (doChunked) {
				con.setRequestProperty("Transfer-Encoding","chunked");
				con.setRequestProperty("connection", "close");

				con.setRequestMethod("POST");

				// Chunked streaming must be set before the connection is made, so it happens here,
				// before any caller writes the body.
				con.setChunkedStreamingMode(2048);
			}
		}

		return con;
	}

	private static String getServerURL()
	{
		String serverURL = (String) SessionBase.getAttribute("LOGGED_IN_SERVER");
		if (serverURL == null) {
			return "";
		}
		if (!(serverURL.startsWith("https://") || serverURL.startsWith("http://")))
		{
			serverURL="http://"+serverURL;
		}

		if( ! serverURL.endsWith("/portal/gui")) {
				serverURL += "/portal/gui";
		}

		return serverURL;
	}

	/**
	 * Builds the URL-encoded credential header that is sent as the first value of each request.
	 */
	public static String buildAuthHeader(String userName, String password, String version) {
		try {
			StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
			// Encoding keeps '&' and '=' inside values from splitting fields. For example, user "a
			// b", password "p&q" and version "1.0" give "AUTH_DATA: un=a+b&pwd=p%26q&cv=1.0".
			hdr.append("un=" + URLEncoder.encode(userName, "UTF-8") + "&");
			hdr.append("pwd=" + URLEncoder.encode(password, "UTF-8") + "&");
			hdr.append("cv=" + URLEncoder.encode(version, "UTF-8"));
			return hdr.toString();
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 support is required on every Java platform, so this checked exception is
			// rethrown unchecked as an Error.
			throw new Error(ex);
		}
	}
}
