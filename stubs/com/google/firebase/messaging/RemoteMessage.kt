// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging): a push
// message carrying its data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
