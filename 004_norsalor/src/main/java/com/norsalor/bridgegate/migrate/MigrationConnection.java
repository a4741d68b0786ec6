/*
 * Posts one binary request to a migration server over a URLConnection and returns the strings the
 * server writes back. The request body is built in memory and sent in a fixed order: an auth
 * header that carries the local version, then a request code, then each parameter. Each entry is a
 * length-prefixed modified UTF-8 string.
 */
package com.norsalor.bridgegate.migrate;

import com.norsalor.bridgegate.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MigrationConnection{
   /**
    *Used For Migration, sends the auth header, the request code and all params in one go
    *and reads back the returned strings until the end of the stream.
    */
   public ArrayList sendRequest(String serverURL, String code, ArrayList parameters) throws Exception
   {
   	   ArrayList retVal = new ArrayList();

       URL url = new URL(serverURL);
       URLConnection con = url.openConnection();

       // Caching is turned off so every call reaches the server. Output is enabled so the
       // connection can carry a request body.
       con.setUseCaches(false);
       con.setDoOutput(true);
       con.setDoInput(true);

		// The whole body is built in a byte buffer first, so its exact length is known before the
		// headers are set.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      	DataOutputStream out = new DataOutputStream(byteOut);

       String authHeader = new MigrationConnection().buildAuthHeader();

       // The server reads entries in this order: auth header, request code, then the parameters.
       // Each writeUTF writes a two-byte length before the bytes.
       out.writeUTF(authHeader);
       out.writeUTF(code);

        for (int i=0; i< parameters.size(); i++)
        {
            // Every element of parameters must be a String, or the cast throws. Its UTF-8 form
            // must also fit the two-byte length that writeUTF uses.
            out.writeUTF((String)parameters.get(i));
        }

        out.flush();

		byte[] buf = byteOut.toByteArray();
        con.setRequestProperty("Content-type", "application/octet-stream");
        con.setRequestProperty("Content-length", "" + buf.length);
        DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());

       dataOut.write(buf);
       dataOut.flush();
       dataOut.close();

        DataInputStream in = new DataInputStream(con.getInputStream());

        try
        {
            // The reply has no count, so strings are read until readUTF hits the end of the stream
            // and throws EOFException. That exception ends the loop normally.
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







   /**
    * Builds "AUTH_DATA: cv=" followed by the URL-encoded result of Version.getVersion(). UTF-8 is
    * a charset every Java platform must support, so the checked exception is rethrown as an Error.
    */
   private String buildAuthHeader()
    {
       try
       {
           StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
        hdr.append("cv=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));
           return hdr.toString();
       }
       catch (UnsupportedEncodingException ex)
      {
           throw new Error(ex);
       }
    }


}
