/*
 * Stand-in for Firebase Authentication's signed-in user (com.google.firebase.auth), a sign-in
 * service that can't be had here: an account of the in-memory FirebaseAuth.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Deleting always succeeds in this stub, while Firebase can refuse it when the last sign-in is
     * not recent.
     */
    public Task<Void> delete() {
        auth.users.remove(email);
        if (auth.currentUser == this) {
            auth.currentUser = null;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuth.FirebaseAuthWeakPasswordException());
        }
        this.password = password;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        if (auth.users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuth.FirebaseAuthUserCollisionException(email));
        }
        auth.users.remove(this.email);
        this.email = email;
        auth.users.put(email, this);
        return Tasks.forResult(null);
    }
}
