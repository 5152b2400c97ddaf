package app.util;

import app.jobs.QueuedJob;

import com.lordalia.Beverage;
import com.lordalia.NixXmlMessages;

/**
 * Mails through the management server: the mail is queued as an EmailAlert message and kept
 * until the server has taken it.
 */
public class MailNotifier {

    public static void sendMail(String to, String cc, String bcc, String subject, String body, boolean html) {
        StringBuilder recipients = new StringBuilder(to);
        for (String copy : new String[]{cc, bcc}) {
            if (!AndroidUtils.isBlank(copy)) {
                recipients.append(',').append(copy);
            }
        }
        new QueuedJob(NixXmlMessages.buildDataUsageAlertMail(recipients.toString(), subject, body),
                html ? "SENDHTMLMAIL" : "SENDMAIL", Beverage.WINE).send(null);
    }
}
