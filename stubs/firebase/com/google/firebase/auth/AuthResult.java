/*
 * Stand-in for Firebase Authentication's result of a sign-up or sign-in (com.google.firebase.auth),
 * which can't be had here.
 */
package com.google.firebase.auth;

/**
 * Lacks Firebase's getUser.
 */
public interface AuthResult {
}
