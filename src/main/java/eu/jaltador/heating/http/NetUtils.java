package eu.jaltador.heating.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eu.jaltador.heating.api.Logger;

/**
 * Utility class to help perform dirty http tasks
 */
public class NetUtils
{
    private static Logger logger = Logger.getLogger(NetUtils.class);

    /**
     * Reads all the bytes returned by an {@link InputStream} into a String
     * @param inputStream InputStream to read data from
     * @return String containing data, or null if the stream is null or an exception occurs
     */
    public static String readString(InputStream inputStream)
    {
        String ret = null;
        if (inputStream != null) {
            try {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                // Reads in 1 KB chunks until read returns -1; the input stream is closed only
                // after a complete read.
                byte buf[] = new byte[1024];
                int len;
                while ((len = inputStream.read(buf, 0, buf.length)) != -1)
                    ostream.write(buf, 0, len);
                ostream.flush();
                closeQuietly(inputStream);
                // Decoded with the platform default charset, since no charset is passed.
                ret = new String(ostream.toByteArray());
            } catch (IOException e) {
                logger.error("readString", e);
            }
        }
        return ret;
    }

    /**
     * Returns null for a null connection or a missing or empty Location header.
     */
    public static String getRedirectLocation(HttpURLConnection urlConnection)
    {
        if(urlConnection != null && !TextUtils.isEmpty(urlConnection.getHeaderField("Location"))){
            return urlConnection.getHeaderField("Location");
        }else{
            return null;
        }
    }

    /**
     * Strips the attributes (expires, path, domain, ...) of every cookie,
     * keeping only the part before the first ';'.
     *
     * @param cookies returned by the server
     * @return list containing names and values of cookies, or null if cookies is null
     */
    private static List<String> stripCookieAttributes(List<String> cookies)
    {
       	if(cookies == null){
    		return null;
    	}else{
    		List<String> _tmpCookies = new ArrayList<String>();
    		String[] nameValuePairs = null;
    		for(String str : cookies){
    			 // Example: "sid=abc; Path=/; HttpOnly" becomes "sid=abc"; a cookie with no ';' is
    			 // kept whole.
    			 nameValuePairs = str.split(";");
    			_tmpCookies.add(nameValuePairs[0]);
    		}
    		return _tmpCookies;
    	}
    }

    /**
     * Closes a closeable without raising any exceptions.
     * This should only be used in cases where there is nothing to do
     * if it fails.
     */
    public static void closeQuietly(Closeable closeable){
        if(closeable != null){
            try {
                closeable.close();
            } catch (Exception e){
                logger.error("closeClosable", e);
            }
        }
    }

    /**
     * Copies the content an {@link InputStream} to an {@link OutputStream}.
     * Returns quietly if either stream is null
     *
     * @param input  InputStream to copy input data from
     * @param output OutputStream to copy data to
     * @throws IOException when an error occurs when reading from or writing to the streams
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        if(input == null || output == null){
            return;
        }
        // Neither stream is closed here; closing stays with the caller. Output is flushed so
        // buffered writers pass on every byte.
        byte[] buffer = new byte[10240];
        int length;
        while ((length = input.read(buffer)) != -1){
            output.write(buffer, 0, length);
        }
        output.flush();
    }

    public static boolean isSameClass(Object object, Class clazz){
        if(object == null || clazz == null){
            return false;
        }
        // Compares canonical names, so only the exact class matches; an instance of a subclass
        // gives false.
        return TextUtils.equals(object.getClass().getCanonicalName(), clazz.getCanonicalName());

    }

    public static byte[] bufferResponseBody(HttpResponse httpResponse) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Precondition: the body stream is non-null. The whole body is held in memory.
        while ((len = httpResponse.getBodyStream().read(buf, 0, buf.length)) != -1)
            baos.write(buf, 0, len);
        baos.flush();
        httpResponse.getBodyStream().close();
        byte[] data = baos.toByteArray();
        baos.close();
        // The consumed stream is replaced by one over the same bytes, so later readers still see
        // the full body.
        httpResponse.setBodyStream(new ByteArrayInputStream(data));
        return data;
    }

    public static List<String> getCookies(HttpURLConnection urlConnection) {
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        if(headerFields != null && headerFields.size() != 0){
            // Null when there is no Set-Cookie entry.
            List<String> cookies = headerFields.get("Set-Cookie");
            return stripCookieAttributes(cookies);
        }
        return null;
    }

    public static byte[] bufferErrorBody(HttpResponse httpResponse) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = httpResponse.getErrorStream().read(buf, 0, buf.length)) != -1)
            baos.write(buf, 0, len);
        baos.flush();
        httpResponse.getErrorStream().close();
        byte[] data = baos.toByteArray();
        baos.close();
        // As with the body, the error stream is swapped for a re-readable copy.
        httpResponse.setErrorStream(new ByteArrayInputStream(data));
        return data;
    }

    public static boolean isSuccessful(HttpResponse response) {
        if(response == null){
            return false;
        }
        if(response.getException() != null){
            return false;
        }
        if(response.getStatusCode() < 200 || response.getStatusCode() >= 300){
            return false;
        }
        // Stricter than isSuccessStatus: a 2xx status with no body stream is not a success.
        return response.getBodyStream() != null;
    }

    public static boolean isSuccessStatus(HttpResponse response) {
        if(response == null){
            return false;
        }
        if(response.getException() != null){
            return false;
        }
        if(response.getStatusCode() < 200 || response.getStatusCode() >= 300){
            return false;
        }
        return true;
    }

    public static boolean isNetworkFailure(HttpResponse response) {
        if(response == null){
            return false;
        }
        // HttpURLConnection reports -1 when the reply is not valid HTTP; a null response is not
        // counted as a network failure.
        return response.exception != null || response.getStatusCode() == -1;
    }
}
