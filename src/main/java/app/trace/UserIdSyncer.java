/*
 * Sets or removes the userId field of a state JSON object. If a saved state, given as raw JSON
 * text, has the same id as state, its userId is reused when it is non-blank and not the text
 * "null". Otherwise, if prefs hold a non-blank auth_token, the trimmed account_id is used. When
 * neither source gives a value, userId is removed from state.
 */
package app.trace;

import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import kotlin.Result;

import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class UserIdSyncer {
   public static final UserIdSyncer INSTANCE = new UserIdSyncer();

   public final void syncUserId(JSONObject state, String resultStateRaw, SharedPreferences prefs) {
      try {
         Intrinsics.checkNotNullParameter(state, "state");
         Intrinsics.checkNotNullParameter(prefs, "prefs");
         Object parsed;
         try {
            Result.Companion companion = Result.Companion;
            // If the raw text is null or cannot be parsed, the result is a failed Result, and
            // savedState becomes null below.
            parsed = new JSONObject(resultStateRaw == null ? "" : resultStateRaw);
         } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            parsed = ResultKt.createFailure(e);
         }

         boolean failed = parsed instanceof Result.Failure;
         String userId = null;
         JSONObject savedState = (JSONObject)(failed ? null : parsed);
         String candidate;
         // optString returns a string, never null, so a null savedState never matches and prefs
         // are consulted instead. A state and a saved state that both lack "id" compare "" to ""
         // and do match.
         if (Intrinsics.areEqual(savedState != null ? savedState.optString("id") : null, state.optString("id"))) {
            if (savedState != null) {
               candidate = savedState.optString("userId");
               // If the ids match but the saved userId is blank or the text "null", userId stays
               // null and prefs are not checked, so the field is removed.
               if (candidate != null && !StringsKt.isBlank(candidate) && !Intrinsics.areEqual(candidate, "null")) {
                  userId = candidate;
               }
            }
         } else {
            // account_id is used only when the auth token is non-blank. An account_id that is only
            // whitespace trims to empty and gives nothing.
            String authToken = prefs.getString("auth_token", null);
            if (authToken != null && !StringsKt.isBlank(authToken)) {
               String accountId = prefs.getString("account_id", null);
               if (accountId != null) {
                  candidate = StringsKt.trim((CharSequence) accountId).toString();
                  if (candidate != null && candidate.length() > 0) {
                     userId = candidate;
                  }
               }
            }
         }

         if (userId == null) {
            state.remove("userId");
         } else {
            state.put("userId", userId);
         }
      } catch (Throwable e) {
         // Checked exceptions, such as JSONException from put, leave unchanged and undeclared.
         throw sneakyThrow(e);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
