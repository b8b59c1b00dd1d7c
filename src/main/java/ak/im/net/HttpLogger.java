/*
 * Gathers OkHttp logging lines for one exchange and writes them out as a single Log.i entry,
 * pretty-printing lines that look like JSON objects or arrays.
 */
package ak.im.net;

import ak.im.utils.JsonFormatter;
import ak.im.utils.Log;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {

    private StringBuilder buffer = new StringBuilder();

    @Override
    public void log(String message) {
        // Only a POST request line clears the buffer; other methods add onto what is there.
        if(message.startsWith("--> POST")){
            buffer.setLength(0);
        }
        if((message.startsWith("{")&&message.endsWith("}"))||(message.startsWith("[")&&message.endsWith("]"))){
            message = JsonFormatter.formatJson(message);
        }
        buffer.append(message.concat("\n"));
        if(message.startsWith("<-- END HTTP")){
            Log.i("HttpLogger",buffer.toString());
            buffer.setLength(0);
        }
    }
}
