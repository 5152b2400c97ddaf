/*
 * Turns incoming SMS commands into device actions. onReceive reads the first PDU of an
 * SMS_RECEIVED broadcast, parseCommand maps its body to an integer job code, and a JobTask posted
 * to a static handler switches on that code to call the system, wifi, GPS, data or sound-service
 * controls. A recognised command also aborts the ordered broadcast. The static context,
 * launchPackage and shoutDelayMillis are shared between the parse and the later run, and
 * MusicService reads shoutDelayMillis to time its stop.
 */
package com.lordalia.smsservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.widget.Toast;

import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.NixApplication;
import com.lordalia.NixService;

import controls.DataController;
import controls.GpsController;
import controls.SystemControl;
import controls.WifiController;

import wear.util.WearLog;

public class SMSReceiver extends BroadcastReceiver
{
    /**
     * Message 0 carries a package name that has no launch intent and shows a toast; message 1
     * carries a launch intent and starts it. Both are sent only from JobTask case 19.
     */
    private static final Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case 0:
                    Toast.makeText(context,"Cannot find " + (String)msg.obj, Toast.LENGTH_LONG).show();

                break;
                case 1:
                    try
                    {
                        // NEW_TASK is needed because the stored context is a receiver context, not
                        // an activity.
                        context.startActivity(((Intent)msg.obj).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    }
                    catch (Exception e)
                    {
						Toast.makeText(context,"Cannot launch activity", Toast.LENGTH_LONG).show();

                    }
                break;
            }
        }
    };
    /**
     * Overwritten on every received broadcast; the handler and JobTask use whichever context was
     * stored last.
     */
    private static Context context;
    /**
     * Package started by job 19; a "launch app" SMS replaces it with the last $-separated field of
     * the message.
     */
    private static String launchPackage = "com.lordalia";
	/**
	 * Milliseconds the shout sound plays; set by "start shout" in parseCommand and read by
	 * MusicService when it schedules its stop.
	 */
	public static long shoutDelayMillis = 20000;

	private JobTask pendingJob;



    /**
     * Splits the body on a literal dollar sign (escaped because split takes a regex) and joins
     * parts 1 and 2 with a space, matching case-insensitively after the fixed prefix in part 0.
     * For example, prefix$Start$WiFi gives "start wifi" and code 5. Each target uses stop, start,
     * restart in that order: 1–3, wifi 4–6, GPS 7–9, data 10–12. Any unmatched text returns 0.
     */
    private int parseCommand(String smsBody)
    {
		WearLog.debugStart();
        int jobCode = 0;

        String[] smsParts = smsBody.split("\\$");

        // Fewer than three parts cannot form a prefix and two-word command, so 0 means no job.
        if(smsParts.length<3)
        {
            WearLog.debugEnd();
            return jobCode;
        }

        String smsPrefix = smsParts[0];
        String cmd = smsParts[1] + " " + smsParts[2];

        if (smsPrefix.equalsIgnoreCase("suremdm"))
        {
            if (cmd.equalsIgnoreCase("start lordalia"))
            {
                jobCode = 2;
            }
            else if (cmd.equalsIgnoreCase("stop lordalia"))
            {
                jobCode = 1;
            }
            else if (cmd.equalsIgnoreCase("restart lordalia"))
            {
                jobCode = 3;
            }
            else if (cmd.equalsIgnoreCase("start wifi"))
            {
                jobCode = 5;
            }
            else if (cmd.equalsIgnoreCase("stop wifi"))
            {
                jobCode = 4;
            }
            else if (cmd.equalsIgnoreCase("restart wifi"))
            {
                jobCode = 6;
            }
            else if (cmd.equalsIgnoreCase("start gps"))
            {
                jobCode = 8;
            }
            else if (cmd.equalsIgnoreCase("stop gps"))
            {
                jobCode = 7;
            }
            else if (cmd.equalsIgnoreCase("restart gps"))
            {
                jobCode = 9;
            }
            else if (cmd.equalsIgnoreCase("start data"))
            {
                jobCode = 11;
            }
            else if (cmd.equalsIgnoreCase("stop data"))
            {
                jobCode = 10;
            }
            else if (cmd.equalsIgnoreCase("restart data"))
            {
                jobCode = 12;
            }
			else if (cmd.equalsIgnoreCase("start shout"))
			{
				jobCode = 14;
				// The last field is read as seconds: prefix$start$shout$30 gives 30000 ms. With no
				// fourth field the last part is "shout", which is not a number, so the delay falls
				// back to 20000 ms.
				shoutDelayMillis = isNumber(smsParts[smsParts.length-1])?1000*Long.parseLong(smsParts[smsParts.length-1]):20000;

			}
            else if (cmd.equalsIgnoreCase("stop shout"))
            {
                jobCode = 13;
            }
            else if (cmd.equalsIgnoreCase("reboot now"))
            {
                jobCode = 16;
            }

            else if (cmd.equalsIgnoreCase("launch app"))
            {
                jobCode = 19;

                launchPackage = smsParts[smsParts.length-1];
            }
            else if (cmd.equalsIgnoreCase("run script"))
            {
                jobCode = 22;
                String scriptName = smsParts[smsParts.length-1];
            }
            else if (smsParts[1].equalsIgnoreCase("ignoreBlockMobileDataTillNextCycle"))
            {
                jobCode = 25;
            }




        }

		WearLog.debugEnd();
        return jobCode;
    }

    /**
     * Uses Integer.valueOf, so a value outside the int range counts as not a number; each failure
     * is also logged.
     */
    private boolean isNumber(String temp) {
        try
        {
            Integer.valueOf(temp);
            return true;
        }
        catch(NumberFormatException e)
        {
			FileLogger.logError(e);
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
		WearLog.debugStart();
        // Ensures the main service is running and stores this context for the handler and JobTask
        // before any parsing.
        NixService.ensureStarted(context);

        if(NixSettings.appContext == null)
            NixSettings.appContext = context;

        SMSReceiver.context = context;
        int jobCode = 0;

        if(intent!=null && !DeviceUtils.isBlank(intent.getAction()))
        {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();

                // Only the first PDU of the received SMS is parsed
                Object[] pdus = (Object[]) bundle.get("pdus");

                SmsMessage thisSms = SmsMessage.createFromPdu((byte[]) pdus[0]);

                jobCode = parseCommand(thisSms.getMessageBody());

				WearLog.debugInfo("jobCode-" + jobCode);

                if (jobCode!=0)
                {
                    // The job runs later on the handler's thread rather than inside onReceive.
                    pendingJob = new JobTask(jobCode);

    				handler.post(pendingJob);
                    // Stops an ordered SMS broadcast from reaching lower-priority receivers; this
                    // happens only for messages that parsed to a job.
                    abortBroadcast();
                }

            }
        }
		WearLog.debugEnd();

    }

    /**
     * Holds one job code and performs its action when run; codes with no case in the switch do
     * nothing.
     */
    class JobTask implements Runnable
    {

        private int theCode;

        public JobTask(int code)
        {
            theCode = code;
        }

        public int getCode()
        {
            return theCode;
        }

        public void run()
        {

            try
            {
				WearLog.debugStart();
                switch (getCode())
                {
                    case 1:
                        SystemControl.stop();
                        break;
                    case 2:
                        SystemControl.start();
                        break;
                    case 3:
                        SystemControl.restart();
                        break;
                    case 4:
                        new WifiController(context).stop();
                        break;
                    case 5:
                        new WifiController(context).start();
                        break;
                    case 6:
                        new WifiController(context).restart();
                        break;
                    case 7:
                        new GpsController(context).stop();
                        break;
                    case 8:
                        new GpsController(context).start();
                        break;
                    case 9:
                        new GpsController(context).restart();
                        break;
                    case 10:
                        new DataController(context).stop();
                        break;
                    case 11:
                        new DataController(context).start();
                        break;
                    case 12:
                        new DataController(context).restart();
                        break;
                    case 13:
						// Shout stop and start use the application context and go through
						// NixService.handler, so they happen on that handler's thread.
						NixService.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								NixApplication.getAppContext().stopService(new Intent(NixApplication.getAppContext(), MusicService.class));

							}
						});
                        break;
                    case 14:
						NixService.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								NixApplication.getAppContext().startService(new Intent(NixApplication.getAppContext(), MusicService.class));

							}
						});

                        break;
                    case 16:
                        NixApplication.getServiceProvider(context).stopMonitoring();

                        break;
                    case 19:
                        // The result is sent to the static handler 512 ms later: message 1
                        // launches it, message 0 reports the package as missing.
                        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(launchPackage);
                        if(LaunchIntent!=null)
                            handler.sendMessageDelayed(handler.obtainMessage(1,LaunchIntent),512);
                        else
                            handler.sendMessageDelayed(handler.obtainMessage(0,launchPackage),512);
                        break;
                    case 25:
                        // The flag is set before calling setMobileDataState(1).
                        NixSettings.setIgnoreBlockMobileDataTillNextCycle(true);
                        NixApplication.getServiceProvider(context).setMobileDataState(1);
                        break;

                }
				WearLog.debugEnd();
            }
            catch (Exception e)
            {
                // Any exception from a job is logged and its message shown as a long toast.
                FileLogger.logError(e);
                Toast.makeText(context,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();

            }
        }
    }

}
