/*
 * Runs account sign-up, sign-in and sign-out requests described by JSON action objects, passing
 * them to FirebaseUserManager when the action's "provider" selects it. Each outcome reported to a
 * listener runs, as an Event, the handler the action stores under a matching key such as "onvalid"
 * or "oninvalid". An outcome without a handler does nothing, except that a missing "onexists"
 * falls back to "oninvalid". Exceptions thrown while reading the action or starting a request are
 * logged and swallowed.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirebaseUserManager;
import com.dradafen.abundancia.CustomApplication;

import org.json.JSONObject;

public class UserManager {
    public static interface SignupListener {
        public void onAccountCreated();
        public void onEmailExists();
        public void onError();
        public void onWeakPassword();
    }

    /**
     * Both onLoggedIn and onEmailSent count as success in login and run "onvalid".
     */
    public static interface SigninListener {
        public void onLoggedIn();
        public void onEmailSent();
        public void onError();
    }

    /**
     * Requires "provider", "email" and "pass"; email and pass are keys passed to
     * PropertyManager.get, whose results are used as strings. A missing key throws and is logged,
     * and no sign-up starts.
     */
    public static void signup(JSONObject context, Context ctx) {
        try {
            String provider = context.getString("provider");
            final String email = PropertyManager.get(context.getString("email")).toString();
            final String password = PropertyManager.get(context.getString("pass")).toString();
            final Object onvalid = context.opt("onvalid");
            final Object oninvalid = context.opt("oninvalid");
            final Object onexists = context.opt("onexists");
            final Object onweakpassword = context.opt("onweakpassword");

            // Only the exact provider "firebase" signs up, while login accepts any provider
            // starting with "firebase".
            if(provider != null && provider.equals("firebase")) {
                FirebaseUserManager.init();
                // FirebaseUserManager is initialised before each sign-up and is given the
                // application's current activity.
                FirebaseUserManager.signup(email, password, CustomApplication.instance.currentActivity, new SignupListener() {
                            @Override
                            public void onAccountCreated() {
                                if(onvalid != null) {
                                    // Each handler becomes a new Event with no caller, built from
                                    // the raw JSON value and executed with null.
                                    new Event(onvalid, null, ctx).execute(null);
                                }
                            }

                            @Override
                            public void onEmailExists() {
                                if(onexists != null) {
                                    new Event(onexists, null, ctx).execute(null);
                                } else {
                                    // Without "onexists", an existing email is handled as a
                                    // general error and runs "oninvalid".
                                    onError();
                                }
                            }

                            @Override
                            public void onError() {
                                if(oninvalid != null) {
                                    new Event(oninvalid, null, ctx).execute(null);
                                }
                            }

                            @Override
                            public void onWeakPassword() {
                                if(onweakpassword != null) {
                                    new Event(onweakpassword, null, ctx).execute(null);
                                }
                            }
                        }
                );
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs out only for the provider "firebase"; a missing "provider" key throws and is logged.
     */
    public static void logout(JSONObject context) {
        try {
            String provider = context.getString("provider");
            if(provider != null && provider.equals("firebase")) {
                FirebaseUserManager.logout();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void login(JSONObject context, Context ctx) {
        try {
            final Object onvalid = context.opt("onvalid");
            final Object oninvalid = context.opt("oninvalid");
            final SigninListener listener = new SigninListener() {
                @Override
                public void onLoggedIn() {
                    if(onvalid != null) {
                        new Event(onvalid, null, ctx).execute(null);
                    }
                }

                @Override
                public void onEmailSent() {
                    if(onvalid != null) {
                        new Event(onvalid, null, ctx).execute(null);
                    }
                }

                @Override
                public void onError() {
                    if(oninvalid != null) {
                        new Event(oninvalid, null, ctx).execute(null);
                    }
                }
            };

            // optString gives an empty string when "provider" is missing, so no login starts.
            String provider = context.optString("provider");
            if(provider != null && provider.startsWith("firebase")) {
                // Unlike signup, this passes on the whole action object rather than resolved email
                // and password values.
                FirebaseUserManager.login(context, ctx, listener);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
