/*
 * Extends the Firebase messaging service without overriding anything, so every callback keeps the
 * library's default behaviour.
 */
package com.ralrorio.baseproject.app.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
}
