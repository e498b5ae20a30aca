/*
 * Decodes a JPEG 2000 image from a URL into an AWT Image with the jj2000 decoder, and blocks until
 * the image is fully produced or fails.
 */
package org.tellanor.data;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import jj2000.disp.ImgScrollPane;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

public class Jpeg2000 {
    /**
     * Decoder parameter table, read once when the class loads. Each row holds the name at index 0
     * and the default at index 3.
     */
    private static String[][] pinfo = Decoder.getAllParameters();

    public static Image Execute(String baseURL, String codeBase, int resolution) throws Exception  {
    	ParameterList defpl = new ParameterList();		
    		// Only parameters that have a default are copied; they form the fallback list behind
    		// paramList.
    		for (int i=pinfo.length-1; i>=0; i--)
    			if (pinfo[i][3] != null)
    				defpl.put(pinfo[i][0], pinfo[i][3]);
    		
    		ParameterList paramList = new ParameterList(defpl);
    		        

            // A negative resolution requests level 10.
            paramList.put("res",resolution<0?"10":String.valueOf(resolution));

            if (baseURL != null){            	
            	URL input = null;
            	try {                    
                  // baseURL is resolved relative to codeBase when one is given, and is otherwise
                  // taken as an absolute URL.
                  if (codeBase != null)
                   	input = new URL(new URL(codeBase), baseURL);
                  else
                   	input = new URL(baseURL);
            	}
            	catch (MalformedURLException mfue) {
            		throw new Exception("Malformed URL");
                }
        	String param = input.toExternalForm();
            paramList.put("i", param);
        	    // Debug defaults
            paramList.put("debug", "on");
            paramList.put("verbose", "off");
            ImgScrollPane isp = new ImgScrollPane(0);
        	Decoder dec = new Decoder(paramList, isp);
        	dec.setChildProcess(true);
        	dec.run();
            Image img = isp.getImage();
            // Loop waiting for the image completion
            int status;
            // Polls every 100 ms until checkImage reports all bits, an error or an abort. Errors
            // and aborts throw, so the loop ends normally only once ALLBITS is set.
            do {              
                status = isp.checkImage(img, null);
                // Check for errors
                if ((status & ImageObserver.ERROR) != 0)  {
                       throw new Exception("An unknown error occurred while producing the image");
                }
                if ((status & ImageObserver.ABORT) != 0){
                    throw new Exception("Image production was aborted for some unknown reason");
                }
                // Wait some time before retrying
                if ((status & ImageObserver.ALLBITS) == 0){
                	try { Thread.currentThread().sleep(100L); } catch (InterruptedException ie) { }
                }
            } while ((status & (ImageObserver.ALLBITS | ImageObserver.ERROR |
                ImageObserver.ABORT)) == 0);
            return img;
        }
        else {
            throw new Exception("Image URL is not defined");
        }
	}
}
