/*
 * Reacts to a geofence crossing on its own thread: it reads the stored fencing configuration as
 * JSON, parses it with Gson, and only when that configuration is enabled sends the notifications
 * for the crossing and then runs the matching job list. The constructor flag picks entry (true) or
 * exit (false) and decides the message wording, the notification settings and the jobs used. Any
 * failure is caught and logged, so a bad configuration just ends the thread.
 */
package app.geofence;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.gson.Gson;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.JobProcessor;
import com.lordalia.R;

import app.geofence.model.GeofenceConfig;
import app.geofence.model.GeofenceJob;

import java.util.List;

public class GeofenceWorker extends Thread {
	/**
	 * True when the device entered the fence, false when it left.
	 */
	private final boolean isGeoFenceInDialog;
	
	public GeofenceWorker(boolean isGeoFenceInDialog){
		this.isGeoFenceInDialog=isGeoFenceInDialog;
	}
	
	@Override
	public void run() {
		applyGeofenceJobs(isGeoFenceInDialog);
	}	
	
	
    private synchronized void applyGeofenceJobs(boolean isGeoFenceInDialog) {
    	try
    	{						
			FileLogger.logInfo("#GeoFence applyGeoFenceJobs #1");
			String geoFenceJson=NixSettings.getFencingJobJson();
			GeofenceConfig geoFence=null;

		    // Blank or missing stored JSON leaves geoFence null, which the next check treats the
		    // same as a disabled configuration.
		    if(!AndroidUtils.isBlank(geoFenceJson)) {
			geoFence = new Gson().fromJson(geoFenceJson, GeofenceConfig.class);	
		    }		
			if(geoFence!=null && geoFence.enabled)
			{						    		    			
				List<GeofenceJob> geoFenceJobs=null;			
                // Placeholders are filled by plain text replacement; for an exit, $fenceType
                // becomes "exit" in the subject and "exited" in the body, and $date is the current
                // time formatted in GMT.
                String subMessage=NixSettings.appContext.getResources().getString(R.string.subMsgForGeoFence).replace("$deviceName", NixSettings.getDeviceName()).replace("$fenceType",isGeoFenceInDialog?"entry" : "exit");
                String message=NixSettings.appContext.getResources().getString(R.string.msgForGeoFence).replace("$fenceType",isGeoFenceInDialog?"entered" : "exited").replace("$date", DeviceUtils.formatGmtTime(System.currentTimeMillis())+"(UTC)").replace("$deviceName", NixSettings.getDeviceName());	

				boolean sendSms=false;
				boolean sendEmail=false;
				boolean sendEmailAlert=false;
				String emailAddress=null;
				
				
				if(isGeoFenceInDialog)
				{
					sendSms=geoFence.entrySendSms;
					sendEmail=geoFence.entrySendEmail;
					sendEmailAlert=geoFence.entrySendEmailAlert;
					emailAddress=geoFence.entryEmailAddress;
				}else
				{
					sendSms=geoFence.exitSendSms;
					sendEmail=geoFence.exitSendEmail;
					sendEmailAlert=geoFence.exitSendEmailAlert;
					emailAddress=geoFence.exitEmailAddress;
				}
				// Notifications are sent before the job list is checked, so they still go out when
				// no jobs are configured for this direction.
				sendGeofenceNotifications(subMessage, message, sendSms, sendEmail, sendEmailAlert, emailAddress);											
				if(isGeoFenceInDialog)
					geoFenceJobs=geoFence.entryJobs;						
				else 						
					geoFenceJobs=geoFence.exitJobs;			
						    
				if(geoFenceJobs==null || geoFenceJobs.size() <= 0){
					return;
				}
			    for(GeofenceJob geoFenceJob:geoFenceJobs)
			    	{						    		
				    // Jobs run one after another on this thread in list order, and the direction
				    // flag is passed through to the processor.
				    JobProcessor.runInstallJob(geoFenceJob, isGeoFenceInDialog);									    		    		    		    		    		    		    
			    	}
				FileLogger.logInfo("#GeoFence applyGeoFenceJobs completed." + "Jobs Type " + isGeoFenceInDialog);		    						
			}else{
				FileLogger.logInfo("#GeoFence applyGeoFenceJobs disabled");
			}			
    	}catch (Throwable e) {FileLogger.logError(e);}		
	}    
    
        private void sendGeofenceNotifications(String subject,String message,boolean sendSms,boolean sendEmail,boolean sendEmailAlerts,String emailAddress)
        {
    	try
		{
			// Nothing is sent if either the subject or the body is blank; the email alert also
			// needs a non-blank address.
			if(!AndroidUtils.isBlank(subject) && !AndroidUtils.isBlank(message))
			{
				if(sendSms)
					DeviceUtils.queueMessage(subject, message);
		    	
		    	if(sendEmail)	    		
					DeviceUtils.sendMail(subject, message);
		    	
				if(sendEmailAlerts && !AndroidUtils.isBlank(emailAddress)){
					DeviceUtils.sendEmailAlert(subject, message, emailAddress);
		    	}				
			}						    				    	
		}catch(Throwable e){FileLogger.logError(e);}
    }   
}
