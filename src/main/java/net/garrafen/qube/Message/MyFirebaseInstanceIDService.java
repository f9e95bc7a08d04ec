/*
 * Subclasses the Firebase instance-ID service and overrides nothing, so all behavior is inherited.
 */
package net.garrafen.qube.Message;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
