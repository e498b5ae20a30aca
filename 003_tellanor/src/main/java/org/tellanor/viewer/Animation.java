/*
 * Shows an image centred on a canvas while counted operations run, and redraws it from a
 * background thread after each pause of delay milliseconds. notifyStatus counts start and finish
 * events and calls showAnimation or hideAnimation. showAnimation starts one update thread, and
 * hideAnimation clears the volatile flags that end that thread's loop. Each pass of the loop draws
 * through getGraphics, and paint draws only while running is set.
 */
package org.tellanor.viewer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import org.tellanor.map.StatusListener;

public class Animation extends Canvas implements Runnable, ImageObserver, StatusListener {
    private Image image;      // image for animation
    private volatile boolean stop = true;
    private volatile boolean running = false;
    /**
     * The loop in run ends once this field stops naming the current thread, so a thread left over
     * from an earlier show leaves its loop after it wakes.
     */
    private volatile Thread updateThread;
    
    private int width;
    private int height;
    /**
     * Pause between redraws, in milliseconds; showImage sets it to 5000.
     */
    private int delay = 300; //mS
    
    /**
     * Operations started and not yet finished.
     */
    private int proxyOperCount = 0;
    
    public void setImage(Image im, int w, int h)
    {
        image = im;
        
        width = w;
        height = h;
    }
    
    public void showImage()
    {
        delay = 5000;
        showAnimation();
    }
    
    public void showAnimation()
    {
        if(!running){
            running = true;
            stop = false;
            
            updateThread = new Thread(this, "Animation update thread");
            updateThread.start();
            
            setVisible(true);
        }
    }
    
    public void hideAnimation()
    {
        running = false;
        stop = true;
        
        setVisible(false);
    }
    
    public void paint(Graphics g)
    {
        if(running) {
            paintImage(g);
        }
    }
    
    private void paintImage(Graphics g)
    {
        if(g==null) return;
        if(image==null) return;
        
        Dimension d = this.getSize();
        
        // For a 200x100 canvas and a 50x20 image, ix=75 and iy=40.
        int ix = (d.width  - image.getWidth(null))/2;
        int iy = (d.height - image.getHeight(null))/2;
        
        g.drawImage(image,ix,iy,null);
    }
    
    public void run()
    {
        while(!stop && Thread.currentThread() == updateThread){
            
            Graphics g = getGraphics();
            if(g != null){
                try {
                    paintImage(g);
                } finally {
                    g.dispose();
                }
            }
            
            try {
                java.lang.Thread.currentThread().sleep(delay);
            } catch (InterruptedException e) {
            }
        }
        // After the loop ends, this repaint runs paint while running is false, so the canvas is
        // redrawn without the image.
        repaint();
    }
    
    // ImageObserver method
    public boolean imageUpdate(Image img, int infoflags,
            int x, int y,
            int width, int height) {
        // Returning true asks for more updates, until ALLBITS reports that the whole image is
        // loaded.
        return (infoflags & ALLBITS) == 0;
    }
    
    public void afterProjectLoaded(boolean ok){}
    
    public void notifyStatus(int subject, Object arg)
    {
        if(arg==null){
            // status 10 starts and status 11 finishes a counted operation
            if(subject == 10) {
                proxyOperCount++;
                showAnimation();
            }
            else if(subject == 11) {
                proxyOperCount--;
                if(proxyOperCount <= 0) {
                    hideAnimation();
                    // A finish event that arrives with the count at zero leaves it at -1, so
                    // resetting to zero lets the next start event count from a clean total.
                    proxyOperCount = 0;
                }
            }
        }
        
    }
}
