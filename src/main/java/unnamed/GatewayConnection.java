/*
 * Carries record-set packets between the client and a chat gateway, either over a persistent
 * stream connection or as one HTTP request per packet, and also fetches web pages and images over
 * HTTP. The constructor starts a thread whose run loop, in socket mode, idles until connect has
 * opened the streams and then reads packets one by one, handing each to the dispatcher. sendPacket
 * writes outgoing packets to that stream, or posts them over HTTP and parses the reply into record
 * sets. Page fetches are split into tag and text tokens for the page view. The socket streams,
 * guarded by this object's monitor, and the static session id are the shared state.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Runs as its own thread only to read incoming socket packets; all sending happens on the caller's
 * thread through the synchronized methods.
 */
public class GatewayConnection
    extends Thread
{
    /**
     * Base URL for HTTP-mode packets; for most packet ids the session id is appended directly to
     * it.
     */
    private static String gatewayUrl = "http://gateway.chatservice.example/";
    public static String gatewayHost = "gateway.chatservice.example";
    public static String gatewayPort = "25";
    /**
     * Appended to gateway URLs and sent as the sid header on pages fetched from gatewayHost; it is
     * static, so every instance shares one value.
     */
    public static String sessionId;
    /**
     * Set by connect and cleared by disconnect; run reads this field without taking the lock, and
     * a non-null value is what starts it reading.
     */
    private InputStream input = null;
    private OutputStream output = null;
    private MessageDispatcher listener;
    private StreamConnection connection;

    /**
     * The thread starts here, so run sees the connection mode in force at construction; if that is
     * not socket mode, run returns at once and no reader exists for this instance.
     */
    public GatewayConnection (MessageDispatcher dispatcher)
    {
        listener = dispatcher;
        start();
    }

    /**
     * Always false in HTTP mode, since only a stream connection counts.
     */
    public synchronized boolean isConnected()
    {
        if (Main.connectionMode == Main.SOCKET_MODE && connection != null)
            return true;
        else
            return false;
    }

    /**
     * Returns reply packets for HTTP requests, an error packet (id 0, message in entry 2) on
     * failure, or null when replies will arrive later through run or there is nothing to return.
     */
    public synchronized RecordSet[] sendPacket (RecordSet recordset)
    {
        // Page requests are fetched directly over HTTP and handed to the page view
        if (recordset != null && recordset.getId() == 998)
        {
            // The page tokens go straight into the page view's static field, and the caller gets
            // only a bare id 1 record set as acknowledgement.
            HtmlPage.lines = fetchPage (recordset.getStringEntry((short)1), recordset.getStringEntry((short)2));
            recordset = new RecordSet ((short)1);
            return (new RecordSet[] {
                recordset
            });
        }
        // Outside HTTP mode every packet goes to the socket except id 903 whose byte entry 2 is 3,
        // which falls through to the HTTP path below; for example, a 903 carrying 3 in socket mode
        // is still posted over HTTP.
        if (Main.connectionMode != Main.HTTP_MODE && (recordset.getId() != 903 || recordset.getByteEntry((short)2).byteValue() != 3))
            if (Main.connectionMode == Main.SOCKET_MODE)
            {
                try
                {
                    recordset.writeTo (output);
                }
                catch (Exception e)
                {
                    recordset = new RecordSet ((short)0);
                    recordset.addEntry (new TypedValue ((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
                    return (new RecordSet[] {
                        recordset
                    });
                }
                // Null because socket replies come back asynchronously through run and the
                // dispatcher, not as a return value.
                return null;
            }
            else
            {
                // In a mode that is neither socket nor HTTP the packet is not sent at all.
                return null;
            }
        ByteArrayOutputStream bytearrayoutputstream = null;
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        try
        {
            // Ids 200, 100, 2 and 904 go to the bare gateway URL; a null packet and every other id
            // go to the URL with the session id appended.
            if (recordset == null || recordset.getId() != 200 && recordset.getId() != 100 && recordset.getId() != 2 && recordset.getId() != 904)
            {
                if (recordset != null && recordset.id == 200)
                    sessionId = null;
                // Mode 3 is Connector.READ_WRITE, needed because a request body is written before
                // the response is read.
                httpconnection = (HttpConnection)Connector.open (new StringBuffer (String.valueOf (gatewayUrl)).append (sessionId).toString(), 3);
            } else
            {
                httpconnection = (HttpConnection)Connector.open (gatewayUrl, 3);
            }
            // A null packet sends a GET with no body to the session URL, and its reply is parsed
            // the same way as a POST reply.
            if (recordset == null)
            {
                httpconnection.setRequestMethod ("GET");
                outputstream = httpconnection.openOutputStream();
                outputstream.flush();
            } else
            {
                httpconnection.setRequestProperty ("Content-Type", "image/gif");
                httpconnection.setRequestMethod ("POST");
                // The packet's serialized bytes form the whole request body, and Content-Length is
                // set from their exact count.
                byte packet[] = recordset.toBytes();
                httpconnection.setRequestProperty ("Content-Length", Integer.toString (packet.length));
                outputstream = httpconnection.openOutputStream();
                outputstream.write (packet);
            }
            // Any status other than 200 throws, which the generic catch turns into an error packet
            // ending in "Response Code: N".
            if (httpconnection.getResponseCode() != 200)
                throw new Exception (new StringBuffer ("Response Code: ").append (httpconnection.getResponseCode()).toString());
            String contentLength;
            int i;
            contentLength = httpconnection.getHeaderField ("Content-Length");
            // A reply with no Content-Length header, or one of 0, is treated as carrying no
            // packets, even if bytes follow.
            if (contentLength == null || contentLength.equals ("0"))
                return null;
            inputstream = httpconnection.openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            // Reads byte by byte to end of stream, then parseAll splits the whole buffer into one
            // or more record sets.
            while ((i = inputstream.read()) != -1)
                bytearrayoutputstream.write (i);
            return RecordSet.parseAll (bytearrayoutputstream.toByteArray());
        }
        catch (ConnectionNotFoundException connectionnotfoundexception)
        {
            RecordSet error = new RecordSet ((short)0);
            error.addEntry (new TypedValue ((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
            return (new RecordSet[] {
                error
            });
        }
        catch (Exception exception)
        {
            RecordSet error = new RecordSet ((short)0);
            error.addEntry (new TypedValue ((short)2, new StringBuffer ("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. :").append (exception.getMessage()).toString()));
            return (new RecordSet[] {
                error
            });
        }
        finally
        {
            // Each resource is closed in its own try so that one failing close cannot skip the
            // rest; this runs after the return value has been built.
            try
            {
                if (httpconnection != null)
                    httpconnection.close();
            }
            catch (Exception e) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Opens the stream read-write without timeouts. Failures propagate to the caller. The notify
     * wakes a run loop sleeping in its one-second wait, so reading starts without waiting out the
     * rest of that second.
     */
    public synchronized void connect (String url)
        throws ConnectionNotFoundException, Exception
    {
        connection = (StreamConnection)Connector.open (url, 3, false);
        output = connection.openOutputStream();
        input = connection.openInputStream();
        notify();
    }

    /**
     * Closes input, output and then the connection, each in its own try, and nulls all three,
     * which returns run to its waiting branch.
     */
    public synchronized void disconnect()
    {
        try
        {
            if (input != null)
                input.close();
        }
        catch (Exception e) { }
        try
        {
            if (output != null)
                output.close();
        }
        catch (Exception e) { }
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (Exception e) { }
        input = null;
        output = null;
        connection = null;
    }

    public void run()
    {
        // The mode is checked only once, so switching to socket mode later does not start this
        // loop.
        if (Main.connectionMode == Main.SOCKET_MODE)
        {
            do
            {
                if (input != null)
                {
                    // readFrom blocks until a whole packet has been read from the shared input
                    // stream.
                    RecordSet packet = new RecordSet();
                    try
                    {
                        packet.readFrom (input);
                    }
                    catch (Exception exception)
                    {
                        // A read failure becomes an id 301 packet with a lost-connection message
                        // in entry 1, dispatched like any other packet.
                        packet = new RecordSet ((short)301);
                        packet.addEntry (new TypedValue ((short)1, "Connection to server is lost. Please reconnect."));
                    }
                    try
                    {
                        listener.dispatch (new RecordSet[] {
                            packet
                        });
                    }
                    catch (Exception e)
                    {
                        // A dispatcher failure is reported as a disconnect with the exception's
                        // text, and the loop carries on.
                        listener.reportDisconnect (e.toString());
                    }
                } else
                {
                    synchronized (this)
                    {
                        try
                        {
                            // Waiting on this object's monitor releases the lock so connect can
                            // run, and its notify ends the wait early.
                            wait (1000L);
                        }
                        catch (Exception e) { }
                    }
                }
            } while (true);
        }
    }

    /**
     * Always returns a token vector: on any failure the tokens of a fixed error page are returned
     * instead of null.
     */
    private synchronized Vector fetchPage (String url, String postData)
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        java.io.InputStreamReader inputstreamreader = null;
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;
        int i;
        try
        {
            httpconnection = (HttpConnection)Connector.open (url, 3);
            // The version is sent both under this header and as ver below, along with screen width
            // and height as sw and sh.
            httpconnection.setRequestProperty ("mig33", Main.VERSION);
            String host = httpconnection.getHost();
            // The session id is attached only when the host equals gatewayHost, ignoring case, so
            // other sites never receive it.
            if (host != null && host.equalsIgnoreCase (gatewayHost))
                httpconnection.setRequestProperty ("sid", sessionId);
            httpconnection.setRequestProperty ("sw", new StringBuffer().append (ChatCanvas.screenWidth).toString());
            httpconnection.setRequestProperty ("sh", new StringBuffer().append (ChatCanvas.screenHeight).toString());
            httpconnection.setRequestProperty ("ver", new StringBuffer().append (Main.VERSION).toString());
            if (ChatCanvas.deviceModel != null)
                httpconnection.setRequestProperty ("User-Agent", ChatCanvas.deviceModel);
            // Null postData means a GET; otherwise the data is sent as a form-encoded POST body.
            if (postData == null)
            {
                httpconnection.setRequestMethod ("GET");
                outputstream = httpconnection.openOutputStream();
                outputstream.flush();
            } else
            {
                httpconnection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
                httpconnection.setRequestMethod ("POST");
                httpconnection.setRequestProperty ("Content-Length", Integer.toString (postData.length()));
                outputstream = httpconnection.openOutputStream();
                outputstream.write (postData.getBytes());
            }
            // A non-200 status jumps to the catch, which substitutes the error page.
            if (httpconnection.getResponseCode() != 200)
                throw new Exception();
            else
                inputstream = httpconnection.openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            while ((i = inputstream.read()) != -1)
                bytearrayoutputstream.write (i);
            // The whole body is buffered first, then decoded with the platform's default encoding
            // by the reader passed to tokenize.
            bytearrayinputstream = new ByteArrayInputStream (bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            inputstreamreader = new java.io.InputStreamReader (bytearrayinputstream);
            return tokenize (inputstreamreader);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            bytearrayoutputstream = new ByteArrayOutputStream();
            try
            {
                bytearrayoutputstream.write ("<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>".getBytes());
            }
            catch (Exception e) { }
            bytearrayinputstream = new ByteArrayInputStream (bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            inputstreamreader = new java.io.InputStreamReader (bytearrayinputstream);
            return tokenize (inputstreamreader);
        }
        finally
        {
            try
            {
                if (httpconnection != null)
                    httpconnection.close();
            }
            catch (Exception e) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (bytearrayinputstream != null)
                    bytearrayinputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Always returns one id 1 record set; on failure it has no entries, so a caller can tell
     * success by entry 2, the image bytes, being present.
     */
    public synchronized RecordSet[] fetchImage (RecordSet recordset)
    {
        RecordSet reply;
        ByteArrayOutputStream bytearrayoutputstream;
        ByteArrayInputStream bytearrayinputstream;
        HttpConnection httpconnection;
        OutputStream outputstream;
        InputStream inputstream;
        reply = new RecordSet ((short)1);
        bytearrayoutputstream = null;
        bytearrayinputstream = null;
        httpconnection = null;
        outputstream = null;
        inputstream = null;
        try
        {
            String url = recordset.getStringEntry ((short)1);
            // Opened with default settings and no request body.
            httpconnection = (HttpConnection)Connector.open (url);
            if (httpconnection.getResponseCode() != 200)
            {
                // Closed and nulled before throwing so the finally block does not close it again.
                httpconnection.close();
                httpconnection = null;
                throw new Exception();
            }
            inputstream = httpconnection.openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while ((i = inputstream.read()) != -1)
                bytearrayoutputstream.write (i);
            // Image type: 1 = GIF, 2 = JPEG, 3 = other
            url = url.toLowerCase();
            reply.addEntry (new TypedValue ((short)1, url.endsWith (".gif") ? 1 : url.endsWith (".jpg") ? 2 : 3));
            reply.addEntry (new TypedValue ((short)2, bytearrayoutputstream.toByteArray()));
            return (new RecordSet[] {
                reply
            });
        }
        catch (Exception exception)
        {
            return (new RecordSet[] {
                reply
            });
        }
        finally
        {
            try
            {
                if (httpconnection != null)
                    httpconnection.close();
            }
            catch (Exception e) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (bytearrayinputstream != null)
                    bytearrayinputstream.close();
            }
            catch (Exception e) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Reads characters up to a newline, dropping carriage returns, so "ab\r\n" yields "ab". A read
     * error just ends the line with whatever has been gathered.
     */
    public String readLine (InputStreamReader inputstreamreader)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = -1;
        try
        {
            while ((i = inputstreamreader.read()) != -1) 
            {
                char c = (char)i;
                if (c == '\n')
                    break;
                if (c != '\r')
                    stringbuffer.append (c);
            }
        }
        catch (Exception exception) { }
        // Null only when nothing was read and the stream is at its end; an empty line that ended
        // in a newline yields "" so tokenize keeps reading.
        if (stringbuffer.length() == 0)
            if (i == -1)
                return null;
            else
                return "" ;
        else
            return stringbuffer.toString();
    }

    // Splits HTML into separate tag and text tokens
    public Vector tokenize (InputStreamReader inputstreamreader)
    {
        Vector vector = new Vector();
        String pending;
        String line;
        // pending holds an unfinished tag or text run carried across lines; lines are trimmed and
        // blank ones skipped.
        for (pending = ""; (line = readLine (inputstreamreader)) != null;)
        {
            line = line.trim();
            if (line.length() == 0)
                continue;
            // Joins the carried text to the next line with one space, so "<a" followed by
            // "href=x>" becomes the single token "<a href=x>".
            if (pending.length() > 0)
                pending = new StringBuffer (String.valueOf (pending)).append (" ").toString();
            int i;
            int j;
            // Each '<' flushes the text before it as a token and starts a tag; each '>' closes the
            // tag as a token. "<b>Hi</b>" yields "<b>", "Hi" and "</b>".
            do
            {
                if ((i = line.indexOf ("<")) != -1)
                {
                    String text = new StringBuffer (String.valueOf (pending)).append (line.substring (0, i)).toString();
                    if (text.length() > 0)
                        vector.addElement (text);
                    pending = "<";
                    line = line.substring (i + 1);
                }
                // A '>' with no '<' before it closes whatever text is pending, so "a>b" yields the
                // token "a>" and leaves "b" pending.
                if ((j = line.indexOf (">")) != -1)
                {
                    pending = new StringBuffer (String.valueOf (pending)).append (line.substring (0, j + 1)).toString();
                    if (pending.length() > 0)
                        vector.addElement (pending);
                    pending = "";
                    line = line.substring (j + 1);
                }
            } while (line.indexOf ("<") != -1 || line.indexOf (">") != -1);
            pending = new StringBuffer (String.valueOf (pending)).append (line).toString();
        }

        // Flushes text after the last tag, which would otherwise be lost at end of input.
        if (pending.length() > 0)
            vector.addElement (pending);
        return vector;
    }
}
