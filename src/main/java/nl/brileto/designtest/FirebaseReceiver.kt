/*
 * Turns incoming Firebase data messages into system notifications that reopen the login screen
 * carrying the message's link, tab and app id. onMessageReceived parses the data map into a
 * PushMessage, and sendNotification updates the launcher badge, makes sure the channel exists on
 * Android O and later, and builds the notification. The notification is posted only if the session
 * holds a token or a container token. When the payload asks for it, posting waits 500 ms for an
 * EventBus subscriber to answer a CheckIfAppIsOnlineBroadcast, and is skipped if one does.
 */
package nl.brileto.designtest

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Timer
import java.util.TimerTask


import me.leolin.shortcutbadger.ShortcutBadger

import nl.brileto.designtest.extensions.isTruthy
import nl.brileto.designtest.extensions.putAuthenticationResult
import nl.brileto.designtest.loginfragments.BaseLoginFragment
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.events.CheckIfAppIsOnlineBroadcast
import nl.brileto.designtest.utilities.events.DirectOpenBroadcast

import org.greenrobot.eventbus.EventBus

class FirebaseReceiver : FirebaseMessagingService() {

    /**
     * A null appId, tab or notify_priority means the key was absent from the payload; a badge of 0
     * means no count.
     */
    data class PushMessage(val title: String, val message: String, val link: String, val appId: Int?, val tab: Int?, val notify: Boolean, val notify_priority: Int?, val badge: Int)

    var intent: Intent? = null

    private fun sendNotification(context: Context, push: PushMessage): Notification {
        try {
            // A positive badge sets the launcher count, while zero or a negative value clears it;
            // badge failures are only logged and never stop the notification.
            if (push.badge > 0) {
                ShortcutBadger.applyCount(context, push.badge)
            } else {
                ShortcutBadger.removeCount(context)
            }
        } catch (e: Exception) {
            AlmaLog.e(e)
        }

        // Only API 26 and later need the channel named in the builder to exist, and createChannel
        // creates it just once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, "my_push_channel")
        }

        val notificationBuilder = NotificationCompat.Builder(context, "my_push_channel")
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(push.title)
                .setContentText(push.message)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))

        // With notify true the notification is loud, urgent and public; with notify false it is
        // quiet, uses lights only and is hidden on the lock screen. A payload notify_priority
        // overrides the default priority in both cases.
        if (push.notify) {
            notificationBuilder
                    .setPriority(push.notify_priority ?: NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        } else {
            notificationBuilder
                    .setPriority(push.notify_priority ?: NotificationCompat.PRIORITY_MIN)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        }

        notificationBuilder
                .setAutoCancel(true)

        // Any nonzero badge is set here, negatives included, so a badge of -1 clears the launcher
        // count but still sets the number -1.
        if (push.badge != 0) {
            notificationBuilder.setNumber(push.badge)
        }

        // Tapping opens LoginActivity in a fresh task that replaces any existing one, carrying the
        // current authentication result when the user is logged in.
        val intent = Intent(context, LoginActivity::class.java)
        BaseLoginFragment.LoginFragment.isLoggedIn?.let {
            intent.putAuthenticationResult(it)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        if (push.link.isNotBlank()) {
            intent.putExtra("open_link", push.link)
        }
        push.tab?.let {
            intent.putExtra("open_tab", it)
        }
        push.appId?.let {
            intent.putExtra("app_id", it)
        }

        intent.action = "push"

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, so the newest extras apply to each earlier notification still shown.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        notificationBuilder.setContentIntent(pendingIntent)

        return notificationBuilder.build()
    }

    @RequiresApi(26)
    private fun createChannel(context: Context, channelName: String) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        if (notificationManager.getNotificationChannel(channelName) == null) {
            val name = "Notifications"
            val descriptionText = "Generic notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelName, name, importance).apply {
                description = descriptionText

                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            }

            notificationManager.createNotificationChannel(mChannel)
            AlmaLog.d("createNotificationChannel: created=$channelName")
        }
    }

    companion object {
        /**
         * Cancels every notification this app currently shows and logs any failure instead of
         * throwing.
         */
        fun removePushMessages(context: Context) {
            try {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
            } catch (e: Exception) {
                AlmaLog.e(e)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        val data = remoteMessage.data
        if (data == null) {
            AlmaLog.i("gcm error")
        }

        // A non-numeric app_id, tab, notify_priority or badge makes toInt throw before anything is
        // shown. Only "true", in any case, turns notification or open_link_directly on, so "yes"
        // counts as false.
        val title = data["title"] ?: getString(R.string.app_name)
        val pushMessage = data["message"] ?: "No message"
        val appId = data["app_id"]?.toInt()
        val tab = data["tab"]?.toInt()
        val link = data["link"] ?: ""
        val notify = data["notification"]?.toBoolean() ?: true
        val notify_priority = data["notify_priority"]?.toInt()

        val badge = data["badge"]?.toInt() ?: 0

        val notificationData = PushMessage(title, pushMessage, link, appId, tab, notify, notify_priority, badge)

        val context = this.applicationContext
        if (context == null) {
            AlmaLog.e(Exception("FCM: Could not get application context"))
        }

        // The notification is built, and the badge updated, before the session check, so the badge
        // changes even when nothing is posted.
        val notification = this.sendNotification(context, notificationData)

        // The direct open is posted regardless of session state, and it falls back to the messages
        // view when no link is given.
        if (data["open_link_directly"]?.toBoolean() == true) {
            val link = Link.applyString(data["link"] ?: "intern-link:/v3/view/messages")
            EventBus.getDefault().post(DirectOpenBroadcast(link))
        }

        // Title and message together set the notification id, so two pushes with identical text
        // replace each other instead of stacking.
        val hash = (notificationData.title + notificationData.message).hashCode()

        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (SessionManager.getInstance().hasToken() || SessionManager.getInstance().hasContainerToken()) {
            if (data["no_foreground_push"].isTruthy()) {
                // The callback lambda and the timer task share one flag; it stays false unless a
                // subscriber runs the check.
                var alive = false
                // A subscriber that calls this within 500 ms suppresses the notification.
                val check = { ->
                    alive = true
                }
                val broadcast = CheckIfAppIsOnlineBroadcast(check)

                // wait a maximum of 500 milliseconds for an online signal
                val timer = Timer()
                // The task runs once, on the timer's own thread, after 500 ms.
                timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                if (!alive) {
                                    notificationManager.notify(hash, notification)
                                } else {
                                    AlmaLog.e("Not showing push because app is online")
                                }
                                // The only task: the timer's thread ends with it.
                                timer.cancel()
                            }
                        },
                        500
                )
                // If no subscriber calls the check, alive stays false and the notification appears
                // when the timer fires.
                EventBus.getDefault().post(broadcast)
            } else {
                // Without no_foreground_push, the notification is posted at once.
                notificationManager.notify(hash, notification)
            }
        }
    }
}
