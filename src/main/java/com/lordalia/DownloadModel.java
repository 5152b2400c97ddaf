package com.lordalia;

/**
 * How an app list sent to the server relates to the one sent before it.
 */
public class DownloadModel {

    public enum ChangeState {
        New, Changed, Unchanged
    }

    // AddEmailAccountActivity's two calls. Android has no public call
    // that creates a mail account; the device's email platform (Knox on Samsung devices) is reached
    // through the agent's service provider, which gets the completed account as a config update
    // under the job's own key names. true when the provider took it.

    public static boolean configureEmailAccount(String action, String userName, String password, String serverType,
            String incomingServer, String outgoingServer, String securityType, String incomingPort,
            String outgoingPort, String signature, String emailAddress) {
        android.os.Bundle account = new android.os.Bundle();
        account.putString("JobAction", action);
        account.putString("JobUserName", userName);
        account.putString("JobPassword", password);
        account.putString("JobServerType", serverType);
        account.putString("JobIncomingServerAddress", incomingServer);
        account.putString("JobOutgoingServerAddress", outgoingServer);
        account.putString("JobSecurityType", securityType);
        account.putString("JobIncomingPort", incomingPort);
        account.putString("JobOutgoingPort", outgoingPort);
        account.putString("JobSignature", signature);
        account.putString("JobEmailAddress", emailAddress);
        return sendAccount("EmailAccount", account);
    }

    public static boolean configureExchangeAccount(String action, String userName, String emailAddress, String password,
            String serverType, String serverAddress, String domainName, int syncLookBackDays) {
        android.os.Bundle account = new android.os.Bundle();
        account.putString("JobAction", action);
        account.putString("JobUserName", userName);
        account.putString("JobEmailAddress", emailAddress);
        account.putString("JobPassword", password);
        account.putString("JobServerType", serverType);
        account.putString("JobServerAddress", serverAddress);
        account.putString("JobDomainName", domainName);
        account.putInt("JobSyncLookBack", syncLookBackDays);
        return sendAccount("ExchangeAccount", account);
    }

    private static boolean sendAccount(String type, android.os.Bundle account) {
        account.putString("ConfigType", type);
        try {
            NixApplication.getServiceProvider(NixSettings.appContext).updateConfig(account);
            return true;
        } catch (Exception e) {
            app.util.FileLogger.logError(e);
            return false;
        }
    }
}
