/*
 * Receives the RequestResult that DeviceServiceRequest routes through its handler.
 */
package app.jobs;

public interface ResultListener {

    void onComplete(DeviceServiceRequest.RequestResult result );
}
