package org.tellanor.flashapi;

/**
 * Class for faded FrameScript with a smoothness setting.
 */

public class FadedFrameScript extends AbstractFrameScript {

    private int smoothness;

    public FadedFrameScript() {
       // Default smoothness is 10; neither constructor nor setter restricts the value.
       this(10);
    }

    public FadedFrameScript(int smoothness) {
       this.smoothness = smoothness; 
    }

    /**
     * Does nothing; the smoothness is only stored.
     */
    public void execute(){

    }

    /** Getter for property smoothness.
     * @return Value of property smoothness.
     */
    public int getSmoothness() {
        return this.smoothness;
    }

    /** Setter for property smoothness.
     * @param smoothness New value of property smoothness.
     */
    public void setSmoothness(int smoothness) {
        this.smoothness = smoothness;
    }
}
