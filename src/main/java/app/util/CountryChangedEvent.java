package app.util;

/**
 * Posted on the EventBus when a server is picked.
 */
public class CountryChangedEvent {
}
