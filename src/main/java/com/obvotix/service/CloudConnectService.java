/*
 * Keeps a Socket.IO connection to a fixed cloud host, joins the stored realtime channel once
 * connected, and hands each incoming "message" event to commandReceived on its own thread.
 * Connection events go to the delegate. A static timestamp is shared by all instances and
 * throttles connect attempts. authenticateCloudUser exchanges a user name and password over a SOAP
 * request for a channel id. It then stores that id, or an empty string on failure, in Settings,
 * and getConnection in ConnectionFactory later reads it to pick this connector. The other static
 * helpers support that request or format bytes as hex.
 */
package com.obvotix.service;

import android.content.Context;
import android.util.Log;

import com.codebutler.android_websockets.SocketIOClient;
import com.crittercism.app.Crittercism;
import com.obvotix.util.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnectService extends ServiceConnector implements IServiceConnector {
	 /**
	  * Static, so the throttle spans instances: a fresh CloudConnectService made by a retry still
	  * sees the time of the previous instance's attempt. Zero means no attempt has been made yet.
	  */
	 public static long lastConnectAttempt = 0;
	 String channel;
	 SocketIOClient client;
	 String TAG ="InControl CLOUD Server";
	 List<BasicNameValuePair> extraHeaders = Arrays.asList(
		        new BasicNameValuePair("Cookie", "session=abcd")
		    );
	 /**
	  * Construction time in epoch milliseconds; it is only written into log lines, where it tells
	  * instances apart.
	  */
	 public long timeKeeper;
	 
	public CloudConnectService(Context context, String channel, ServiceConnectorDelegate delegate) {
		super(context);
		this.channel = channel;
		this.delegate = delegate;
		DateTime dt = new DateTime();
		this.timeKeeper = dt.getMillis();
		Log.d("InControl", "ICWidgetService/NFC: CloudConnectService constructor! " + this.timeKeeper);
	}
	/**
	 * Set true in onConnect and false in onDisconnect, onError and disconnect; isConnected reports
	 * this value as is.
	 */
	private boolean isConnected;
	@Override
	public void connect() {
		final CloudConnectService service = this;
		Log.i("InControl", "ICWidgetService/nfc: cloud connect()");
		String url = "cloud.vendor.example";
		int port = 1443;
		
		// The first call only records the time. A later call made 20000 ms or less after the
		// previous attempt is refused. For example, a last attempt at 100000 and a call at 115000
		// differ by 15000 and are rejected, while a call at 121000 differs by 21000 and goes
		// ahead.
		if (lastConnectAttempt == 0)
			lastConnectAttempt = System.currentTimeMillis();
		else
		{
			if ((System.currentTimeMillis()-lastConnectAttempt)<=20000)
			{
				// A refused attempt creates no client and reports an error with a null exception.
				// ConnectionFactory.onError then broadcasts a disconnect and restarts its watcher
				// without showing a problem message.
				delegate.onError(null);
				return;
			}
		}
		// Recorded before the socket is built, so an attempt that later fails still counts toward
		// the 20-second window.
		lastConnectAttempt = System.currentTimeMillis();
		
		String server = "https://" + url + ":" + port;
		try
		{
			// Tags crash reports with the cloud user name. Any failure here is swallowed so it
			// cannot stop the connection.
			Crittercism.setUsername(Settings.getCloudUserName(context));
		}
		catch(Exception ex)
		{
			
		}
		// The client calls back through this handler from its own threads, and every state change
		// below is driven from these callbacks.
		client = new SocketIOClient(URI.create(server), new SocketIOClient.Handler() {
					@Override
					public void onConnect() {
						Log.d(TAG, "NFC: Connected! "+ timeKeeper);
						isConnected=true;
						
						// An empty channel means no cloud login has produced a channel id yet, so
						// the delegate is asked for setup instead of being told it is connected.
						if (channel.equals(""))
						{
							if (delegate!=null)
								delegate.onNoSetup("Please login to the cloud");
						}
						else
						{
							JSONArray listenTo = new JSONArray();
							listenTo.put(channel);
							try
							{
								// The server expects the channel as a one-element array. If emit
								// throws, the error is only logged and delegate.onConnect below
								// still runs.
								client.emit("join_channel", listenTo);
							}
							catch(JSONException ex)
							{
								Log.e("InControl", "Join error", ex);
							}
							if (delegate!=null)
								delegate.onConnect();
						}

					}

					@Override
					public void on(final String event, final JSONArray arguments) {
						// Only "message" events are handled, and all other event names are
						// ignored. Parsing and commandReceived run on a new thread per message, so
						// the socket's callback thread returns at once.
						if (event.equals("message")) {
							Thread t = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// Messages with zero or several arguments are dropped
										// silently. A String argument is parsed as JSON text, and
										// anything else is cast to JSONObject. Any other type
										// throws ClassCastException and is logged by the catch
										// below.
										if (arguments.length() == 1) {
											Object argument = arguments.opt(0);
											if (argument.getClass() == String.class) {
												JSONObject jso = new JSONObject((String) argument);
												service.commandReceived(jso);
											} else {
												service.commandReceived((JSONObject) argument);
											}
										}
									} catch (Exception ex) {
										Log.e(TAG, "Unreadable cloud message", ex);
									}
								}
							});
							t.start();
						}
					}

					@Override
					public void onMessage(String message) {
						Log.d(TAG, String.format("Got string message! %s", message));
						service.commandReceived(message);
					}

					@Override
					public void onDisconnect(int code, String reason) {
						// The delegate is told before isConnected is cleared, so during that
						// callback isConnected still returns true.
						Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
						if (delegate!=null)
							delegate.onDisconnect(reason);
						isConnected=false;
					}

					@Override
					public void onJSON(JSONObject json) {
					}

				

					@Override
					public void onError(Exception error) {
						Log.e(TAG, "Error! Message Follows: " + error.getMessage(), error);
						if (delegate!=null)
							delegate.onError(error);
						isConnected=false;
					}
				});
		// Connecting is asynchronous: this returns at once, and the outcome arrives through
		// onConnect, onDisconnect or onError above.
		client.connect();
	}

	@Override
	public void disconnect() {
		try {
			// If connect was refused by the throttle, client was never set and this call fails.
			// The exception is swallowed and isConnected is left unchanged.
			client.disconnect();
			isConnected = false;
		} catch (Exception ex) {

		}
	}

	@Override
	public void sendMessage(String message) {
		Log.i("InControl", "NFC: WTF! nothing here!");
	}

	@Override
	public void sendMessage(JSONObject message) {
		try {
			// Only the commandType field is logged, so the password inside the message is kept out
			// of the log.
			Log.d("InControl", "ICWidgetService/nfc: (" + this.timeKeeper +") cloud sendMessage(): " + message.optString("commandType"));
			if (client != null) {
				Log.i("InControl", "ICWidgetService: cloud emitting message: " + message.optString("commandType"));
				// The whole object is emitted as one message. With no client yet, the message is
				// logged as lost rather than queued.
				client.emit(message);
			} else
				Log.i("InControl", "NFC: WTF! client is null!");
		} catch (Exception ex) {
			Log.e("InControl", "ICWidgetService: cloud sendMessage exception!", ex);
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, with negative bytes taken as unsigned. For
	 * example, {10, -1} gives "0aff", and an empty array gives "".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		try {
			for (byte b : bytes)
				formatter.format("%02x", b);
		} finally {
			formatter.close();
		}
		return sb.toString();
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}
	public static HttpClient getNewHttpClient() {
	      try {
	          // Strict hostname checking makes HTTPS fail when the certificate name does not match
	          // the host exactly.
	          SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	          sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

	          HttpParams params = new BasicHttpParams();
	          HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	          HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	          SchemeRegistry registry = new SchemeRegistry();
	          registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	          registry.register(new Scheme("https", sf, 443));

	          // Plain HTTP goes to port 80 and HTTPS to 443 through a thread-safe connection
	          // manager. If any setup step throws, the catch falls back to a default client
	          // instead.
	          ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	          return new DefaultHttpClient(ccm, params);
	      } catch (Exception e) {
	          return new DefaultHttpClient();
	      }
	  }
	  public static boolean authenticateCloudUser(Context context, String userName, String password)
	  {
		  boolean result = false;
		  String channel = "";
		  String url = "https://store.vendor.example/svc/InControl.svc";
		  // The {user} and {password} placeholders are replaced with XML-escaped values. A null
		  // user name or password throws before any request is made.
		  String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><getChannelInformation xmlns=\"http://tempuri.org/\"><userName>{user}</userName><password>{password}</password></getChannelInformation></s:Body></s:Envelope>";
		  envelope = envelope.replace("{user}", escapeXml(userName));
		  envelope = envelope.replace("{password}", escapeXml(password));
		  
		  HttpClient client = getNewHttpClient();
		    
		  // Only the connection timeout is set here, at 10000 ms.
		  HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		  HttpPost httppost;
		  httppost = new HttpPost(url);    
		  httppost.setHeader("User-Agent", "InControlHomeAutomation");
		  httppost.setHeader("SOAPAction","\"http://tempuri.org/IInControl/getChannelInformation\"");
		  httppost.setHeader(new BasicHeader("Content-Type", "text/xml; charset=utf-8"));
		  StringEntity se = null;
		  
			try
			{
				// If UTF-8 encoding fails, no entity is set and the POST goes out without a body.
				se = new StringEntity(envelope, "text/xml", HTTP.UTF_8);
			}
			catch (UnsupportedEncodingException e) 
			{
				
				e.printStackTrace();
			}
		   if (se!=null)
			   httppost.setEntity(se);
		  
		   try
		   {
			   HttpResponse response = client.execute(httppost);
			   if (response!=null)
			   {
				   if(response!=null && response.getStatusLine().getStatusCode() != HTTP_STATUS_OK)
				   {			         
					   convertStreamToString(response.getEntity().getContent());
					   result = false;
				   }
				   // The channel id is the text between the first opening tag and the first
				   // closing tag. For example, a body containing "<a:channelId>abc</a:channelId>"
				   // yields "abc". A body missing either tag marks the password as incorrect.
				   String sResponse = convertStreamToString(response.getEntity().getContent());
				   if (sResponse!=null)
				   {
					   String sBeforeToken = "<a:channelId>";
					   String sAfterToken = "</a:channelId>";
					   int intBeforeToken = sResponse.indexOf(sBeforeToken);
					   int intAfterToken = sResponse.indexOf(sAfterToken);
					   if (intBeforeToken>=0 && intAfterToken>=0)
					   {
						   String sChannelToken = sResponse.substring(intBeforeToken+sBeforeToken.length(), intAfterToken);
						    channel = sChannelToken;
						    // The id is stored right away and the incorrect-password flag is
						    // cleared, so the next getConnection can choose the cloud connector.
						    Settings.setRealtimeChannel(context, channel);
						    result = true;
							Settings.setRealTimePasswordIncorrect(context, false);
					   }
					   else
					   {
						   result = false;
						   Settings.setRealTimePasswordIncorrect(context, true);
					   }
				   }
			   }
		   }
		   catch(Exception ex)
		   {
			   // A network or parsing failure is only logged, and result stays false.
			   Log.e("InControl", "error", ex);
		   }
		   // Releases the client's connections after every request, whether it succeeded, failed
		   // or threw.
		   client.getConnectionManager().shutdown();
		   
		   // Any failure clears the stored channel, so ConnectionFactory.getConnection will no
		   // longer pick the cloud connector.
		   if (!result)
			   Settings.setRealtimeChannel(context, "");
		   return result;
	  }
	  // Escapes text for use as XML element content in the SOAP body
	  private static String escapeXml(String value) {
		  return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				  .replace("\"", "&quot;").replace("'", "&apos;");
	  }
	  /**
	   * Decodes the stream as UTF-8 in 1024-char chunks. The stream is closed in finally even when
	   * a read throws, and the IOException still reaches the caller.
	   */
	  private static String convertStreamToString(java.io.InputStream is) throws IOException {
	         String s;
	         if (is != null) {
	                 Writer writer = new StringWriter();
	                 char[] buffer = new char[1024];
	                 try {
	                         Reader reader = new BufferedReader(
	                                         new InputStreamReader(is, "UTF-8"));
	                         int n;
	                         while ((n = reader.read(buffer)) != -1) {
	                                 writer.write(buffer, 0, n);
	                         }
	                 } finally {
	                         is.close();
	                 }
	                 s = writer.toString();
	         } else {        
	         	// A null stream yields an empty string instead of throwing.
	         	s = "";
	         }
	         return s;
	 }


	private static final int HTTP_STATUS_OK = 200;
}
