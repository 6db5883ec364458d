/*
 * Keeps one shared login state per process: login() records the request, runs AuthLogin.AsyncApi
 * with the licence, and on the reply stores the response in memory. It also saves the request as
 * JSON in SharedPreferences, and for result codes 0 or 1 saves the allowed property ids.
 * isLoggedIn() needs both an in-memory response and a non-empty licence read from file.
 * onDestroy() drops the shared instance, so the next getInstance() starts with empty in-memory
 * state while the saved preferences remain.
 */
package com.calvitia.positioning.cppObjects.modules.network.Login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvitia.positioning.cppObjects.modules.licence.CalvitiaLicence;

import java.util.HashSet;
import java.util.List;

public class AuthenticationManager {

   private static AuthenticationManager instance = null;

   private final CalvitiaLicence licence;
   private final SharedPreferences preferences;

   /**
    * Set before the async call starts, so getLoggedInUsername() returns the email even while the
    * reply is pending or after it fails.
    */
   private AuthLogin.Request loginRequest = null;
   private AuthLogin.Response loginResponse = null;

   private AuthenticationManager(Context context) {
      licence = new CalvitiaLicence(context);
      preferences = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
   }

   /**
    * Synchronized so two first calls cannot create two instances; the context is used only on
    * creation, and later callers' contexts are ignored.
    */
   public static synchronized AuthenticationManager getInstance(Context context) {
      if (instance == null) instance = new AuthenticationManager(context);
      return instance;
   }

   public static void onDestroy() {
      instance = null;
   }

   @Nullable
   public static AuthenticationManager getNullableInstance() {
      return instance;
   }

   public String getLoggedInUsername() {
      if (loginRequest != null) return loginRequest.email;
      else return null;
   }

   public boolean isLoggedIn() {
      // Any stored response counts, whatever its result code; a null reply stored by
      // handleLoginResponse makes this false again.
      if (loginResponse == null || licence.getLicenceFromFile().isEmpty()) return false;
      else return true;
   }

   public String getLicenceId() {
      if (loginResponse != null) return loginResponse.licenceId;
      else return "";
   }

   // ----------------------------------------------------------------
   //                           Login
   // ----------------------------------------------------------------

   public void login(@NonNull AuthLogin.Request request, @Nullable AuthLogin.Callback callback) {
      loginRequest = request;
      (new AuthLogin.AsyncApi(licence, request, response -> {
         handleLoginResponse(request, callback, response);
      })).execute();
   }

   private void handleLoginResponse(@NonNull AuthLogin.Request request,
                                    @Nullable AuthLogin.Callback callback,
                                    @Nullable AuthLogin.Response response) {
      // A null response overwrites the previous one, which logs the user out as far as
      // isLoggedIn() is concerned.
      loginResponse = response;
      // The request is saved on every reply, including null or failing ones.
      saveAuthLoginRequest(request);
      // Other result codes leave the previously saved property set in place.
      if (response != null && (response.getResult() == 0 || response.getResult() == 1)) {
         saveAllowedProperties(response.properties);
      }
      if (callback != null) callback.onAuthLoginResponse(response);
   }

   @Nullable
   public AuthLogin.Request getAuthLoginRequest() {
      String jsonString = preferences.getString("AUTH_LOGIN_REQUEST", null);
      return jsonString != null ? new Gson().fromJson(jsonString, AuthLogin.Request.class) : null;
   }

   public void saveAuthLoginRequest(@NonNull AuthLogin.Request request) {
      String jsonString = new Gson().toJson(request);
      preferences.edit().putString("AUTH_LOGIN_REQUEST", jsonString).apply();
   }

   @Nullable
   public HashSet<Integer> getAllowedProperties() {
      String jsonString = preferences.getString("AUTH_LOGIN_ALLOWED_PROPERTIES", null);
      // Saved as a JSON list but read back as a set, so duplicates collapse: [3,3,7] becomes
      // {3,7}.
      return jsonString != null ?  new Gson().fromJson(jsonString, new TypeToken<HashSet<Integer>>() {}.getType()) : null;
   }

   public void saveAllowedProperties(@Nullable List<Integer> properties) {
      // Gson writes a null list as the JSON literal null, so the key is still written.
      String jsonString = new Gson().toJson(properties);
      preferences.edit().putString("AUTH_LOGIN_ALLOWED_PROPERTIES", jsonString).apply();
   }

}
