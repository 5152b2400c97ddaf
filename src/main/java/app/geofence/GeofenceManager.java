package app.geofence;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lordalia.NixSettings;
import com.lordalia.Beverage;
import com.lordalia.NixService;
import com.lordalia.NixXmlMessages;
import com.lordalia.geofencing.GeofenceTransitionsIntentService;

import app.jobs.QueuedJob;

import app.geofence.model.GeofenceConfig;
import app.geofence.model.GeofenceRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to generate the geofence and apply the geofence within a device
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,ResultCallback<Status>{
    /**
     * There is one instance per process. Connecting its client triggers
     * NixService.applyGeoFences(true) from onConnected.
     */
    private  static GeofenceManager instance;    
    private GoogleApiClient googleApiClient;
    private ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    private PendingIntent pendingIntent = null;

    /**
     * Connecting is asynchronous, so add and remove calls made right after construction return
     * early until onConnected fires.
     */
    private GeofenceManager() {
        buildGoogleApiClient();
    }

    private synchronized void buildGoogleApiClient(){
        try{
    	googleApiClient =
                new GoogleApiClient.Builder(NixSettings.appContext.getApplicationContext())
    	        .addConnectionCallbacks(this)
    	        .addOnConnectionFailedListener(this)
    	        .addApi(LocationServices.API)
    	        .build();
        FileLogger.logInfo("#GeoFence buildGoogleApiClient");        
    	googleApiClient.connect();
    	}catch(Exception ex){FileLogger.logError(ex);}
    }

    private void clearGeofences() {
    	geofences.clear();
    }

    private List<Geofence> getGeofences() {
        return geofences;
    }

    /**
     * The same component, request code 0 and FLAG_UPDATE_CURRENT resolve to the same PendingIntent
     * each time. That lets removeGeofences match what addGeofences registered.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(NixSettings.appContext.getApplicationContext(), GeofenceTransitionsIntentService.class);        
        FileLogger.logInfo("#GeoFence getGeofencePendingIntent  ");
        return PendingIntent.getService(NixSettings.appContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The request is built from the current geofences list, so populateGeofenceList must run
     * first.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence		
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofences);        
        FileLogger.logInfo("#GeoFence getGeofencingRequest  ");
        return builder.build();
    }

    /**
     * Lazily created under the class lock; the first call also starts the client connection.
     */
    public static synchronized GeofenceManager getInstance() {
        if (instance == null)
            instance = new GeofenceManager();        
        return instance;
    }

    // Unit 1 is kilometers, unit 2 is miles; anything else is already meters.
    private float toMeters(float distance, int measurementUnit){
        float distanceInMeters=distance;
        // For example, 2 km gives 2000 m, and 1 mile gives 1609.34 m.
        if(measurementUnit==1)
            distanceInMeters=(float)(distance*1000);
        else if(measurementUnit==2)
            distanceInMeters=(float)(distance*1609.34);

        return distanceInMeters;
    }

    private void logPermissionError(SecurityException securityException) {
          Log.e("GeoFenceLocation","Invalid location permission. "+ "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * This replaces the whole list. Each request id is the region's toString(), so regions with
     * equal strings share an id. A null regions list throws, and addGeoFence catches it.
     */
    private void populateGeofenceList(GeofenceConfig geoFenceConfig) {
        clearGeofences();
        for (GeofenceRegion location:geoFenceConfig.regions) {            
        	geofences.add(new Geofence.Builder()
                    .setRequestId(location.toString())
                    .setCircularRegion(
                    location.latitude,
                    location.longitude,
                    toMeters(location.radius,location.radiusUnit))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        	FileLogger.logInfo("#GeoFence populateGeofenceList " + (geofences!=null?geofences.size():0));        
    }

    /**
     * A null config does nothing. Existing fences are removed before new ones are added. If the
     * client is disconnected, both the removal and the add return early, and the local list is
     * left unchanged.
     */
    public void addGeoFence(GeofenceConfig geoFenceConfig){
        FileLogger.logEntering();
        try{
        if(geoFenceConfig!=null) {      
            FileLogger.logInfo("#GeoFence addGeoFence 1");
            removeGeofences();           
            if (!googleApiClient.isConnected()) {               
                FileLogger.logInfo("#GeoFence addGeoFence 2");
                return;
            }                      
            FileLogger.logInfo("#GeoFence addGeoFence 3");
            // The list is filled only after the connection check, so it reflects what was actually
            // submitted for registration.
            populateGeofenceList(geoFenceConfig);          
            FileLogger.logInfo("#GeoFence addGeoFence 4"); 
            try {                                
                // Get the PendingIntent for the geofence monitoring API.
                // Note that we reuse the PendingIntent even if we make multiple calls to
                // addGeofences() and removeGeofences().
                LocationServices.GeofencingApi.addGeofences(
                        googleApiClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(),
                        // A pending intent that that is reused when calling removeGeofences(). This
                        // pending intent is used to generate an intent when a matched geofence
                        // transition is observed.
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                logPermissionError(securityException);
            }         
          FileLogger.logInfo("#GeoFence addGeoFence 5");
        }
        }catch(Throwable ex){FileLogger.logError(ex);}
        FileLogger.logExiting();
    }

    /**
     * This adds only when the local list is empty. A non-empty list means an earlier add got past
     * the connection check, not that registration succeeded.
     */
    public void addGeoFenceIfNotAdded(GeofenceConfig geoFencingJobConfig)    {        
        FileLogger.logEntering();
        try{
          if((GeofenceManager.getInstance().getGeofences()==null) || (GeofenceManager.getInstance().getGeofences().size()==0)){              
            FileLogger.logInfo("#GeoFence addGeoFenceIfNotAdded  2");
            GeofenceManager.getInstance().addGeoFence(geoFencingJobConfig);    
           }
        }catch(Throwable ex){
            FileLogger.logError(ex);
        }

        FileLogger.logExiting();
    }
   

    /**
     * This handles results for both add and remove requests. On failure, the server log message is
     * sent from a new thread, not the callback thread.
     */
    @Override
    public void onResult(Status status) {     
    if (status.isSuccess()) {             
    	FileLogger.logInfo("#GeoFence onResult  success");        
    } else {     	
	    final String errorMessage = GeofenceErrors.getErrorMessage(NixSettings.appContext.getApplicationContext(),status.getStatusCode());
	    FileLogger.logInfo("#GeoFence onResult  " + errorMessage);	    
        new Thread(new Runnable() {
		         @Override
		         public void run() {
		         (new QueuedJob(NixXmlMessages.buildLogMessage("Error while configuring geofencing." + (AndroidUtils.isBlank(errorMessage) ? "" : "Error message:" + errorMessage)),"Log",  Beverage.WINE,false)).send(null);			         	
		 }}).start();	    
    }
  }    

   /**
    * The local list is cleared as soon as the request is issued, without waiting for onResult.
    */
   public void removeGeofences() {
	 try{
	   FileLogger.logEntering();       
	   if (!googleApiClient.isConnected()) {           
           FileLogger.logInfo("#GeoFence removeGeofences  2");
           return;
       }
       try {
           // Remove geofences.
           LocationServices.GeofencingApi.removeGeofences(
                   googleApiClient,
                   // This is the same pending intent that was used in addGeofences().
                   getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().
           FileLogger.logInfo("#GeoFence removeGeofences  3");
           clearGeofences();
       } catch (SecurityException securityException) {
           // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
           logPermissionError(securityException);
       }
	 }catch(Throwable ex){FileLogger.logError(ex);}
       FileLogger.logExiting();
   }
    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
     public void onConnected(Bundle connectionHint) {
        FileLogger.logInfo("#GeoFence Connected to GoogleApiClient ");
        NixService.applyGeoFences(true);        
     } 

     @Override
     public void onConnectionSuspended(int cause) {        
       FileLogger.logInfo("#GeoFence onConnectionSuspended  " + cause);
     }
  
     /**
      * The failure is only logged; nothing here retries the connection.
      */
     @Override
     public void onConnectionFailed(ConnectionResult result) {
         // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
         // onConnectionFailed.
         FileLogger.logInfo("#GeoFence Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
     }
}
