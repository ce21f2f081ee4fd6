/*
 * Holds the delay used before each showcase step; the default of 0 posts every step without
 * waiting.
 */
package es.dradato.showcaseview;

/**
 * Settings shared by every step of a ShowcaseBuilder sequence.
 */
public class ShowcaseConfig {

    private long delay = 0;

    /**
     * Milliseconds to wait before each step appears.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
