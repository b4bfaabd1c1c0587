package app.common.api;

/*
 * Implementation of call base for the Status callbacks.
 */
public abstract class CommonCallbacksBase extends CommonCallbacksStub {
	
}
