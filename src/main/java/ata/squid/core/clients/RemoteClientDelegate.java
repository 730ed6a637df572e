/*
 * Executes one HTTP request and turns the reply into a Result that later delivers it to a
 * Callback. doWork is the blocking half, run on a worker thread by RemoteClientTask or directly in
 * synchronous mode. It picks one of two shared HttpClient instances, reads the status and body,
 * and wraps any kind of JSON value in a JSONObject. onPostExecute then calls passToCallback, which
 * runs ResponseHooks.dispatch before onSuccess, or passes the Failure to onFailure.
 */
package ata.squid.core.clients;

import static ata.common.ActivityUtils.tr;

import ata.common.DebugLog;
import ata.common.Tuple;
import ata.squid.core.Utility;
import ata.squid.core.clients.RemoteClient.Callback;
import ata.squid.core.clients.RemoteClient.Failure;
import ata.squid.core.clients.RemoteClient.FriendlyException;
import ata.squid.core.clients.RemoteClient.ServerFailure;
import ata.squid.pimd.R;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class RemoteClientDelegate
{
    private static final TrivialSSLSocketFactory trivialSslSocketFactory =
            new TrivialSSLSocketFactory();
    /**
     * Both clients are static and shared by every delegate; each has a thread-safe connection
     * manager allowing 30 connections in total and 30 per route.
     */
    private static final HttpClient defaultClient;
    private static final HttpClient nerfedClient;
    
    private static final ResponseHandler<Tuple<Integer, String>> responseHandler;

    private final RemoteClient.SecurityLevel level;
	private final String TAG = getClass().getCanonicalName();
	private final Callback<JSONObject> callback;

    
    static
    {
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 30);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        
        defaultClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
        		schemeRegistry), params);
        

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // MOCK_SECURE requests go through this registry, whose https scheme uses
        // TrivialSSLSocketFactory with 18443 as its default port instead of 443.
        registry.register(new Scheme("https", trivialSslSocketFactory, 18443));
        
        HttpParams params2 = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params2, 30);
        ConnManagerParams.setMaxConnectionsPerRoute(params2, new ConnPerRouteBean(30));
        HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);

        nerfedClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params2, registry), params2);
        
        
        // Reads the status code and the whole body as text for every status, so non-200 replies
        // reach doWork and are judged there.
        responseHandler = new ResponseHandler<Tuple<Integer, String>>() {
            public Tuple<Integer, String> handleResponse(HttpResponse response) throws IOException
            {
                return Tuple.of(response.getStatusLine().getStatusCode(),
                        EntityUtils.toString(response.getEntity()));
            }};
    }
    
    public RemoteClientDelegate(Callback<JSONObject> callback, RemoteClient.SecurityLevel security)
    {
    	this.level = security;
        this.callback = callback;
    }

    interface Result {
        public void passToCallback();
    }

    final class SuccessResult implements Result
    {
        final JSONObject result;
        SuccessResult(JSONObject res) {
            result = res;
        }

        @Override
        public void passToCallback()
        {
            try
            {
                ResponseHooks.dispatch(result);
                // A FriendlyException from onSuccess becomes a Failure with that exception as its
                // reason and goes to the same callback's onFailure; with a null callback, the
                // result is dropped outside debug builds.
                if (callback != null)
                    callback.onSuccess(result);
                else if (Utility.DEBUG)
                    throw new RuntimeException("XXX: Do we ever actually want a null success callback?");
            }
            catch (FriendlyException e)
            {
                if  (callback != null)
                    callback.onFailure(e.makeFailure());
            }
        }

    }

    final class FailureResult implements Result
    {
        final RemoteClient.Failure failure;

        FailureResult(CharSequence failureContent, @Nullable Throwable exception)
        {
        	this.failure = new RemoteClient.Failure(failureContent, exception);
        }
        FailureResult(Failure failure2)
        {
        	this.failure = failure2;
        }

        @Override
        public void passToCallback()
        {
            if  (callback != null)
                callback.onFailure(failure);
        }
    }
    protected void onPostExecute(Result res)
    {
        res.passToCallback();
    }
    
    protected Result doWork(HttpUriRequest... requests)
    {
        Result result;
    
        // Exactly one request is accepted; any other count is an internal error, with a
        // descriptive cause attached only in debug builds.
        if(requests.length != 1)
        {
            Throwable cause;
            if (Utility.DEBUG)
                cause = new RuntimeException(tr(R.string.error_background_arguments).toString());
            else
                cause = null;

            result = new FailureResult(tr(R.string.error_internal), cause);
        } else {
        	
    		HttpClient client;
    		// SECURE and INSECURE share defaultClient; the URL scheme chosen in RemoteClient
    		// decides between http and https.
    		if (level == RemoteClient.SecurityLevel.MOCK_SECURE) {
    			client = nerfedClient;
    		} else {
    			client = defaultClient;
    		}
    		Tuple<Integer, String> responsePair;
    		try
    		{
    			responsePair = client.execute(requests[0], responseHandler);
            } catch (HttpResponseException e)
    		{
                return new FailureResult(tr(R.string.error_invalid_response), e);
            } catch (IOException e)
    		{
            	return new FailureResult(tr(R.string.error_connection), e);
    		}
    		DebugLog.v(TAG, "Result is: " + responsePair);

    		if (responsePair == null) {
    		    return new FailureResult(tr(R.string.error_blank_response), null);
    		}

    		String responseJSON = responsePair.y;

            JSONObject json;
            try
            {
                // The first character picks the kind of JSON value. A body of true gives a boolean
                // key set to true; [1,2] gives an array key holding [1,2]; any body starting with
                // n gives an empty object; a quoted body is stored whole, quotes included, under
                // string. An empty body makes charAt throw, and the outer catch reports it as an
                // invalid response.
                switch (responseJSON.charAt(0))
                {
                    case 't':
                        json = (new JSONObject()).put("boolean", true);
                        break;
                    case 'f':
                        json = (new JSONObject()).put("boolean", false);
                        break;
                    case 'n': //null
                        json = new JSONObject();
                        break;
                    case '"':
                        json = (new JSONObject()).put("string", responseJSON);
                        break;
                    case '[':
                        json = (new JSONObject()).put("array", new JSONArray(responseJSON));
                        break;
                    case '{':
                        json = new JSONObject(responseJSON);
                        // An object with an exception key is a server failure whatever the status
                        // code, and that key's text becomes the message.
                        if (json.has("exception"))
                        {
                            final String message = json.getString("exception");
                            return new FailureResult(new ServerFailure(message, json, responsePair.x));
                        }
                        break;
                    default:
                        try {
                            // Anything else must be an integer after trimming. Long.decode also
                            // accepts hex, so 0x10 gives int 16. A body starting with whitespace,
                            // such as a space before {, lands here and fails.
                            long val = Long.decode(responseJSON.trim());
                            json = (new JSONObject()).put("int", val);
                        }
                        catch (NumberFormatException e)
                        {
                            if (Utility.DEBUG)
                            {
                                // Debug builds show the first 100 characters of the unparsable
                                // body in the message; release builds show a generic message and
                                // attach the exception.
                                if (responseJSON.length() > 100)
                                    responseJSON = responseJSON.substring(0,100) + "...";

                                return new FailureResult(new ServerFailure(tr(R.string.error_parse_response,responseJSON)));
                            }
                            else
                                return new FailureResult(tr(R.string.error_invalid_response),
                                    e);
                        }
                }
            } catch (Exception e) 
            {
                // Catches JSONException from the parsers as well as the exception that charAt
                // throws on an empty body.
                return new FailureResult(tr(R.string.error_invalid_response), e);
            }

            /* 
             * The response is now wrapped in a JSONObject; only a 200 status
             * counts as success, anything else becomes a server failure.
             */
            if (responsePair.x == 200) 
                result = new SuccessResult(json);
            else
                result = new FailureResult(new ServerFailure(responseJSON, json, responsePair.x));
        }

        return result;
    }
}
