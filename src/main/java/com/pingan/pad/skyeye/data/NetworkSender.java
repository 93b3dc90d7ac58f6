package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/**
 * The network sender transmits an array of bytes to the server and receives the response. This is
 * implemented as a singleton since the list of messages may be added to by multiple 
 * threads while the sender itself is functioning on a single thread.
 */
public final class NetworkSender extends AbstractSender<SubmitMessage> {

    /**
     * Fast checksums calculated from the sent data.
     */
    private final CRC32             crc32      = new CRC32();
    
	
	static { 	
		try { 
			EventDispatcher.getInstance().register(getInstance());
		} catch (Throwable t) {
			Logger.logThrowable(t);
		}
		getInstance().thread.start();
		getInstance().handler = new NetworkHandler(getInstance().thread.getLooper());
	}

    public static class NetworkSenderHolder { 
        public static final NetworkSender instance = new NetworkSender(); 
    }
    
    /**
     * @return the instance of the network sender.
     */
    public static NetworkSender getInstance() {
    	return NetworkSenderHolder.instance;
    }

	/**
	 * The http handler thread.
	 */
	private final HandlerThread thread = new HandlerThread("SkyEyeNetWorkThread");
	/**
	 * The network handler.
	 */
	private Handler handler = null;

    /**
     * Queue the message for the network thread.
     */
	@Override
    public void enqueue(SubmitMessage message) {
    	enqueueDelayed(message);
    }

    private void enqueueDelayed(SubmitMessage message){
    	Message tMessage = new Message();
    	tMessage.obj = message;
    	int  delay=200;
    	if(message.body != null){
    		delay = 0;
    	}
    	handler.sendMessageDelayed(tMessage, delay);
	}
    
    /**
     * Transmit the bytes using a remote http client and parse the response.
     * 
     * @param baseUrl           the url to which the crc is appended.
     * @param trackId           passed on to the http client.
     * @param host              passed on to the http client.
     * @param messageUrl        passed on to the http client.
     * @param messageBytes  	the message to transmit.
     * @param tag    			an object to pass along to the response.
     * @param code  			the message code.
     * @param isRequest         if true the bytes are sent without compression
     * @param businessType      the action passed along to the response.
     */
    private final void transmit(
    		String baseUrl,
    		String trackId,
    		String host,
    		String messageUrl,
    		byte[] messageBytes, 
    		Object tag, 
    		int code, 
    		boolean isRequest,
    		String businessType) {

        ResponseMessage result = new ResponseMessage();
      
        try { 

            byte[] payload  = null;
            
            // make the payload.
            if (isRequest) {
            	payload = messageBytes;	
            } else {
                payload = compress(messageBytes);	
            }
            
            // if the payload is valid then send it off.
            if (payload != null && payload.length > 0) {
            	
                byte[] compressedBytes = CommonUtils.applyKey(payload, ApiConstants.PAYLOAD_KEY);
                
                // calculate the crc for the sent bytes.
                crc32.reset();
                crc32.update(compressedBytes);

                // build the url.
                String actualUrl = "";
                
                if (code == 0) {
                	actualUrl = baseUrl + "&crc=" + Long.toHexString(crc32.getValue());
                } else {
                	actualUrl = baseUrl + "&crc=" + Long.toHexString(crc32.getValue());
                }

                // send off the message and get the reponse back.

                long startTime = System.currentTimeMillis();

                DnsHttpClient.HttpResult response = DnsHttpClient.postWithFallback(SdkConfig.appContext, host, trackId, actualUrl, messageUrl, compressedBytes);
				long endTime = System.currentTimeMillis();
				Logger.debugLog("POST data size: " + compressedBytes.length + " cost time: " + (endTime - startTime));

                SdkConfig.lastSessionTime = SystemClock.elapsedRealtime();

                // notify the submitter of our values.
                result.extras.putInt("statusCode", response.statusCode);
                result.extras.putString("responseMsg", response.body);
                result.extras.putString("action", businessType);

                result.tag = tag;
                result.code = code;
        
                
             // 解析应答包*
                if (response.statusCode != 600) {
	                JSONObject jmsg = new JSONObject(response.body);
	                int nextTime = jmsg.getInt("next_time");
					int upToWhere=jmsg.getInt("up_to_where");
					int https=jmsg.optInt("https");
					Logger.debugLog("next time: " + nextTime + " " + upToWhere);
					SkyEyePrefs.setShorttimeIntN(upToWhere);
					//设置http行为*
					SdkConfig.setMode(https);
					SkyEyePrefs.setShorttimeIntL(nextTime);
				}
               
            }
        } catch (Throwable t) {

            Logger.logThrowable(t);

        }

        try {             
	        Message msg = Message.obtain();
	        msg.what = 105;
	        msg.obj = result;
	        ProcessingQueue.getHandler().sendMessage(msg);
        } catch (Throwable t) {
        	
            Logger.logThrowable(t);
        	
        }
        
    }

    /**
     * @param bytes the bytes to compress.
     * @return      the deflated bytes, or null on failure.
     */
    private final byte[] compress(byte[] bytes) { 

        Deflater compresser = null;
        ByteArrayOutputStream stream = null;
        
        try {

            compresser = new Deflater(Deflater.BEST_COMPRESSION);
            compresser.setInput(bytes);
            
            stream = new ByteArrayOutputStream(bytes.length);
            
            // finish the input and drain the compressed output.
            compresser.finish();
            byte[] buf = new byte[1024];
            while(!compresser.finished()) {
                int count = compresser.deflate(buf);
                stream.write(buf, 0, count);
            }

            byte[] result = stream.toByteArray();
            
            return result;

        } catch (Throwable t) {
            
            Logger.logThrowable(t);
            
        } finally {
            
            IoUtil.closeQuietly(stream);
            if (compresser != null) {
                compresser.end();
            }
            
        }
        
        return null;
        
    }

	private final void sendEmptyResult() { 

        ResponseMessage result = new ResponseMessage();
        
        try { 

	        Message msg = Message.obtain();
	        msg.what = 105;
	        msg.obj = result;
	        ProcessingQueue.getHandler().sendMessage(msg);  
        
        } catch (Throwable t) {
        	
            Logger.logThrowable(t);
        	
        }

    }

    
    /**
     * Sends an empty response to the processing queue.
     * 
     * @param sender the sender.
     */
    public static void flushEmpty(NetworkSender sender) {
    	sender.sendEmptyResult();
    }
    
    /**
     * Transmits the given data through the sender.
     */
    public static void sendRequest(
    		NetworkSender sender,
    		String baseInfo,
    	String deviceInfo,
    	String host,
    	String name,
    	byte[] all, 
    	Object code, 
    	int action, 
    	boolean isFirstInit,
    	String businessType ) {
    	
    	sender.transmit(
    		baseInfo,
    		deviceInfo,
    		host,
    		name,
    		all,
    		code,
    		action,
    		isFirstInit,
    		businessType );
    	
    }


}
