/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that can't be
 * had here: the accounts of this run are kept in memory.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseAuth {
    static class FirebaseAuthUserCollisionException extends Exception {
        FirebaseAuthUserCollisionException(String email) {
            super("The email address " + email + " is already in use by another account.");
        }
    }

    static class FirebaseAuthWeakPasswordException extends Exception {
        FirebaseAuthWeakPasswordException() {
            super("The password must be 6 characters long or more.");
        }
    }

    private static FirebaseAuth instance;
    final HashMap<String, FirebaseUser> users = new HashMap<>();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(email));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException());
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString(), email, password);
        users.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    /**
     * A wrong email or password fails here with a plain Exception, whereas Firebase uses its
     * invalid-user and invalid-credentials exceptions. The task is also already complete, unlike
     * Firebase's, which completes after a network call.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null || !user.password.equals(password)) {
            return Tasks.forException(new Exception("The email or the password is not valid."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user with the email " + email + "."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }
}
