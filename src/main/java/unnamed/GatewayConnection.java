package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public class GatewayConnection
    extends Thread
{
    private static String gatewayUrl = "http://gateway.chatservice.example/";
    public static String gatewayHost = "gateway.chatservice.example";
    public static String protocolVersion = "25";
    public static String sessionId;
    private InputStream input = null;
    private OutputStream output = null;
    private MessageDispatcher listener;
    private StreamConnection connection;

    public GatewayConnection (MessageDispatcher messagedispatcher)
    {
        listener = messagedispatcher;
        start();
    }

    public synchronized boolean isConnected()
    {
        if (Main.connectionMode == Main.SOCKET_MODE && connection != null)
            return true;
        else
            return false;
    }

    public synchronized RecordSet[] sendPacket (RecordSet recordset)
    {
        // Page requests are fetched directly over HTTP and handed to the page view
        if (recordset != null && recordset.getId() == 998)
        {
            HtmlPage.lines = fetchPage (recordset.getStringEntry((short)1), recordset.getStringEntry((short)2));
            recordset = new RecordSet ((short)1);
            return (new RecordSet[] {
                recordset
            });
        }
        if (Main.connectionMode != Main.HTTP_MODE && (recordset.getId() != 903 || recordset.getByteEntry((short)2).byteValue() != 3))
            if (Main.connectionMode == Main.SOCKET_MODE)
            {
                try
                {
                    recordset.writeTo (output);
                }
                catch (Exception exception2)
                {
                    recordset = new RecordSet ((short)0);
                    recordset.addEntry (new TypedValue ((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
                    return (new RecordSet[] {
                        recordset
                    });
                }
                return null;
            }
            else
            {
                return null;
            }
        ByteArrayOutputStream bytearrayoutputstream = null;
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        try
        {
            if (recordset == null || recordset.getId() != 200 && recordset.getId() != 100 && recordset.getId() != 2 && recordset.getId() != 904)
            {
                if (recordset != null && recordset.id == 200)
                    sessionId = null;
                httpconnection = (HttpConnection)Connector.open (new StringBuffer (String.valueOf (gatewayUrl)).append (sessionId).toString(), 3);
            } else
            {
                httpconnection = (HttpConnection)Connector.open (gatewayUrl, 3);
            }
            if (recordset == null)
            {
                httpconnection.setRequestMethod ("GET");
                outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                outputstream.flush();
            } else
            {
                httpconnection.setRequestProperty ("Content-Type", "image/gif");
                httpconnection.setRequestMethod ("POST");
                byte abyte0[] = recordset.toBytes();
                httpconnection.setRequestProperty ("Content-Length", Integer.toString (abyte0.length));
                outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                outputstream.write (abyte0);
            }
            if (httpconnection.getResponseCode() != 200)
                throw new Exception (new StringBuffer ("Response Code: ").append (httpconnection.getResponseCode()).toString());
            String s;
            int i;
            s = httpconnection.getHeaderField ("Content-Length");
            if (s == null || s.equals ("0"))
                return null;
            inputstream = ((InputConnection) (httpconnection)).openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            while ((i = ((InputStream) (inputstream)).read()) != -1)
                bytearrayoutputstream.write (i);
            return RecordSet.parseAll (bytearrayoutputstream.toByteArray());
        }
        catch (ConnectionNotFoundException connectionnotfoundexception)
        {
            RecordSet recordset2 = new RecordSet ((short)0);
            recordset2.addEntry (new TypedValue ((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
            return (new RecordSet[] {
                recordset2
            });
        }
        catch (Exception exception)
        {
            RecordSet recordset1 = new RecordSet ((short)0);
            recordset1.addEntry (new TypedValue ((short)2, new StringBuffer ("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. :").append (exception.getMessage()).toString()));
            return (new RecordSet[] {
                recordset1
            });
        }
        finally
        {
            try
            {
                if (httpconnection != null)
                    ((Connection) (httpconnection)).close();
            }
            catch (Exception exception5) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception exception3) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception exception1) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception exception) { }
        }
    }

    public synchronized void connect (String s)
        throws ConnectionNotFoundException, Exception
    {
        connection = (StreamConnection)Connector.open (s, 3, false);
        output = ((OutputConnection) (connection)).openOutputStream();
        input = ((InputConnection) (connection)).openInputStream();
        notify();
    }

    public synchronized void disconnect()
    {
        try
        {
            if (input != null)
                input.close();
        }
        catch (Exception exception1) { }
        try
        {
            if (output != null)
                output.close();
        }
        catch (Exception exception1) { }
        try
        {
            if (connection != null)
                ((Connection) (connection)).close();
        }
        catch (Exception exception1) { }
        input = null;
        output = null;
        connection = null;
    }

    public void run()
    {
        if (Main.connectionMode == Main.SOCKET_MODE)
        {
            do
            {
                if (input != null)
                {
                    Object obj = new RecordSet();
                    try
                    {
                        ((RecordSet) (obj)).readFrom (input);
                    }
                    catch (Exception exception)
                    {
                        obj = new RecordSet ((short)301);
                        ((RecordSet) (obj)).addEntry (new TypedValue ((short)1, "Connection to server is lost. Please reconnect."));
                    }
                    try
                    {
                        listener.dispatch (new RecordSet[] {
                            (RecordSet) obj
                        });
                    }
                    catch (Exception exception1)
                    {
                        listener.reportDisconnect (exception1.toString());
                    }
                } else
                {
                    synchronized (this)
                    {
                        try
                        {
                            wait (1000L);
                        }
                        catch (Exception exception2) { }
                    }
                }
            } while (true);
        }
    }

    private synchronized Vector fetchPage (String s, String s1)
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        java.io.InputStreamReader inputstreamreader = null;
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;
        Object obj;
        int i;
        try
        {
            httpconnection = (HttpConnection)Connector.open (s, 3);
            httpconnection.setRequestProperty ("mig33", Main.VERSION);
            String host = httpconnection.getHost();
            if (host != null && host.equalsIgnoreCase (gatewayHost))
                httpconnection.setRequestProperty ("sid", sessionId);
            httpconnection.setRequestProperty ("sw", new StringBuffer().append (ChatCanvas.screenWidth).toString());
            httpconnection.setRequestProperty ("sh", new StringBuffer().append (ChatCanvas.screenHeight).toString());
            httpconnection.setRequestProperty ("ver", new StringBuffer().append (Main.VERSION).toString());
            if (ChatCanvas.deviceModel != null)
                httpconnection.setRequestProperty ("User-Agent", ChatCanvas.deviceModel);
            if (s1 == null)
            {
                httpconnection.setRequestMethod ("GET");
                outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                outputstream.flush();
            } else
            {
                httpconnection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
                httpconnection.setRequestMethod ("POST");
                httpconnection.setRequestProperty ("Content-Length", Integer.toString (s1.length()));
                outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                outputstream.write (s1.getBytes());
            }
            if (httpconnection.getResponseCode() != 200)
                throw new Exception();
            else
                inputstream = ((InputConnection) (httpconnection)).openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            while ((i = ((InputStream) (inputstream)).read()) != -1)
                bytearrayoutputstream.write (i);
            bytearrayinputstream = new ByteArrayInputStream (bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            inputstreamreader = new java.io.InputStreamReader (bytearrayinputstream);
            return tokenize (inputstreamreader);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            obj = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
            bytearrayoutputstream = new ByteArrayOutputStream();
            try
            {
                bytearrayoutputstream.write (((String) (obj)).getBytes());
            }
            catch (Exception exception1) { }
            bytearrayinputstream = new ByteArrayInputStream (bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            inputstreamreader = new java.io.InputStreamReader (bytearrayinputstream);
            return tokenize (inputstreamreader);
        }
        finally
        {
            try
            {
                if (httpconnection != null)
                    ((Connection) (httpconnection)).close();
            }
            catch (Exception exception3) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception exception4) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception exception5) { }
            try
            {
                if (bytearrayinputstream != null)
                    bytearrayinputstream.close();
            }
            catch (Exception exception6) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception exception7) { }
        }
    }

    public synchronized RecordSet[] fetchImage (RecordSet recordset)
    {
        RecordSet recordset1;
        ByteArrayOutputStream bytearrayoutputstream;
        ByteArrayInputStream bytearrayinputstream;
        HttpConnection httpconnection;
        OutputStream outputstream;
        InputStream inputstream;
        recordset1 = new RecordSet ((short)1);
        bytearrayoutputstream = null;
        bytearrayinputstream = null;
        httpconnection = null;
        outputstream = null;
        inputstream = null;
        try
        {
            String s = recordset.getStringEntry ((short)1);
            httpconnection = (HttpConnection)Connector.open (s);
            if (httpconnection.getResponseCode() != 200)
            {
                httpconnection.close();
                httpconnection = null;
                throw new Exception();
            }
            inputstream = ((InputConnection) (httpconnection)).openInputStream();
            bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while ((i = ((InputStream) (inputstream)).read()) != -1)
                bytearrayoutputstream.write (i);
            // Image type: 1 = GIF, 2 = JPEG, 3 = other
            s = s.toLowerCase();
            recordset1.addEntry (new TypedValue ((short)1, s.endsWith (".gif") ? 1 : s.endsWith (".jpg") ? 2 : 3));
            recordset1.addEntry (new TypedValue ((short)2, bytearrayoutputstream.toByteArray()));
            return (new RecordSet[] {
                recordset1
            });
        }
        catch (Exception exception)
        {
            return (new RecordSet[] {
                recordset1
            });
        }
        finally
        {
            try
            {
                if (httpconnection != null)
                    ((Connection) (httpconnection)).close();
            }
            catch (Exception exception2) { }
            try
            {
                if (inputstream != null)
                    inputstream.close();
            }
            catch (Exception exception3) { }
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch (Exception exception4) { }
            try
            {
                if (bytearrayinputstream != null)
                    bytearrayinputstream.close();
            }
            catch (Exception exception5) { }
            try
            {
                if (outputstream != null)
                    outputstream.close();
            }
            catch (Exception exception6) { }
        }
    }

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
        String s;
        String s1;
        for (s = ""; (s1 = readLine (inputstreamreader)) != null;)
        {
            s1 = s1.trim();
            if (s1.length() == 0)
                continue;
            if (s.length() > 0)
                s = new StringBuffer (String.valueOf (s)).append (" ").toString();
            int i;
            int j;
            do
            {
                if ((i = s1.indexOf ("<")) != -1)
                {
                    String s2 = new StringBuffer (String.valueOf (s)).append (s1.substring (0, i)).toString();
                    if (s2.length() > 0)
                        vector.addElement (s2);
                    s = "<";
                    s1 = s1.substring (i + 1);
                }
                if ((j = s1.indexOf (">")) != -1)
                {
                    s = new StringBuffer (String.valueOf (s)).append (s1.substring (0, j + 1)).toString();
                    if (s.length() > 0)
                        vector.addElement (s);
                    s = "";
                    s1 = s1.substring (j + 1);
                }
            } while (s1.indexOf ("<") != -1 || s1.indexOf (">") != -1);
            s = new StringBuffer (String.valueOf (s)).append (s1).toString();
        }

        if (s.length() > 0)
            vector.addElement (s);
        return vector;
    }
}
