package mag.com.control.headsetanswer;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener whose access lets answerCallViaMediaSession reach the active media
 * sessions.
 */
public class NLService extends NotificationListenerService {
}
