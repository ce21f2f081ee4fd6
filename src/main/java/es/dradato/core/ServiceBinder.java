package es.dradato.core;

import android.os.Binder;

/**
 * Binder that gives access to the chat service.
 */
public class ServiceBinder extends Binder {

    /**
     * getService always returns the same instance that was passed to the constructor.
     */
    private ChatsiService service;

    /**
     * Initializes the service binder.
     * @param service The chat service.
     */
    public ServiceBinder(ChatsiService service) {
        this.service = service;
    }

    /**
     * Returns the chat service.
     * @return The service.
     */
    public ChatsiService getService() {
        return service;
    }
}
